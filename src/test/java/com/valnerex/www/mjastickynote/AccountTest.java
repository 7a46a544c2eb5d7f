/*
 * Tests account flows through the app's real screens against the stub server: registering, the
 * login form's checks, logging out and in again, a password that stops working, and the member and
 * VIP details on the "me" tab. Each test registers a new account under a name made unique with
 * System.nanoTime, so no earlier registration can clash with it. Most tests then wait on worker
 * threads with waitUntil and waitSync from AppTestBase before they assert on the database, toasts
 * or views.
 */
package com.valnerex.www.mjastickynote;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in, log out or password no longer valid, and member info. */
public class AccountTest extends AppTestBase {
    /**
     * Seven characters, inside the 6 to 16 length that registration accepts; the five-character
     * "12345" below is refused for its length.
     */
    private static final String PWD = "secret1";
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    @Test
    public void registerCreatesAccountAndLogsIn() {
        String name = "u" + System.nanoTime() + "@t.example";
        // With no user logged in, MainActivity opens the login screen, and next builds it from the
        // intent it started.
        login screen = next(startMain(true));
        screen.findViewById(R.id.btn_open_reg).performClick();
        // The intent is kept so the register screen's result can be handed back to the login
        // screen later.
        Intent toReg = shadowOf(screen).getNextStartedActivity();
        reg r = (reg) build(toReg);
        fill(r, name, PWD, PWD);
        r.findViewById(R.id.btn_reg).performClick();
        // Registration is posted off the main thread, so the test idles until the screen finishes
        // instead of asserting right after the click.
        waitUntil(r::isFinishing);

        int id = accountId(name);
        assertTrue(id > 0);
        ShadowActivity result = shadowOf(r);
        assertEquals(3, result.getResultCode());
        // Delivers the register screen's result to the login screen as the system would; the login
        // screen then finishes as well.
        shadowOf(screen).receiveResult(toReg, 3, result.getResultIntent());
        assertTrue(screen.isFinishing());
        assertEquals(id, MainActivity.m_dbAcc.getmCurUserId());
        assertEquals(name, dbValue("select UName from tb_Users where UserID=? and IsLogin=1", "" + id));
        // Lets the sync started by the new login run to its end before the test returns.
        waitSync();
    }

    @Test
    public void registerRefusesBadInput() {
        String taken = "u" + System.nanoTime() + "@t.example";
        // The name is registered first so that the last attempt below fails on the duplicate check
        // rather than on a form rule.
        register(taken, PWD);
        reg r = (reg) build(new Intent(app, reg.class));
        assertEquals("请输入邮箱地址", refused(r, "", PWD, PWD, R.id.username));
        assertEquals("邮箱格式不正确", refused(r, "not-an-email", PWD, PWD, R.id.username));
        // "a" + taken is a new, well-formed address, so only the five-character password can be at
        // fault here.
        assertEquals("密码长度须为6-16位长度", refused(r, "a" + taken, "12345", "12345", R.id.password));
        assertEquals("两次输入密码不一致", refused(r, "a" + taken, PWD, PWD + "x", R.id.repassword));
        // None of the refused attempts reached the server, so the address has no account.
        assertEquals(0, accountId("a" + taken));

        fill(r, taken, PWD, PWD);
        r.findViewById(R.id.btn_reg).performClick();
        // The button is enabled again once the server's reply has been handled, which marks the
        // end of the request.
        waitUntil(() -> r.findViewById(R.id.btn_reg).isEnabled());
        assertEquals("该帐号已被注册", toastText());
        assertFalse(r.isFinishing());
    }

    @Test
    public void loginRefusesEmptyAndWrongThenStoresUserAndSyncs() {
        String name = "u" + System.nanoTime() + "@t.example";
        int id = register(name, PWD);
        // this user last looked at "all notes" on this phone
        app.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE).edit()
                .putString("last_sel_group_guid_" + id, "_all_").commit();
        MainActivity main = startMain(true);
        login screen = next(main);
        EditText user = screen.findViewById(R.id.username), pwd = screen.findViewById(R.id.password);
        View btn = screen.findViewById(R.id.btn_login);
        // With both fields empty, only the account field gets an error; the password check is
        // reached only after a name is entered.
        btn.performClick();
        assertEquals("请输入帐号", user.getError().toString());
        user.setText(name);
        btn.performClick();
        assertEquals("请输入密码", pwd.getError().toString());

        pwd.setText("wrong12");
        btn.performClick();
        // A wrong password leaves no user logged in: the current user id stays 0.
        waitUntil(btn::isEnabled);
        assertEquals("帐号或密码错误", toastText());
        assertEquals(0, MainActivity.m_dbAcc.getmCurUserId());

