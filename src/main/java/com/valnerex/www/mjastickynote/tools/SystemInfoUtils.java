/*
 * Identifies the device maker and ROM. Most checks compare Build.MANUFACTURER with a fixed string.
 * getSystemProperty runs the getprop command in a child process and returns the first line it
 * prints. getMiuiVersion passes a property name to it, and ShenYin combines that result with
 * isMIUI to decide whether its settings intent exists. isMIUI1 instead loads build.prop from the
 * system directory and looks for any of three keys. getCallRec maps the maker to a relative
 * directory name, with "no" as the fallback.
 */
package com.valnerex.www.mjastickynote.tools;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class SystemInfoUtils {
    /**
     * Version strings in the form getMiuiVersion returns them. ShenYin compares against V5 and V6
     * using literals rather than these constants.
     */
    public static final String ROM_MIUI_V5 = "V5";
    public static final String ROM_MIUI_V6 = "V6";
    public static final String ROM_MIUI_V7 = "V7";
    public static final String ROM_MIUI_V8 = "V8";
    public static final String ROM_MIUI_V9 = "V9";
    public static final String ROM_MIUI_V10 = "V10";
    public static final String ROM_MIUI_V11 = "V11";
    public static final String ROM_MIUI_V12 = "V12";
    public static final String ROM_MIUI_V12_5 = "V12.5";
    public static final String ROM_MIUI_NEW = "new";

    /**
     * 获取 MIUI系统版本
     */
    public static String getMiuiVersion() {
        return getSystemProperty("ro.miui.ui.version.name");
    }


    public static String  getSystemProperty(String propName){
        String line;
        BufferedReader input = null;
        try {
            // An IOException from exec or reading returns null. A command that prints nothing
            // makes readLine return null too, so callers get null in both cases.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        }finally {
            if(input != null){
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    public static boolean isMIUI() {
        String manufacturer = Build.MANUFACTURER;
        // A null or empty manufacturer returns false before the comparison, which is exact and
        // case-sensitive.
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        return manufacturer.equals("Xiaomi");
    }

    public static boolean isMIUI1() {
        boolean device_is_xiaomi = Build.MANUFACTURER.equals("Xiaomi");

        if (device_is_xiaomi) {
            Properties prop = new Properties();
            try {
                prop.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
                // Any one of the three keys being present counts as a match. A missing or
                // unreadable build.prop falls into the catch and gives false.
                return prop.getProperty("ro.miui.ui.version.code", null) != null
                        || prop.getProperty("ro.miui.ui.version.name", null) != null
                        || prop.getProperty("ro.miui.internal.storage", null) != null;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isMeiZu(){
        // Exact, case-sensitive comparison, as in the other maker checks below. Each expected
        // string keeps its own capitalization.
        if(Build.MANUFACTURER.equals("Meizu")){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isHuaWei(){
        if(Build.MANUFACTURER.equals("HUAWEI")){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isSamsung(){
        if(Build.MANUFACTURER.equals("samsung")){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isOPPO(){
        if(Build.MANUFACTURER.equals("OPPO")){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isvivo(){
        if(Build.MANUFACTURER.equals("vivo")){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isLetv(){
        if(Build.MANUFACTURER.equals("Letv")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * These five checks return false on every device.
     */
    public static boolean isKupai(){
        return false;
    }

    public static boolean isZTE(){
        return false;
    }

    public static boolean isLG(){
        return false;
    }

    public static boolean isSony(){
        return false;
    }

    public static boolean isLENOVO(){
        return false;
    }

    public static String getCallRec(){
        // The checks run in order, so the first matching maker wins. Any other device returns the
        // literal "no", which callers must treat as "no path" rather than as a directory name.
        String path = "no";
        if(isMIUI()){
            path = "MIUI/sound_recorder/call_rec";
        }else if(isMeiZu()){
            path = "Recorder";
        }else if(isHuaWei()){
            path = "record";
        }
        return path;
    }
}
