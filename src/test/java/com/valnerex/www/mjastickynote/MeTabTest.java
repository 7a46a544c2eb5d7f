/*
 * Tests the "me" tab of MainActivity: the VIP purchase screen and its retry after a failed price
 * load, the avatar flow from camera through crop to upload, share and web-page entries, update
 * checks, the alarm-help page and the crash handler. Each test starts the app through AppTestBase,
 * usually with a freshly registered account, and drives the UI by clicks and shadowed activity
 * results. It then checks the intents started, the toasts, the dialogs, the database and the
 * StubServer's state. Tests that change static StubServer paths, Build.MANUFACTURER or the default
 * uncaught-exception handler restore them in finally blocks, because later tests share those
 * statics.
 */
package com.valnerex.www.mjastickynote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjastickynote.pay.BuyActivity;
import com.valnerex.www.mjastickynote.tools.myPathUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying VIP, the avatar, sharing the app and web pages, checking for an update, the alarm help
 * and notRingActivity, and the crash log. The reminder page's help entries are in ReminderTest,
 * next to the way to that page.
 */
public class MeTabTest extends AppTestBase {
    /**
     * Set by loggedIn() on each call. It is used to find the user's tb_Users row and StubServer
     * account, and to check the u= parameter in generated URLs.
     */
    private int userId;

    @Test
    public void buyVipListsPlansAndTriesAlipay() {
        MainActivity main = meTab(loggedIn());
        click(main.findViewById(R.id.layout_vip));
        BuyActivity buy = next(main);
        GridView grid = buy.findViewById(R.id.gridview_pay);
        waitUntil(() -> grid.getAdapter() != null);
        // The stub price list yields three plans, and the gift-days line stays hidden until a plan
        // is picked.
        assertEquals(3, grid.getCount());
        assertEquals(View.GONE, buy.findViewById(R.id.tv_give_days).getVisibility());
        // Picking the second plan fills in its gift lines. Buying then asks for confirmation of
        // the 30 price, and the flow ends at the toast saying the payment app could not be opened.
        clickListItem(grid, 1);
        assertEquals("额外赠送30天", text(buy, R.id.tv_give_days));
        assertEquals("赠送抽奖1次", text(buy, R.id.tv_give_lucks));
        click(buy.findViewById(R.id.btn_buy_vip));
        confirm(dialogTitled("支付30元"));
        assertEquals("打开支付宝失败", toastText());
    }

    @Test
    public void priceListFailureOffersRetry() {
        MainActivity main = loggedIn();
        // The original path is kept so the finally block can put it back for later tests, because
        // the field is static.
        String prices = StubServer.pricesFile;
        // A price file that does not exist makes the first load fail, which brings up the
        // load-failed dialog.
        StubServer.pricesFile = "stubs/server/missing.txt";
        try {
            click(main.findViewById(R.id.btn_buy_vip));   // the notes tab's renew banner
            BuyActivity buy = next(main);
            SweetAlertDialog failed = dialogTitled("加载失败");
            // The real path is restored before the retry is confirmed, so the retry loads the full
            // list and the grid reaches three entries.
            StubServer.pricesFile = prices;
            confirm(failed);
            GridView grid = buy.findViewById(R.id.gridview_pay);
            waitUntil(() -> grid.getAdapter() != null && grid.getCount() == 3);
        } finally {
            StubServer.pricesFile = prices;
        }
    }

