/*
 * Gives WebView a separate data directory for each process. On Android 9 and later, webviewSetPath
 * looks up the current process name with getProcessName. For any process other than the default
 * one, which is named after the package, it sets a data directory suffix made of that name plus
 * the given suffix.
 */
package com.valnerex.www.mjastickynote.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

public class webviewUtl {
    public static void webviewSetPath(Context context,String suffix) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(context);
            // WebView.setDataDirectorySuffix has to be called before any WebView is created in the
            // process.
            if (!context.getApplicationContext().getPackageName().equals(processName)) {//判断不等于默认进程名称
                WebView.setDataDirectorySuffix(processName+suffix);
            }
        }
    }

    public static String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running processes for the one whose pid matches this process. If none matches,
        // the method returns null.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }
}