        pwd.setText(PWD);
        btn.performClick();
        waitUntil(screen::isFinishing);
        waitSync();
        assertEquals(id, MainActivity.m_dbAcc.getmCurUserId());
        // The local user row is stored with IsLogin set to 1.
        assertEquals("1", dbValue("select IsLogin from tb_Users where UserID=? and UName=?", "" + id, name));
        assertEquals("全部分组", text(main, R.id.tv_group_name));
        assertEquals(name, MainActivity.m_dbAcc.user_cnname);
    }

    @Test
    public void logoutClearsUserAndAlarmsAndShowsDefaultGroupAndLoginAgainRestoresAlarms() {
        String name = "u" + System.nanoTime() + "@t.example";
        int id = register(name, PWD);
        MainActivity main = startLoggedIn(name, PWD);
        main.findViewById(R.id.btn_popmenu).performClick();
        clickMenuItem(R.id.action_add_group);
        ((EditText) main.findViewById(R.id.edit_text_group_name)).setText("工作");
        main.findViewById(R.id.btn_group_save).performClick();
        waitSync();
        assertEquals("工作", text(main, R.id.tv_group_name));
        String group = dbValue("select GROUP_GUID from tb_Group where TypeName=?", "工作");
        // Adds a note whose time is 3,600,000 ms (one hour) ahead; after the sync, exactly one
        // alarm is expected to be scheduled.
        MainActivity.m_dbAcc.AddNote(UUID.randomUUID().toString(), "开会", "<p>开会</p>", group, 0,
                System.currentTimeMillis() + 3600000, "");
        waitSync();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        // line3 is the tab that holds the logout entry and the member details.
        tab(main, R.id.line3);
        main.findViewById(R.id.layout_logout).performClick();
        // Logging out first asks for confirmation in a SweetAlertDialog.
        confirm(sweetDialog());
        assertEquals(0, MainActivity.m_dbAcc.getmCurUserId());
        assertEquals("0", dbValue("select IsLogin from tb_Users where UserID=?", "" + id));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertEquals("默认分组", text(main, R.id.tv_group_name));
        // Logging the same user in again brings the alarm back, so the count returns to 1.
        logIn(next(main), name, PWD);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void passwordNoLongerValidLogsOutAndAsksAgainWithName() {
        String name = "u" + System.nanoTime() + "@t.example";
        int id = register(name, PWD);
        MainActivity main = startLoggedIn(name, PWD);
        // Only the server's copy of the password changes; the app still holds the old one until
        // the next sync tries it.
        StubServer.accounts.get(id).password = "changed1"; // changed on another phone
        main.findViewById(R.id.btn_sync).performClick();
        waitSync();
        assertEquals("密码已经失效，请重新登陆", toastText());
        assertEquals(0, MainActivity.m_dbAcc.getmCurUserId());
        Intent it = shadowOf(main).getNextStartedActivity();
        // The login screen is started with login_invalid set to 1; it then shows the name and the
        // notice about the invalid password.
        assertEquals(1, it.getIntExtra("login_invalid", 0));
        login again = (login) build(it);
        assertEquals(name, text(again, R.id.username));
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_login_invalid).getVisibility());
    }

    @Test
    public void meTabShowsLoginPromptThenMemberInfoAndVipState() {
        String name = "u" + System.nanoTime() + "@t.example";
        int id = register(name, PWD);
        MainActivity main = startMain(true);
        // Leaves the login screen without logging in, so the "me" tab shows its logged-out texts.
        next(main).findViewById(R.id.btn_back).performClick();
        tab(main, R.id.line3);
        assertEquals("登录", text(main, R.id.tv_name));
        assertEquals("未登录用户", text(main, R.id.tv_username));

        main.findViewById(R.id.tv_name).performClick();
        logIn(next(main), name, PWD);
        assertEquals(name, text(main, R.id.tv_name));
        assertEquals(name, text(main, R.id.tv_username));
        assertEquals("开通VIP", text(main, R.id.tv_vip_info));
        tab(main, R.id.line1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_buy_vip).getVisibility());

        // An end 400 days ahead is expected to show as 399 days left; at 277, 3 days ahead
        // likewise shows as 2.
        StubServer.accounts.get(id).vipEndMillis = System.currentTimeMillis() + 400 * DAY;
        main.findViewById(R.id.btn_sync).performClick();
        waitSync();
        assertEquals(View.GONE, main.findViewById(R.id.layout_buy_vip).getVisibility());
        tab(main, R.id.line3);
        assertEquals("399天后到期", text(main, R.id.tv_vip_info));
    }

    @Test
    public void vipNearItsEndAsksToRenew() {
        String name = "u" + System.nanoTime() + "@t.example";
        int id = register(name, PWD);
        StubServer.accounts.get(id).vipEndMillis = System.currentTimeMillis() + 3 * DAY;
        MainActivity main = startLoggedIn(name, PWD);
        assertEquals("VIP仅剩2天", text(main, R.id.tv_buy_vip));
        tab(main, R.id.line3);
        TextView vip = main.findViewById(R.id.tv_vip_info);
        assertEquals("仅剩2天，立即续费", vip.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.red), vip.getCurrentTextColor());
    }

    private void fill(reg r, String user, String pwd, String again) {
        ((EditText) r.findViewById(R.id.username)).setText(user);
        ((EditText) r.findViewById(R.id.password)).setText(pwd);
        ((EditText) r.findViewById(R.id.repassword)).setText(again);
    }

    /**
     * Fills the register form and clicks. The button must still be enabled, so no request was
     * sent. Returns the error text of the given field, or null if it has none.
     */
    private String refused(reg r, String user, String pwd, String again, int field) {
        fill(r, user, pwd, again);
        r.findViewById(R.id.btn_reg).performClick();
        assertTrue(r.findViewById(R.id.btn_reg).isEnabled());
        CharSequence err = ((EditText) r.findViewById(field)).getError();
        return err == null ? null : err.toString();
    }

    /**
     * Switches tabs, then idles the main looper so the work the click posts has run before the
     * test asserts.
     */
    private void tab(MainActivity main, int line) {
        main.findViewById(line).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int accountId(String name) {
        for (StubServer.Account a : StubServer.accounts.values())
            if (a.name.equals(name)) return a.id;
        return 0;
    }

}