    @Test
    public void avatarFromCameraIsUploadedAndShown() throws Exception {
        MainActivity main = meTab(loggedIn());
        // Camera and storage permissions are granted before any avatar menu item is used.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        avatarMenu(main, 1);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        avatarMenu(main, 0);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent's output Uri must be this temp header file, which the app reads back
        // after RESULT_OK.
        File photo = new File(myPathUtils.getPathHeaderTempPath() + "headCamara.jpg");
        assertEquals(Uri.fromFile(photo), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A 40x40 JPEG is written to that path so an image exists when the camera result is
        // delivered.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A successful camera result leads to a crop intent. A successful crop result then starts
        // the upload, which is polled for until tb_Users holds a user_header value and the stub
        // account has an avatar.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitUntil(() -> dbValue("select length(user_header) from tb_Users where UserID=?", "" + userId) != null);
        assertNotNull(StubServer.accounts.get(userId).avatar);

        // Item 2 opens showImage. The identity check (==) shows its big image is the same Bitmap
        // object held in m_dbAcc.mCurUserImg, not a copy.
        avatarMenu(main, 2);
        ImageView big = ((showImage) next(main)).findViewById(R.id.showimg_big);
        assertNotNull(MainActivity.m_dbAcc.mCurUserImg);
        assertTrue(((BitmapDrawable) big.getDrawable()).getBitmap() == MainActivity.m_dbAcc.mCurUserImg);
    }

    @Test
    public void shareAppAndWebPages() {
        MainActivity main = meTab(loggedIn());
        click(main.findViewById(R.id.btn_set_share));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("美捷便签"));

        click(main.findViewById(R.id.layout_feedback));
        // The expected URL is built with the same genMemUrl call. Its prefix shows it carries
        // secversion=1 and this user's id, and the web activity must load exactly that URL.
        String feedback = MainActivity.m_dbAcc.genMemUrl(app.getString(R.string.url_feedback));
        assertTrue(feedback.startsWith("https://www.notes-service.example/webService/goto.php?secversion=1&u=" + userId + "&"));
        assertEquals(feedback, loadedUrl(next(main)));
        click(main.findViewById(R.id.layout_lisence));
        assertEquals(app.getString(R.string.url_lisence), loadedUrl(next(main)));

        // Confirming logout leads to the login screen, whose forgot-password link opens the
        // find-password URL.
        click(main.findViewById(R.id.layout_logout));
        confirm(sweetDialog());
        login screen = next(main);
        click(screen.findViewById(R.id.btn_forget_pwd));
        assertEquals(app.getString(R.string.url_find_pwd), loadedUrl(next(screen)));
    }

    @Test
    public void checkForUpdateSaysLatestOrDownloadsAndInstalls() throws Exception {
        // startMain(true) is used without logging in, because the update check does not depend on
        // an account.
        MainActivity main = meTab(startMain(true));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main.findViewById(R.id.layout_checkversion));
        // With the default stub update file, the check reports that the app is already the latest
        // version.
        waitUntil(() -> ShadowToast.getLatestToast() != null && "已是最新版本".equals(toastText()));

        String update = StubServer.updateFile;
        StubServer.updateFile = newerVersion();
        try {
            // Earlier started intents are cleared so the polled intent below can only be the
            // install intent.
            shadowOf(main).clearNextStartedActivities();
            click(main.findViewById(R.id.layout_checkversion));
            confirm(dialogTitled("发现新版本 1.0.1"));
            // A one-element array lets the lambda store the intent it found, because a lambda may
            // only capture effectively final locals.
            Intent[] install = new Intent[1];
            waitUntil(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
            File apk = new File(myPathUtils.getPathUpdate(), "mjanote.apk");
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertEquals(Uri.fromFile(apk), install[0].getData());
            // A non-empty file shows that the APK download was actually written to the update
            // folder before the install intent was started.
            assertTrue(apk.length() > 0);
        } finally {
            StubServer.updateFile = update;
        }
    }

