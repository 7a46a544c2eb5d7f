/*
 * Tests sync between the app and the in-process StubServer: each test registers a new account,
 * grants or ends membership by setting vipEndMillis, logs in, changes local data through m_dbAcc
 * and waits for sync. Results are checked in the local tb_Notes and tb_Group rows and in the
 * account's notes and groups maps on the stub. Two phones are simulated by switchInstall, which
 * sets one install's database aside and starts another, so ending membership between steps decides
 * which edits reach the server and when.
 */
package com.valnerex.www.mjastickynote;

import android.content.Context;
import android.view.View;

import com.valnerex.www.mjastickynote.DataSync.Sync;
import com.valnerex.www.mjastickynote.db.DBTool;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sync of member info, notes and groups through the note-sync server. */
public class SyncTest extends AppTestBase {
    private static final String PWD = "secret1";
    /**
     * 400 days in milliseconds (400 × 86,400,000 = 34,560,000,000), added to now to keep
     * membership valid for the whole test.
     */
    private static final long PAID = 400 * 86400000L;

    @Test
    public void endedMembershipStopsSyncWithRenewBanner() {
        // Unique per run, so accounts kept by the shared StubServer do not collide.
        String name = "u" + System.nanoTime() + "@t.example";
        int id = register(name, PWD);
        StubServer.accounts.get(id).vipEndMillis = System.currentTimeMillis() + PAID;
        MainActivity main = startLoggedIn(name, PWD);
        assertEquals(View.GONE, main.findViewById(R.id.layout_buy_vip).getVisibility());

        // Membership ends after login, so the sync following AddNote fails.
        StubServer.accounts.get(id).vipEndMillis = 0;
        String guid = UUID.randomUUID().toString();
        MainActivity.m_dbAcc.AddNote(guid, "到期后写的", "<p>到期后写的</p>", "1", 0, 0, "");
        waitSync();
        assertEquals("会员已过期，请先续费", toastText());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_buy_vip).getVisibility());
        assertEquals("同步失败，会员已过期", text(main, R.id.tv_buy_vip));
        assertEquals("失败", text(main, R.id.tv_sync_info));
        assertFalse(StubServer.accounts.get(id).notes.containsKey(guid));
        // The note stays marked changed, so a later sync can still send it.
        assertEquals("1", dbValue("select IsChanged from tb_Notes where MY_GUID=?", guid));
    }

    /** Two phones of one paid account. A's edit of k1, kept back while the membership had lapsed, is
     *  older than B's and loses; A's later edit of k2 wins over B's. */
    @Test
    public void notesGroupsDeletionsAndLaterEditsTravelBetweenInstalls() throws Exception {
        String name = "u" + System.nanoTime() + "@t.example";
        int id = register(name, PWD);
        StubServer.Account acc = StubServer.accounts.get(id);
        acc.vipEndMillis = System.currentTimeMillis() + PAID;
        String k1 = UUID.randomUUID().toString(), k2 = UUID.randomUUID().toString(), d = UUID.randomUUID().toString();
        // Pipe, percent, plus and ampersand must survive the round trip in both plain and rich
        // content.
        String odd = "牛奶|面包 50%+1 & 鸡蛋";

        startLoggedIn(name, PWD);                                  // phone A
        String group = MainActivity.m_dbAcc.AddGroup("工作|计划");
        waitSync();
        note(k1, "v1", group);
        note(k2, odd, "1");
        note(d, "要删除", "1");
        // Membership lapses before A1, so A1 stays changed on A only.
        acc.vipEndMillis = 0;
        edit(k1, "A1");                                            // stays on A
        File phoneA = switchInstall(null);

        acc.vipEndMillis = System.currentTimeMillis() + PAID;
        startLoggedIn(name, PWD);                                  // phone B
        assertEquals("工作|计划", dbValue("select TypeName from tb_Group where GROUP_GUID=?", group));
        assertEquals(group, dbValue("select GROUP_GUID from tb_Notes where MY_GUID=?", k1));
        assertEquals("v1", content(k1));
        assertEquals(odd, content(k2));
        assertEquals("<p>" + odd + "</p>", dbValue("select rich_content from tb_Notes where MY_GUID=?", k2));
        // B's edits are stamped more than a second after A1, so B1 is the newer edit of k1.
        Thread.sleep(1100);
        edit(k1, "B1");
        edit(k2, "B2");
        // d is deleted on B before B syncs.
        MainActivity.m_dbAcc.ToDelete(2, d);
        MainActivity.m_dbAcc.mSync.StartSync(true);
        waitSync();
        switchInstall(phoneA);

        // Restarted with membership ended, A's startup sync fails; A2 is therefore made after B2
        // and is newer.
        acc.vipEndMillis = 0;
        MainActivity main = startMain(true);                       // phone A again, cannot sync
        waitSync();
        edit(k2, "A2");
        acc.vipEndMillis = System.currentTimeMillis() + PAID;
        main.findViewById(R.id.btn_sync).performClick();
        waitSync();
        // A1, older than B1, loses; A2 wins locally and on the server, and d's deletion reaches A.
        assertEquals("B1", content(k1));
        assertEquals("A2", content(k2));
        assertEquals("A2", acc.notes.get(k2).f[2]);
        assertNull(content(d));
        assertEquals("成功", text(main, R.id.tv_sync_info));
    }

    /** An edit made while a sync is under way (here between its upload and its end) stays marked
     *  changed and goes up with the next sync. */
    @Test
    public void editDuringSyncIsSentByTheNextSync() {
        String name = "u" + System.nanoTime() + "@t.example";
        StubServer.Account acc = StubServer.accounts.get(register(name, PWD));
        acc.vipEndMillis = System.currentTimeMillis() + PAID;
        startLoggedIn(name, PWD);
        String k = UUID.randomUUID().toString();
        note(k, "v1", "1");

        Sync sync = MainActivity.m_dbAcc.mSync;
        // The sync steps are called one by one by reflection, in StartSync's order, with the
        // static is_running flag set around them and reset afterwards.
        ReflectionHelpers.setStaticField(Sync.class, "is_running", true);
        for (String step : new String[]{"DownloadServerSync", "LoadClientAll", "ClearConflict", "PutServerToLocal", "UpLocalToServer"})
            assertTrue(step, (Boolean) ReflectionHelpers.callInstanceMethod(sync, step));
        // Edit made after the upload and before EndSync.
        MainActivity.m_dbAcc.ModifyNote("v2", "<p>v2</p>", k, 0, 0, "");
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(sync, "EndSync"));
        ReflectionHelpers.setStaticField(Sync.class, "is_running", false);
        // EndSync must not clear the changed mark of an edit it did not upload.
        assertEquals("1", dbValue("select IsChanged from tb_Notes where MY_GUID=?", k));

        sync.StartSync(true);
        waitSync();
        assertEquals("v2", acc.notes.get(k).f[2]);
        assertEquals("0", dbValue("select IsChanged from tb_Notes where MY_GUID=?", k));
    }

    /** A group deleted on one phone while another phone put a note in it is kept on both. */
    @Test
    public void groupDeletedHereWhileFilledElsewhereComesBack() throws Exception {
        String name = "u" + System.nanoTime() + "@t.example";
        StubServer.Account acc = StubServer.accounts.get(register(name, PWD));
        acc.vipEndMillis = System.currentTimeMillis() + PAID;
        startLoggedIn(name, PWD);                                  // phone A
        String group = MainActivity.m_dbAcc.AddGroup("家");
        waitSync();
        File phoneA = switchInstall(null);

        startLoggedIn(name, PWD);                                  // phone B
        String k = UUID.randomUUID().toString();
        // B puts a note into the group A created and synced.
        note(k, "买菜", group);
        switchInstall(phoneA);

        acc.vipEndMillis = 0;
        MainActivity main = startMain(true);                       // phone A again, cannot sync yet
        waitSync();
        // A deletes the group locally while unable to sync.
        MainActivity.m_dbAcc.ToDelete(1, group);
        acc.vipEndMillis = System.currentTimeMillis() + PAID;
        main.findViewById(R.id.btn_sync).performClick();
        waitSync();
        // After the renewed sync the group is back undeleted on A, still holds B's note, and
        // remains on the server.
        assertEquals("家", dbValue("select TypeName from tb_Group where GROUP_GUID=? and DeleteFlag2=0", group));
        assertEquals(group, dbValue("select GROUP_GUID from tb_Notes where MY_GUID=?", k));
        assertTrue(acc.groups.containsKey(group));
    }

    private void note(String guid, String text, String group) {
        MainActivity.m_dbAcc.AddNote(guid, text, "<p>" + text + "</p>", group, 0, 0, "");
        // Each change waits for its sync before the test goes on.
        waitSync();
    }

    private void edit(String guid, String text) {
        MainActivity.m_dbAcc.ModifyNote(text, "<p>" + text + "</p>", guid, 0, 0, "");
        waitSync();
    }

    private String content(String guid) {
        // Limited to the logged-in user's rows.
        return dbValue("select content from tb_Notes where MY_GUID=? and UserID=?", guid, "" + MainActivity.m_dbAcc.getmCurUserId());
    }

    /** Puts this phone away (its database kept in the returned file) and turns to another: a fresh
     *  install, or the phone kept in `back`. Prefs and the app's statics start afresh. */
    private File switchInstall(File back) throws Exception {
        mainController.pause().stop().destroy();
        // The database is closed before its file is moved.
        DBTool.instance.close();
        File db = app.getDatabasePath("db.db");
        File kept = File.createTempFile("phone", ".db");
        kept.deleteOnExit();
        // This phone's database is kept in a temp file, deleted when the JVM exits unless moved
        // back by a later call.
        Files.move(db.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // deleteDatabase also removes files kept beside the database, so the next install starts
        // without them.
        app.deleteDatabase("db.db");
        if (back != null) Files.move(back.toPath(), db.toPath());
        // Prefs are cleared so the next install starts without this phone's saved state.
        app.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE).edit().clear().commit();
        resetApp();
        return kept;
    }
}
