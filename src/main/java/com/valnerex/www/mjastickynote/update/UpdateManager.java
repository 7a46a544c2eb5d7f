/*
 * Runs the version check on a worker thread and reports back on the main looper through mHandler,
 * where the dialog and toasts are shown. A reply with at least three fields is read as version
 * code, name and APK URL. A code above this app's versionCode opens the update dialog. Confirming
 * that dialog downloads the APK on another worker thread and hands the saved file to the package
 * installer.
 */
package com.valnerex.www.mjastickynote.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjastickynote.R;
import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.tools.T;
import com.valnerex.www.mjastickynote.tools.myPathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the update server for the newest version ("code|name|apk url|"); when it is newer than
 * this app, offers to download it to myPathUtils.getPathUpdate() and starts the installer.
 */
public class UpdateManager {
    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        mContext = context;
    }

    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A lookup failure gives "" rather than an exception.
            return "";
        }
    }

    private int getVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // On failure the code is 0, so any positive code from the server counts as newer.
            return 0;
        }
    }

    //一天最多自动检查一次
    public void checkUpdateInTime() {
        checkUpdate(false, true);
    }

    /**
     * @param isManual    手动检查：结果都提示
     * @param onlyOnceDay 距上次检查不到一天时不检查
     */
    public void checkUpdate(final boolean isManual, boolean onlyOnceDay) {
        SharedPreferences sp = mContext.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The check time is saved before the request starts, so a failed check also uses up the
        // day: after a check at 10:00, a call at 09:00 the next day is 23 hours later and returns
        // at once.
        if (onlyOnceDay && now - sp.getLong("update_check_time", 0) < 24 * 60 * 60 * 1000L) return;
        // commit writes synchronously, so the time is stored before the thread begins; a call with
        // onlyOnceDay false still updates it.
        sp.edit().putLong("update_check_time", now).commit();
        new Thread() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("ver", String.valueOf(getVersionCode()));
                String result = baseFun.submitPostData(mContext.getString(R.string.url_update), map, "utf-8");
                // submitPostData returns "" on failure, which splits into no items, so the size
                // test below handles a failed request the same way as a short reply.
                final List<String> info = baseFun.decodeCString(result, '|');
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Automatic checks stay silent on failure and when up to date; only a
                        // newer version shows anything.
                        if (info.size() < 3) {
                            if (isManual) T.showText(mContext.getApplicationContext(), "检查更新失败，请稍候重试");
                        } else if (Integer.parseInt(info.get(0)) > getVersionCode()) {
                            showUpdateDlg(info.get(1), info.get(2));
                        } else if (isManual) {
                            T.showText(mContext.getApplicationContext(), "已是最新版本", true);
                        }
                    }
                });
            }
        }.start();
    }

    private void showUpdateDlg(String versionName, final String apkUrl) {
        // mContext must be an Activity context here, because a dialog window cannot be shown from
        // the application context.
        final SweetAlertDialog dlg = new SweetAlertDialog(mContext, SweetAlertDialog.NORMAL_TYPE);
        dlg.setTitleText("发现新版本 " + versionName);
        dlg.setConfirmText("立即更新");
        dlg.setCancelText("以后再说");
        dlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                dlg.dismissWithAnimation();
                T.showText(mContext.getApplicationContext(), "正在下载新版本...");
                download(apkUrl);
            }
        });
        dlg.show();
    }

    private void download(final String apkUrl) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The fixed file name means each download replaces the previous one; the whole
                    // APK is read into memory before it is written.
                    final File apk = new File(myPathUtils.getPathUpdate(), "mjanote.apk");
                    FileOutputStream out = new FileOutputStream(apk);
                    out.write(baseFun.readAll(new URL(apkUrl).openStream()));
                    out.close();
                    // Both outcomes are posted to the main looper, so the installer and the toast
                    // start from that thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            install(apk);
                        }
                    });
                } catch (Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            T.showText(mContext.getApplicationContext(), "下载失败，请稍候重试", false);
                        }
                    });
                }
            }
        }.start();
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer, and the MIME
        // type marks the file as an APK.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
}