    @Test
    public void resumeChecksForUpdatesAtMostOnceADay() throws Exception {
        String update = StubServer.updateFile;
        StubServer.updateFile = newerVersion();
        try {
            startMain(true);
            dialogTitled("发现新版本 1.0.1");
            SharedPreferences sp = app.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE);
            // The time of the check made at start-up is stored as "update_check_time".
            long checked = sp.getLong("update_check_time", 0);
            // A resume right away must not check again, so the stored time stays the same.
            mainController.pause().resume();
            assertEquals(checked, sp.getLong("update_check_time", 0));
            // Moving the stored time back by 25 hours (90,000,000 ms, more than a day) makes the
            // next resume check again, so a second update dialog appears.
            sp.edit().putLong("update_check_time", checked - 25 * 3600 * 1000L).commit();
            mainController.pause().resume();
            waitUntil(() -> updateDialogs() == 2);
        } finally {
            StubServer.updateFile = update;
        }
    }

    @Test
    public void alarmHelpEntries() {
        String maker = Build.MANUFACTURER;
        // Build.MANUFACTURER is a static field, so it is set by reflection to get the
        // manufacturer-specific help entries and restored in finally.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        try {
            MainActivity main = meTab(loggedIn());
            click(main.findViewById(R.id.layout_donotring));
            assertEquals(notRingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // the first start with a user logged in opens it by itself, once
            app.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE).edit().putBoolean("is_first_open", true).commit();
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            notRingActivity help = next(again);
            assertFalse(app.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE).getBoolean("is_first_open", true));

            assertTrue(help.findViewById(R.id.layout_autorun).isShown());
            // Each help entry shows a confirmation dialog. Confirming starts its intent from the
            // application context, which is why the intents are read from shadowOf(app) rather
            // than from the activity.
            click(help.findViewById(R.id.layout_autorun));
            confirm(dialogTitled("请允许自启动"));
            assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                    shadowOf(app).getNextStartedActivity().getComponent());
            click(help.findViewById(R.id.layout_runonscreen));
            confirm(dialogTitled("为保证响铃，需要如下权限："));
            assertEquals("miui.intent.action.APP_PERM_EDITOR", shadowOf(app).getNextStartedActivity().getAction());
            assertTrue(help.findViewById(R.id.layout_shenyin).isShown());
            click(help.findViewById(R.id.layout_shenyin));
            confirm(dialogTitled("将省电策略设置为「无限制」"));
            assertEquals("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY", shadowOf(app).getNextStartedActivity().getAction());
            click(help.findViewById(R.id.layout_bmd));
            // This entry opens the system app-details page for this package, with data of the form
            // "package:" plus the package name.
            Intent details = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
            assertEquals("package:" + app.getPackageName(), details.getDataString());
            click(help.findViewById(R.id.layout_bai_360));
            assertEquals("http://www.vendor.example/4g/guid/360.php", loadedUrl(next(help)));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void crashIsWrittenAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // A collecting handler becomes the default before start-up, so the app's own handler,
        // installed during startMain, has it as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        try {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            startMain(true);
            File dir = new File(myPathUtils.getPathCrash());
            assertTrue(dir.isDirectory());
            // The nanoTime suffix makes the message unique, so a crash file left from an earlier
            // run cannot satisfy the check.
            RuntimeException boom = new RuntimeException("boom " + System.nanoTime());
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            // The app's handler must pass the same exception on to the previous handler exactly
            // once.
            assertEquals(List.of(boom), handed);
            boolean written = false;
            // Every file in the crash folder is scanned, and |= makes a match in any one of them
            // enough.
            for (File f : dir.listFiles())
                written |= new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(boom.toString());
            assertTrue(written);
        } finally {
            // The original handler is restored even if an assertion fails, because the default
            // handler is global to the JVM.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Registers a fresh account and logs in on the login screen the app opens. */
    private MainActivity loggedIn() {
        // The nanoTime-based name is unique on each call, so registration never meets an existing
        // account on the stub server.
        String name = "u" + System.nanoTime() + "@t.example";
        userId = register(name, "secret1");
        MainActivity main = startLoggedIn(name, "secret1");
        // The intents started during login are cleared so tests see only the activities their own
        // clicks start.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private MainActivity meTab(MainActivity main) {
        // line3 is the tab button for this page. The intents started by switching tabs are cleared
        // for the same reason as in loggedIn().
        click(main.findViewById(R.id.line3));
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static String loadedUrl(webBroserActivity web) {
        // Returns the last URL the shadowed WebView recorded, without loading anything itself.
        return shadowOf((WebView) web.findViewById(R.id.webview_broser)).getLastLoadedUrl();
    }

    /** Taps the avatar and picks item 0 拍照, 1 相册 or 2 查看大图. */
    private void avatarMenu(MainActivity main, int item) {
        click(main.findViewById(R.id.user_header));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first row is checked so that the click by position is known to land on the avatar
        // menu and not on some other dialog.
        assertEquals("拍照", menu.getListView().getAdapter().getItem(0));
        clickListItem(menu.getListView(), item);
    }

    private static String title(android.app.Dialog d) {
        // Any dialog other than a SweetAlertDialog gives "", so title comparisons just fail
        // instead of throwing a ClassCastException.
        return d instanceof SweetAlertDialog ? ((TextView) d.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString() : "";
    }

    /** Waits for a SweetAlertDialog with that title to show. */
    private SweetAlertDialog dialogTitled(String title) {
        // The wait looks only at the latest dialog, and succeeds once it is showing with exactly
        // this title.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(title(ShadowDialog.getLatestDialog())));
        return sweetDialog();
    }

    private int updateDialogs() {
        int n = 0;
        // Counts every dialog shown so far in the test whose title starts with the new-version
        // prefix, including ones already dismissed.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (title(d).startsWith("发现新版本")) n++;
        return n;
    }

    /** An update data file naming version 2 (1.0.1), for the stub server. */
    private static String newerVersion() throws Exception {
        // The temp file is removed when the JVM exits. Its path is what callers assign to
        // StubServer.updateFile.
        File f = File.createTempFile("update", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), ("versionCode=2\nversionName=1.0.1\n"
                + "apkUrl=http://www.notes-service.example/update/mjanote.apk\n").getBytes("UTF-8"));
        return f.getPath();
    }
}
