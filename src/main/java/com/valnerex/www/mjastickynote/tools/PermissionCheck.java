/*
 * Runtime-permission helpers: a batch request for the storage and camera permissions, a
 * single-permission check that prompts the user toward settings when access is denied, and intents
 * that open the permission editor or the app details screen.
 */
package com.valnerex.www.mjastickynote.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheck {
    private static final String[] ALL_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    //申请所有还没有授权的权限
    public static void CheckAllPermisions(Activity activity) {
        List<String> need = new ArrayList<>();
        for (String permission : ALL_PERMISSIONS) {
            if (!hassPermission(activity, permission)) need.add(permission);
        }
        // All missing permissions go into one request with request code 1, answered later in the
        // activity's onRequestPermissionsResult; nothing is requested when all are granted.
        if (need.size() > 0)
            ActivityCompat.requestPermissions(activity, need.toArray(new String[0]), 1);
    }

    public static boolean hassPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //没有授权时提示，并可跳转到设置界面
    public static boolean CheckPermisionAndJump(final Activity activity, String permission, String message) {
        // Returns at once: when the permission is denied, the dialog is shown and false comes back
        // before the user answers, so false does not mean the user refused.
        if (hassPermission(activity, permission)) return true;
        SweetAlertDialog dlg = new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setTitleText(message);
        dlg.setConfirmText("去设置");
        dlg.setCancelText("返回");
        dlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                jumpToPermissionsEditorActivity(activity);
            }
        });
        dlg.show();
        return false;
    }

    //小米有单独的权限编辑界面，其他机型打开应用详情
    public static void jumpToPermissionsEditorActivity(Context context) {
        if (SystemInfoUtils.isMIUI()) {
            try {
                // This action exists only on that system; if no activity takes it, the exception
                // is swallowed and the generic screen below opens instead.
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.putExtra("extra_pkgname", context.getPackageName());
                context.startActivity(intent);
                return;
            } catch (Exception e) {
            }
        }
        jumpToDef(context);
    }

    //应用详情设置界面
    public static void jumpToDef(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets this run from any Context, such as the one AutoStartUtils passes from its
        // fallback.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
