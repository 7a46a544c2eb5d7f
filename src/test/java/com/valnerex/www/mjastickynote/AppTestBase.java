/*
 * Gives every app test a reset app state and helpers that drive screens as a user would. Before
 * each test, resetApp starts the stub server and clears the app's static singletons and the static
 * sync flag. Activities are started through Robolectric: startMain launches MainActivity, and next
 * builds whatever an activity started last. waitUntil and waitSync poll the main looper while the
 * app's worker threads run. The rest find dialogs, toasts, popup menu items and views in any
 * window, or read and write the app's database.
 */
package com.valnerex.www.mjastickynote;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjastickynote.DataSync.Sync;
import com.valnerex.www.mjastickynote.alarm.AlarmFun;
import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.db.DBTool;
import com.valnerex.www.mjastickynote.db.DbAccess;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every app test shares: a fresh app state, the stub server, and small ways to drive the
 * screens as a user would (start, next screen, dialogs, menus, waiting for worker threads).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * Robolectric's application, set again in each resetApp.
     */
    protected Application app;
    /**
     * Controller of the MainActivity that startMain last built.
     */
    protected ActivityController<MainActivity> mainController;

    /**
     * Runs before every test so nothing carries over through static fields from the previous test.
     */
    @Before
    public void resetApp() {
        StubServer.start();
        // With these static fields set to null, the next MainActivity start creates new database
        // access, handler and alarm objects instead of reusing the last test's.
        DbAccess.instance = null;
        DBTool.instance = null;
        MainActivity.m_dbAcc = null;
        MainActivity.mainActivity = null;
        MainActivity.mMainhandler = null;
        AlarmFun.manager = null;
        // A flag left set to true would make waitSync wait until it timed out, so it is cleared
        // here through reflection.
        ReflectionHelpers.setStaticField(Sync.class, "is_running", false);
        app = RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity as the launcher does; agreed: the licence was accepted before. */
    protected MainActivity startMain(boolean agreed) {
        // commit writes the preferences synchronously, so they are already stored when
        // MainActivity reads them during setup below.
        app.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE).edit()
                .putBoolean("is_agree_lisence", agreed).putBoolean("is_first_open", false).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, like a real launch.
        mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return mainController.get();
    }

    /** Builds the activity that `from` started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // built only once.
        Intent it = shadowOf(from).getNextStartedActivity();
        return (T) build(it);
    }

    protected Activity build(Intent it) {
        try {
            // The intent must name its component; an implicit intent has none and fails here,
            // which is why the shared-text test sets a class name first.
            Class<? extends Activity> c = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, it).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper until cond holds, for work done on the app's worker threads. */
    protected void waitUntil(BooleanSupplier cond) {
        // At most 200 rounds of idling plus a 50 ms sleep, so about 10 seconds before the test
        // gives up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked one last time, so a timeout fails with the message "timed out".
        assertTrue("timed out", cond.getAsBoolean());
    }

    protected void waitSync() {
        // Waits for Sync's static is_running flag, read through reflection, to turn false.
        waitUntil(() -> !(Boolean) ReflectionHelpers.getStaticField(Sync.class, "is_running"));
        // the sync thread clears is_running just before it posts its last message
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // idleFor moves the looper's clock ahead by 2 seconds, so delayed messages from the sync
        // run as well.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** Registers an account on the server through the app's own form post. */
    protected int register(String name, String pwd) {
        Map<String, String> map = new HashMap<>();
        map.put("username", name);
        // The password is encoded with the app's own baseFun.EncodeStr, the same way the register
        // screen sends it.
        map.put("password", baseFun.EncodeStr(pwd));
        // The server's reply is parsed as the new account id; a reply that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(baseFun.submitPostData(app.getString(R.string.url_reg), map, "utf-8"));
    }

    /** Starts the app and logs in on the login screen it opens; waits for the first sync. */
    protected MainActivity startLoggedIn(String name, String pwd) {
        MainActivity main = startMain(true);
        logIn(next(main), name, pwd);
        return main;
    }

    protected void logIn(login screen, String name, String pwd) {
        ((TextView) screen.findViewById(R.id.username)).setText(name);
        ((TextView) screen.findViewById(R.id.password)).setText(pwd);
        screen.findViewById(R.id.btn_login).performClick();
        // The login is done off the main thread, so the test waits for the screen to finish and
        // then for the sync that follows.
        waitUntil(screen::isFinishing);
        waitSync();
    }

    protected String toastText() {
        Toast t = ShadowToast.getLatestToast();
        // A toast with the app's own view is read from its toast_text view; a plain toast falls
        // back to the shadow's text.
        TextView tv = t.getView() == null ? null : t.getView().findViewById(R.id.toast_text);
        return tv != null ? tv.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    protected SweetAlertDialog sweetDialog() {
        // Casts the last dialog shown; any other kind of dialog throws ClassCastException.
        Dialog d = ShadowDialog.getLatestDialog();
        return (SweetAlertDialog) d;
    }

    protected void confirm(SweetAlertDialog d) {
        // Clicks the dialog's confirm button, then idles so the click's results on the main thread
        // are done.
        d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void cancel(SweetAlertDialog d) {
        d.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view shown in any window (popups included). */
    protected View findInWindows(int id) {
        // WindowManagerGlobal keeps the root view of every window in its private list mViews,
        // which reflection reads so popups can be searched as well.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Searches from the last window added, so a view in the topmost window wins; returns null
        // when no shown view has the id.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    /** Clicks an item of the popup menu that is showing, as a finger would. */
    protected void clickMenuItem(int itemId) {
        // Idles first so the popup opened by the previous click has been shown and laid out.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int r = roots.size() - 1; r >= 0; r--) {
            // Only the first ListView found in each window is searched.
            ListView list = findList(roots.get(r));
            if (list == null) continue;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == itemId) {
                    // Builds the row view through the adapter and clicks it at position i, which
                    // is what a tap on that row does.
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("menu item not shown");
    }

    /**
     * Depth-first search that returns the first ListView in v's tree, or null if there is none.
     */
    private ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    protected void clickListItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The editor page's load event, as the page reports it. */
    protected noteEdit ready(noteEdit edit) {
        // Calls the editor's JavaScript interface, registered as "mjanote", as the page does once
        // it has loaded.
        android.webkit.WebView web = edit.findViewById(R.id.webView);
        ((noteEdit.JsInterface) shadowOf(web).getJavascriptInterface("mjanote")).ueditor_is_ready();
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    /** Sets columns of every note (name, value, ...), the values bound as parameters. */
    protected void setNotes(String... nameValue) {
        ContentValues v = new ContentValues();
        // Arguments are read in name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameValue.length; i += 2) v.put(nameValue[i], nameValue[i + 1]);
        // A null where-clause updates every row of tb_Notes.
        MainActivity.m_dbAcc.mDbTool.updataData("tb_Notes", v, null);
    }

    /** One value of a row of the app's database. */
    protected String dbValue(String sql, String... args) {
        // Reads the first column; returns null when no row matches, and closes the cursor either
        // way.
        Cursor c = MainActivity.m_dbAcc.mDbTool.queryData2Cursor(sql, args);
        String v = c.getCount() > 0 ? c.getString(0) : null;
        c.close();
        return v;
    }
}
