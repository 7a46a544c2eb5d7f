/*
 * Shows a guide of device settings so that reminders can ring. Tapping a row either opens a
 * warning dialog whose confirm button jumps to a system settings page, or opens an in-app web page
 * with instructions. onCreate registers this activity as the single click listener for every row.
 * onStart, which runs again each time the screen becomes visible, hides rows the device cannot
 * support and runs the permission check. The settings jumps are started from the instance returned
 * by MainActivity.getMainActivity(), not from this activity.
 */
package com.valnerex.www.mjastickynote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.tools.AutoStartUtils;
import com.valnerex.www.mjastickynote.tools.PermissionCheck;
import com.valnerex.www.mjastickynote.tools.ShenYin;
import com.valnerex.www.mjastickynote.tools.SystemInfoUtils;

public class notRingActivity extends AppCompatActivity implements View.OnClickListener {
    LinearLayout mlayout_autorun = null;
    LinearLayout mlayout_runonscreen = null;
    LinearLayout mlayout_shenyin = null;
    private LinearLayout mlayout_bmd = null;
    private LinearLayout mlayout_bai_360 = null;
    private LinearLayout layout_bai_guanjia = null;
    private LinearLayout layout_bai_baidu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseFun.setTitlebarColor(this, false);
        setContentView(R.layout.activity_not_ring);

        mlayout_autorun = (LinearLayout) findViewById(R.id.layout_autorun);
        mlayout_autorun.setOnClickListener(this);
        mlayout_runonscreen = (LinearLayout) findViewById(R.id.layout_runonscreen);
        mlayout_runonscreen.setOnClickListener(this);
        mlayout_shenyin = (LinearLayout) findViewById(R.id.layout_shenyin);
        mlayout_shenyin.setOnClickListener(this);
        // The cancel button has no field, but it shares the same listener, which closes the screen
        // when it sees this ID.
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        mlayout_bmd = (LinearLayout) findViewById(R.id.layout_bmd);
        mlayout_bmd.setOnClickListener(this);
        mlayout_bai_360 = (LinearLayout) findViewById(R.id.layout_bai_360);
        mlayout_bai_360.setOnClickListener(this);
        layout_bai_guanjia = (LinearLayout) findViewById(R.id.layout_bai_guanjia);
        layout_bai_guanjia.setOnClickListener(this);
        layout_bai_baidu = (LinearLayout) findViewById(R.id.layout_bai_baidu);
        layout_bai_baidu.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When auto-start cannot be set, the tappable row is swapped for the separate
        // layout_autorun2 view. This check repeats on every start, but no code here shows the row
        // again once it is hidden.
        if (!AutoStartUtils.checkCansetAutoStart()) {
            mlayout_autorun.setVisibility(View.GONE);
            findViewById(R.id.layout_autorun2).setVisibility(View.VISIBLE);
        }
        // The power-saving row is hidden when ShenYin reports that it cannot be configured on this
        // device, and no replacement view is shown.
        if (!ShenYin.checkCansetShenYin(this)) {
            mlayout_shenyin.setVisibility(View.GONE);
        }
        // The permission check runs on every start, after the visibility choices.
        PermissionCheck.CheckAllPermisions(this);
    }

    @Override
    public void onClick(View v) {
        Intent it;
        // Each case matches a view ID registered in onCreate; any other ID does nothing.
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.layout_autorun:
                // Each dialog follows one pattern: a warning dialog that closes on an outside
                // touch, a cancel button that only closes it, and a confirm button that dismisses
                // it with an animation before jumping to a settings page.
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(
                        this, SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setCanceledOnTouchOutside(true);
                sweetAlertDialog.setTitleText("请允许自启动");
                sweetAlertDialog.setContentText("找到「"
                        + getString(R.string.app_name)
                        + "」，并允许自启动");
                sweetAlertDialog.setConfirmText("开启自启动");
                sweetAlertDialog
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                AutoStartUtils.jumpStartInterface(MainActivity.getMainActivity());
                            }
                        });
                sweetAlertDialog.setCancelText("返回");
                sweetAlertDialog.show();
                break;
            case R.id.layout_runonscreen:
                // The dialog variable declared in the previous case is reused here, because all
                // case labels share one switch scope; each case only assigns it again.
                sweetAlertDialog = new SweetAlertDialog(
                        this, SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setCanceledOnTouchOutside(true);
                sweetAlertDialog.setTitleText("为保证响铃，需要如下权限：");
                // When SystemInfoUtils.isMIUI() is true, the list has four items and adds
                // lock-screen display; on other systems it has three.
                if (SystemInfoUtils.isMIUI()) {
                    sweetAlertDialog.setContentText("1、锁屏显示\n2、后台弹出界面\n3、读写手机存储\n4、相机");
                } else {
                    sweetAlertDialog.setContentText("1、后台弹出界面\n2、读写手机存储\n3、相机");
                }
                sweetAlertDialog.setConfirmText("去授权");
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        PermissionCheck.jumpToPermissionsEditorActivity(MainActivity.getMainActivity());
                    }
                });
                sweetAlertDialog.setCancelText("返回");
                sweetAlertDialog.show();
                break;
            case R.id.layout_shenyin:
                sweetAlertDialog = new SweetAlertDialog(
                        this, SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setCanceledOnTouchOutside(true);
                // This dialog has no content text, only a title asking the user to set the
                // power-saving policy to unrestricted.
                sweetAlertDialog.setTitleText("将省电策略设置为「无限制」");
                sweetAlertDialog.setConfirmText("去设置");
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        ShenYin.jumpShenYin(MainActivity.getMainActivity());
                    }
                });
                sweetAlertDialog.setCancelText("返回");
                sweetAlertDialog.show();
                break;
            case R.id.layout_bmd:
                // Unlike the rows above, this one calls PermissionCheck.jumpToDef directly, with
                // no confirmation dialog.
                PermissionCheck.jumpToDef(MainActivity.getMainActivity());
                break;
            case R.id.layout_bai_guanjia:
                // Each of the three help rows opens webBroserActivity with a fixed page address in
                // the url extra, the same extra the login screen uses for its password-recovery
                // page.
                it = new Intent();
                it.setClass(this, webBroserActivity.class);
                it.putExtra("url", "http://www.vendor.example/4g/guid/tx.php");
                startActivity(it);
                break;
            case R.id.layout_bai_360:
                it = new Intent();
                it.setClass(this, webBroserActivity.class);
                it.putExtra("url", "http://www.vendor.example/4g/guid/360.php");
                startActivity(it);
                break;
            case R.id.layout_bai_baidu:
                it = new Intent();
                it.setClass(this, webBroserActivity.class);
                it.putExtra("url", "http://www.vendor.example/4g/guid/baidu.php");
                startActivity(it);
                break;
        }
    }
}
