/*
 * Tests the notes tab of MainActivity against notes and groups written straight into the database
 * with DBTool. Covered are paging of the list, selection and soft delete, keyword search,
 * creating, renaming, switching and deleting groups, the web-backed list tab, back-key handling
 * and exit. addNote gives each stored note a distinct, rising timestamp and guid, so the list's
 * newest-first order is known in advance. The helpers press keys, long-press rows or open the
 * pop-up menu, then idle the main looper so queued UI work runs before the assertions.
 */
package com.valnerex.www.mjastickynote;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.valnerex.www.mjastickynote.adpter.NoteItem;
import com.valnerex.www.mjastickynote.db.DBTool;
import com.valnerex.www.mjastickynote.ui.LoadListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The note list, select and delete, search, groups, the list tab, and back and exit, all on the
 * notes tab of MainActivity.
 */
public class NotesTabTest extends AppTestBase {
    /**
     * Title of the note a fresh install already holds. It always sorts last here because every
     * added note is newer.
     */
    private static final String WELCOME = "欢迎使用示例便签手机版";
    /**
     * Starts one minute after test construction and rises by one per note, so each note has a
     * distinct, larger edit time than the one before.
     */
    private long editTime = System.currentTimeMillis() + 60000;

    /** Stores a note as an earlier session would have (each one newer than the last). */
    private String addNote(String group, String text) {
        // The guid is taken before the increment, so each note's guid matches its own addDate and
        // lastEditDate.
        String guid = "n" + editTime;
        ContentValues v = new ContentValues();
        v.put("content", text);
        v.put("MY_GUID", guid);
        v.put("addDate", editTime);
        // Post-increment: lastEditDate gets the same value as addDate, and only then does the
        // field move on for the next note.
        v.put("lastEditDate", editTime++);
        v.put("GROUP_GUID", group);
        DBTool.getInstance(app).insertData("tb_Notes", v);
        return guid;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE);
    }

    private String title(ListView list, int pos) {
        return ((NoteItem) list.getItemAtPosition(pos)).getM_strTitle();
    }

    private String dialogText() {
        return ((TextView) sweetDialog().findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString();
    }

    private boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A finger's long press on a row: AbsListView hands it to the item long-click listener. */
    private void longPress(ListView list, int pos) {
        // Calls the listener directly with a row built by the adapter, passing the position as the
        // id as well, then lets queued UI work run.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(MainActivity main, int itemId) {
        main.findViewById(R.id.btn_popmenu).performClick();
        clickMenuItem(itemId);
    }

    /** The dropdown's rows as shown: name and count. */
    private String groupRows(ListView groups) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < groups.getCount(); i++) {
            View row = groups.getAdapter().getView(i, null, groups);
            TextView num = row.findViewById(R.id.tv_group_note_num);
            // Rows are joined by single spaces. A row's count text is added only when its count
            // view is visible.
            sb.append(i > 0 ? " " : "").append(((TextView) row.findViewById(R.id.tv_group_name)).getText())
                    .append(num.getVisibility() == View.VISIBLE ? num.getText() : "");
        }
        return sb.toString();
    }

    // ---- note list ----

    @Test
    public void listPagesTenAtATimeWhenItComesToRestAtItsEnd() {
        // Twenty-three notes plus the welcome note make 24 rows in the default group.
        for (int i = 1; i <= 23; i++) addNote("1", "note " + i);
        MainActivity main = startMain(true);
        LoadListView list = main.findViewById(R.id.lv_listview);
        assertEquals("默认分组", text(main, R.id.tv_group_name));
        assertEquals(10, list.getCount());
        assertEquals("note 23", title(list, 0));
        // Each pass scrolls to the last row, lets 100 ms of posted work run, then reports an idle
        // scroll. Pass one loads ten more (20), pass two loads the last four (24), and pass three
        // adds nothing because the list is complete.
        for (int expected : new int[]{20, 24, 24}) {
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertEquals(expected, list.getCount());
        }
        // Row 19 is the twentieth newest, counting down from note 23 to note 4.
        assertEquals("note 4", title(list, 19));
        assertEquals(WELCOME, title(list, 23)); // the fresh install's welcome note
    }

    @Test
    public void emptyGroupShowsNoDataLayout() {
        // A remembered group of "_desktop_" opens the desktop group, which holds no notes, so the
        // no-data layout shows.
        prefs().edit().putString("last_sel_group_guid_0", "_desktop_").commit();
        MainActivity main = startMain(true);
        assertEquals("PC桌面", text(main, R.id.tv_group_name));
        assertEquals(0, ((ListView) main.findViewById(R.id.lv_listview)).getCount());
        assertTrue(shown(main, R.id.layout_no_data));
    }

    // ---- select and delete ----

    @Test
    public void longPressSelectsAndDeleteMarksTheSelectedNotes() {
        String alpha = addNote("1", "alpha");
        String beta = addNote("1", "beta");
        MainActivity main = startMain(true);
        ListView list = main.findViewById(R.id.lv_listview);
        // The list holds alpha, beta and the welcome note, so one long-pressed row gives 1 of 3
        // selected.
        longPress(list, 0);
        assertTrue(shown(main, R.id.layout_select_bar));
        assertEquals("已选择1/3项", text(main, R.id.txt_deleteInfo));

        // Select-all toggles: the first click selects all three and relabels the button, the
        // second clears the selection, and deleting with nothing selected only shows a toast.
        main.findViewById(R.id.btnDelete_SelectAll).performClick();
        assertEquals("已选择3/3项", text(main, R.id.txt_deleteInfo));
        assertEquals("全不选", text(main, R.id.btnDelete_SelectAll));
        main.findViewById(R.id.btnDelete_SelectAll).performClick();
        assertEquals("已选择0/3项", text(main, R.id.txt_deleteInfo));
        main.findViewById(R.id.btn_delete).performClick();
        assertEquals("请选择要删除的便签", toastText());

        clickListItem(list, 0);
        clickListItem(list, 1);
        main.findViewById(R.id.btn_delete).performClick();
        assertEquals("确定要删除2条便签吗?", dialogText());
        confirm(sweetDialog());
        // Deletion is soft: rows stay in tb_Notes with DeleteFlag set to 1, and the list shrinks
        // to the welcome note while selection mode ends.
        assertEquals("1", dbValue("select DeleteFlag from tb_Notes where MY_GUID=?", alpha));
        assertEquals("1", dbValue("select DeleteFlag from tb_Notes where MY_GUID=?", beta));
        assertEquals(1, list.getCount());
        assertEquals(WELCOME, title(list, 0));
        assertFalse(shown(main, R.id.layout_select_bar));
    }

    // ---- search ----

    @Test
    public void searchMarksKeywordRedBlankShowsNothingAndBackCloses() {
        addNote("1", "alpha red");
        addNote("1", "beta blue");
        MainActivity main = startMain(true);
        menu(main, R.id.action_search);
        assertTrue(shown(main, R.id.layout_search));
        EditText search = main.findViewById(R.id.edit_text_search);
        ListView list = main.findViewById(R.id.lv_listview);

        // Matching ignores case: "BLUE" finds "beta blue", and the stored lowercase word is
        // wrapped in a red font tag.
        search.setText("BLUE");
        assertEquals(1, list.getCount());
        assertEquals("beta <font color=\"#ff0000\">blue</font>",
                ((NoteItem) list.getItemAtPosition(0)).getM_strContent());
        // A query of spaces only gives an empty list with the search background shown, rather than
        // matching every note.
        search.setText("  ");
        assertEquals(0, list.getCount());
        assertTrue(shown(main, R.id.search_bg));

        // Back first closes the search, bringing back the tab bar and all three notes, and does
        // not move the task to the back.
        back(main);
        assertFalse(shown(main, R.id.layout_search));
        assertTrue(shown(main, R.id.tab_bottom));
        assertEquals(3, list.getCount());
        assertFalse(shadowOf(main).isTaskMovedToBack());
    }

    // ---- groups ----

    @Test
    public void newGroupFromDropdownBecomesCurrentAndCanBeRenamed() {
        MainActivity main = startMain(true);
        main.findViewById(R.id.layout_goup_name).performClick();
        ListView groups = (ListView) findInWindows(R.id.lv_group_select);
        // Counts before any change: one note in all (the welcome note), none on the desktop, one
        // in the default group. The last row creates a new group.
        assertEquals("全部便签(1) PC桌面(0) 默认分组(1) 新建便签组+", groupRows(groups));

        clickListItem(groups, groups.getCount() - 1);
        assertTrue(shown(main, R.id.panel_group_new));
        EditText name = main.findViewById(R.id.edit_text_group_name);
        assertEquals("便签组", name.getText().toString());
        name.setText("工作");
        main.findViewById(R.id.btn_group_save).performClick();
        String guid = dbValue("select GROUP_GUID from tb_Group where TypeName=?", "工作");
        assertEquals("工作", text(main, R.id.tv_group_name));
        // The new group becomes current and its guid is remembered under the same key that
        // start-up reads.
        assertEquals(guid, prefs().getString("last_sel_group_guid_0", null));
        assertTrue(shown(main, R.id.layout_no_data));

        menu(main, R.id.action_modify_group);
        assertEquals("修改便签组", text(main, R.id.group_panel_title));
        assertEquals("工作", name.getText().toString());
        name.setText("生活");
        main.findViewById(R.id.btn_group_save).performClick();
        assertEquals("生活", dbValue("select TypeName from tb_Group where GROUP_GUID=?", guid));
        assertEquals("生活", text(main, R.id.tv_group_name));
        // The rename panel hides the tab bar. Back closes it and brings back both the tab bar and
        // the floating button.
        menu(main, R.id.action_modify_group);
        assertFalse(shown(main, R.id.tab_bottom));
        back(main);
        assertFalse(shown(main, R.id.panel_group_new));
        assertTrue(shown(main, R.id.tab_bottom));
        assertTrue(shown(main, R.id.floatingActionButton));

        main.findViewById(R.id.layout_goup_name).performClick();
        groups = (ListView) findInWindows(R.id.lv_group_select);
        assertEquals("全部便签(1) PC桌面(0) 默认分组(1) 生活(0) 新建便签组+", groupRows(groups));
        // Position 2 is the default group, whose guid is "1".
        clickListItem(groups, 2);
        assertEquals("默认分组", text(main, R.id.tv_group_name));
        assertEquals("1", prefs().getString("last_sel_group_guid_0", null));
    }

    @Test
    public void rememberedGroupIsDeletedOnlyWhenEmpty() {
        // The group is inserted directly with guid "g2" and remembered, so start-up opens it with
        // its one note.
        ContentValues v = new ContentValues();
        v.put("TypeName", "旅行");
        v.put("GROUP_GUID", "g2");
        v.put("LastEditDate", 1);
        DBTool.getInstance(app).insertData("tb_Group", v);
        String note = addNote("g2", "passport");
        prefs().edit().putString("last_sel_group_guid_0", "g2").commit();
        MainActivity main = startMain(true);
        assertEquals("旅行", text(main, R.id.tv_group_name));
        assertEquals("passport", title(main.findViewById(R.id.lv_listview), 0));

        menu(main, R.id.action_delete_group);
        // A group that still holds a note is refused with a toast, and its DeleteFlag2 stays at 0.
        assertEquals("不能删除，此分组内有1个便签", toastText());
        assertEquals("0", dbValue("select DeleteFlag2 from tb_Group where GROUP_GUID=?", "g2"));

        // After ToDelete(2, note) the group counts as empty, so the next delete asks for
        // confirmation, showing the group's name.
        MainActivity.m_dbAcc.ToDelete(2, note);
        menu(main, R.id.action_delete_group);
        assertEquals("旅行", dialogText());
        confirm(sweetDialog());
        // Group deletion also only sets a flag (DeleteFlag2 = 1), and the current group falls back
        // to the default group "1".
        assertEquals("1", dbValue("select DeleteFlag2 from tb_Group where GROUP_GUID=?", "g2"));
        assertEquals("默认分组", text(main, R.id.tv_group_name));
        assertEquals("1", prefs().getString("last_sel_group_guid_0", null));
    }

    // ---- list tab ----

    @Test
    public void listTabIsRefusedWhenLoggedOut() {
        MainActivity main = startMain(true);
        main.findViewById(R.id.line2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先登录", toastText());
        // When logged out, the list tab's WebView is never created and the note list stays shown.
        assertNull(main.findViewById(R.id.webView_list));
        assertTrue(shown(main, R.id.lv_listview));
    }

    @Test
    public void listTabShowsTheUsersPageAndBackGoesBackInIt() {
        String name = "u" + System.nanoTime() + "@t.example";
        int id = register(name, "secret1");
        MainActivity main = startLoggedIn(name, "secret1");
        main.findViewById(R.id.line2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.webView_list));
        String url = web.getLastLoadedUrl();
        assertEquals(MainActivity.m_dbAcc.genMemUrl(app.getString(R.string.url_list)), url);
        // The page URL carries the user's id as u= followed by a p= parameter, and equals what
        // genMemUrl builds for the list URL.
        assertTrue(url, url.startsWith("https://www.notes-service.example/webService/goto.php?secversion=1&u=" + id + "&p="));

        // Two history entries let the first back call goBack once. With one entry left, the second
        // back no longer calls goBack and shows the press-again toast instead.
        web.pushEntryToHistory(url);
        web.pushEntryToHistory("http://www.notes-service.example/list/item.php");
        back(main);
        assertEquals(1, web.getGoBackInvocations());
        back(main);
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("再按一次返回桌面", toastText());
        assertFalse(shadowOf(main).isTaskMovedToBack());
    }

    // ---- back and exit ----

    @Test
    public void backClosesPanelAndSelectFirstThenTwiceWithinTwoSecondsMovesToBack() {
        MainActivity main = startMain(true);
        // Back is handled in order: an open group panel closes first, then selection mode ends,
        // and only then does back count toward leaving.
        menu(main, R.id.action_add_group);
        assertTrue(shown(main, R.id.panel_group_new));
        back(main);
        assertFalse(shown(main, R.id.panel_group_new));
        longPress(main.findViewById(R.id.lv_listview), 0);
        back(main);
        assertFalse(shown(main, R.id.layout_select_bar));
        assertFalse(shadowOf(main).isTaskMovedToBack());

        back(main);
        assertEquals("再按一次返回桌面", toastText());
        // Waiting more than two seconds makes the next press count as a first press again, so it
        // does not move the task.
        sleep(2100); // MainActivity reads the wall clock (System.currentTimeMillis)
        back(main);
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // A second press within two seconds moves the task to the back but does not finish the
        // activity.
        back(main);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void menuExitAsksAndFinishes() {
        MainActivity main = startMain(true);
        menu(main, R.id.action_exit);
        assertEquals("退出美捷便签", dialogText());
        confirm(sweetDialog());
        assertTrue(main.isFinishing());
    }

    /** A rotation rebuilds the main screen from its saved state: one copy of each tab, notes shown. */
    @Test
    public void rotationKeepsOneCopyOfEachTab() {
        MainActivity main = startMain(true);
        click(main.findViewById(R.id.line3));
        // After recreate, the fragment manager holds exactly two fragments, and only the
        // NoteFragment is visible even though the me tab was open before.
        mainController.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> tabs = mainController.get().getSupportFragmentManager().getFragments();
        assertEquals(2, tabs.size());
        for (Fragment f : tabs) assertEquals(f instanceof NoteFragment, f.isVisible());
    }

    @Test
    public void meTabExitTurnsAllAlarmsOffAndFinishes() {
        MainActivity main = startMain(true);
        // One note with an alarm an hour ahead gives a single scheduled alarm, which exiting from
        // the me tab must remove before the activity finishes.
        setNotes("AlarmTime", "" + (System.currentTimeMillis() + 3600000));
        MainActivity.m_dbAcc.OpenAllAlarm(true);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        main.findViewById(R.id.line3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.layout_exit).performClick();
        confirm(sweetDialog());
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertTrue(main.isFinishing());
    }
}
