/*
 * Maps the device maker to the component of that maker's auto-start settings screen and opens it,
 * falling back to this app's details screen. checkCansetAutoStart only says whether a mapping
 * exists; it does not check that the component is installed.
 */
package com.valnerex.www.mjastickynote.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AutoStartUtils {

    //各厂商的自启动管理界面
    private static ComponentName getAutoStartComponent() {
        // Build.MANUFACTURER is matched exactly and case-sensitively, so a differently spelt maker
        // string gets null.
        switch (Build.MANUFACTURER) {
            case "Xiaomi":
                return new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            case "HUAWEI":
                return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            case "OPPO":
                return new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            case "vivo":
                return new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
            case "Meizu":
                return new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");
            case "samsung":
                return new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
            case "Letv":
                return new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
        }
        return null;
    }

    public static boolean checkCansetAutoStart() {
        return getAutoStartComponent() != null;
    }

    //打开自启动设置，失败时打开应用详情
    public static void jumpStartInterface(Context context) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With no mapping the intent has neither component nor action, so startActivity throws
            // and the catch opens the app details instead; a missing or unexported component ends
            // the same way.
            intent.setComponent(getAutoStartComponent());
            context.startActivity(intent);
        } catch (Exception e) {
            PermissionCheck.jumpToDef(context);
        }
    }
}
