/*
 * Opens a system settings screen for this app through a fixed intent action, where the device
 * supports it. getShenYinIntent decides support: it builds an intent only when
 * SystemInfoUtils.isMIUI passes and the version read by getMiuiVersion is neither V5 nor V6, and
 * returns null otherwise. checkCansetShenYin reports that decision, and jumpShenYin either
 * launches the intent or shows a toast through T. toHiddenAppList and toConfigApp start their
 * intent actions directly, without that check.
 */
package com.valnerex.www.mjastickynote.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valnerex.www.mjastickynote.R;

public class ShenYin {

    private static String getMobileType() {
        return Build.MANUFACTURER;
    }

    private static Intent getShenYinIntent(Context context){
        //小米
        if (SystemInfoUtils.isMIUI()) {
                String version = SystemInfoUtils.getMiuiVersion();
                // These two versions get null, so checkCansetShenYin is false for them. Any other
                // value, including null when the property read fails, yields the intent.
                if ("V5".equals(version) || "V6".equals(version)) {
                    return null;
                } else {
                    Intent intent = new Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY");
                    // The extras pass this app's package name and its app_name string as the
                    // label.
                    intent.putExtra("package_name", context.getPackageName());
                    intent.putExtra("package_label", context.getString(R.string.app_name));
                    return intent;
                }
        }

        //其他
        return null;
    }

    public static boolean checkCansetShenYin(Context context){
        return getShenYinIntent(context) != null;
    }


    /**
     * Returns true both when the screen is launched and when there is no intent and only a toast
     * is shown. It returns false only when building or starting the intent throws, for example
     * when no activity handles the action.
     */
    public static boolean jumpShenYin(Context context){
        try {

            Intent intent = getShenYinIntent(context);
            if (intent != null) {
                context.startActivity(intent);
            } else {
                T.showText(context.getApplicationContext(),"当前机型不支持，请手动设置");
            }
            return true;
        }catch (Exception ex1){
            ex1.printStackTrace();
            T.showText(context.getApplicationContext(),"设置失败，请手动设置");
        }
        return false;
    }

    public static boolean toHiddenAppList(Context context) {
        try {
            Intent intent = new Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST");
            // startActivity throws when no activity matches the action, and the catch turns that
            // into false.
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the same intent as getShenYinIntent, but for any package and label and without the
     * manufacturer or version check.
     */
    public static boolean toConfigApp(Context context, String pkgName, String appName) {
        try {
            Intent intent = new Intent(
                    "miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY");
            intent.putExtra("package_name", pkgName);
            intent.putExtra("package_label", appName);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
