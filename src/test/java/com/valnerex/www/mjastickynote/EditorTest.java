/*
 * Tests the note editor, noteEdit, with the test playing the part of the editor page inside the
 * WebView. ShadowWebView records what the editor sends to the page, through evaluateJavascript and
 * loadUrl. answer then replies to the last evaluateJavascript call the way a real WebView's
 * callback would. Saving by Back runs as a chain: the editor asks for getPlainTxt, and once that
 * is answered, for getHtml. After that the test checks tb_Notes and, through returnResult, the
 * list in MainActivity. Page calls into the editor run on a thread named JavaBridge, because
 * WebView makes them off the main thread.
 */
package com.valnerex.www.mjastickynote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnerex.www.mjastickynote.adpter.NoteItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating a note, editing and deleting an emptied one, formatting text, and sharing and receiving
 * shared text: noteEdit opened from MainActivity, with the test playing the editor page's part.
 */
public class EditorTest extends AppTestBase {
    /**
     * Content of the one note that a fresh start lists; unchangedNoteIsNotWritten saves it back
     * unchanged.
     */
    private static final String WELCOME = "欢迎使用示例便签手机版";
    /**
     * Set by newNote or by the test itself; list, title and returnResult all use it.
     */
    private MainActivity main;
    /**
     * Intent of the editor opened last; returnResult hands the result back against it.
     */
    private Intent started;

    /** Builds the noteEdit that `from` started, as the system would. */
    private noteEdit openEditor(android.app.Activity from) {
        started = shadowOf(from).getNextStartedActivity();
        return (noteEdit) build(started);
    }

    private noteEdit newNote() {
        main = startMain(true);
        main.findViewById(R.id.floatingActionButton).performClick();
        noteEdit ed = openEditor(main);
        ready(ed);
        return ed;
    }

    /** Taps the (only) note in the list and opens it, page ready. */
    private noteEdit openFirstNote() {
        // Taps row 0 of the list; it only opens the note wanted when one note is listed.
        clickListItem(list(), 0);
        noteEdit ed = openEditor(main);
        ready(ed);
        return ed;
    }

    private ShadowWebView page(noteEdit ed) {
        return shadowOf((WebView) ed.findViewById(R.id.webView));
    }

    private noteEdit.JsInterface js(noteEdit ed) {
        return (noteEdit.JsInterface) page(ed).getJavascriptInterface("mjanote");
    }

    /** The page answers the last evaluateJavascript with a JSON string literal, as WebView does. */
    private void answer(noteEdit ed, String expectedCall, String json) {
        // The expected call is checked first, so a reply is never given to a call the editor did
        // not make.
        assertEquals(expectedCall, page(ed).getLastEvaluatedJavascript());
        page(ed).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** s as evaluateJavascript hands it back from the page: JSON, the less-than sign escaped too. */
    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003C").replace("\n", "\\n") + "\"";
    }

    /**
     * Back makes the editor ask the page for getPlainTxt; the getHtml answer is given only after
     * that one.
     */
    private void saveByBack(noteEdit ed, String plainJson, String htmlJson) {
        ed.onBackPressed();
        answer(ed, "getPlainTxt()", plainJson);
        if (htmlJson != null) answer(ed, "getHtml()", htmlJson);
    }

    /** Hands the editor's result back to MainActivity, as the system does when it finishes. */
    private void returnResult(noteEdit ed) {
        // Passes noteEdit's result code and intent to MainActivity, then idles so the list
        // reloads.
        shadowOf(main).receiveResult(started, shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String click(noteEdit ed, View v) {
        v.performClick();
        // Returns the last URL loaded into the page, which is how the toolbar's commands reach the
        // page.
        return page(ed).getLastLoadedUrl();
    }

    private String click(noteEdit ed, int id) {
        return click(ed, ed.findViewById(id));
    }

    private ListView list() {
        return main.findViewById(R.id.lv_listview);
    }

    private String title(int pos) {
        return ((NoteItem) list().getItemAtPosition(pos)).getM_strTitle();
    }

    private int notes() {
        // Counts every row of tb_Notes, deleted ones included.
        return Integer.parseInt(dbValue("select count(*) from tb_Notes"));
    }

    // ---- create a note ----

    @Test
    public void newNoteIsStoredInDefaultGroupWhenAllIsShownAndListed() {
        // Key for user 0, which is no logged-in user: the last group this user picked was "_all_".
        app.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE).edit().putString("last_sel_group_guid_0", "_all_").commit();
        noteEdit ed = newNote();
        // Even with all groups shown, the new note is given group "1".
        assertEquals("1", started.getStringExtra("groupGuid"));
        assertEquals("javascript:setFocus()", page(ed).getLastLoadedUrl());

        String typed = "\"a\" 3<5\nC:\\temp", html = "<p>\"a\" 3&lt;5</p>\n<p class=\"x\">C:\\temp</p>";
        // The page returns line breaks as #mja_new_line#; the stored content has a real newline in
        // their place.
        saveByBack(ed, json("\"a\" 3<5#mja_new_line#C:\\temp"), json(html));
        assertTrue(ed.isFinishing());
        assertEquals(typed, dbValue("select content from tb_Notes where GROUP_GUID=? and content<>?", "1", WELCOME));
        assertEquals(html, dbValue("select rich_content from tb_Notes where content=?", typed));
        assertEquals("1", dbValue("select IsChanged from tb_Notes where content=?", typed));

        returnResult(ed);
        // Two rows: the welcome note and the new one.
        assertEquals(2, list().getCount());
        // The newline shows as a space in the list title: "a" with its quotes, 3<5 and C:\temp
        // make 15 characters.
        assertEquals("\"a\" 3<5 C:\\temp", title(0));
    }

    @Test
    public void overlongNoteOffersDiscardAndEmptyNoteIsNotStored() {
        noteEdit ed = newNote();
        // A char array starts filled with '\0', so the replace gives 5001 'x' characters, one over
        // the limit.
        String big = new String(new char[5001]).replace('\0', 'x');
        saveByBack(ed, json(big), json(big));
        assertEquals("保存失败，字数不能超过5000字",
                ((TextView) sweetDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        confirm(sweetDialog());                                   // 返回编辑
        assertFalse(ed.isFinishing());
        saveByBack(ed, json(big), json(big));
        cancel(sweetDialog());                                    // 舍弃本次修改
        assertTrue(ed.isFinishing());
        // With no result intent, MainActivity has nothing to reload.
        assertNull(shadowOf(ed).getResultIntent());

        main.findViewById(R.id.floatingActionButton).performClick();
        ed = ready(openEditor(main));
        // An empty note from the page is not stored: only the welcome note is counted.
        saveByBack(ed, "\"\"", "\"\"");
        assertTrue(ed.isFinishing());
        assertNull(shadowOf(ed).getResultIntent());
        assertEquals(1, notes());

        // line breaks are not counted: 5000 letters on two lines are saved
        main.findViewById(R.id.floatingActionButton).performClick();
        ed = ready(openEditor(main));
        // substring(2501) leaves 2500 characters, so two halves make exactly 5000.
        String half = big.substring(2501);
        saveByBack(ed, json(half + "#mja_new_line#" + half), json("<p>" + half + "</p><p>" + half + "</p>"));
        assertTrue(ed.isFinishing());
        assertEquals(2, notes());
    }

    // ---- edit, and delete an emptied note ----

    @Test
    public void tappedNoteLoadsIntoPageAndChangedNoteIsSaved() {
        main = startMain(true);
        // lastEditDate is set to 1000 so that a new save can be told apart by its larger value.
        setNotes("content", "Tom's list\nmilk<eggs", "lastEditDate", "1000");
        noteEdit ed = openFirstNote();
        assertEquals(dbValue("select MY_GUID from tb_Notes"), started.getStringExtra("myGuid"));
        // In setHtml, the apostrophe is escaped as \', the newline becomes <br/> and < becomes
        // &lt;.
        assertEquals("setHtml('Tom\\'s list<br/>milk&lt;eggs')", page(ed).getLastEvaluatedJavascript());
        // 19 is the 10 characters of "Tom's list" plus the 9 of "milk<eggs"; the newline is not
        // counted.
        assertEquals("(19字)", ((TextView) ed.findViewById(R.id.tv_wordcount)).getText().toString());

        saveByBack(ed, "\"changed\"", "\"\\u003Cp>changed\\u003C/p>\"");
        assertEquals("changed", dbValue("select content from tb_Notes"));
        assertEquals("<p>changed</p>", dbValue("select rich_content from tb_Notes"));
        assertEquals("1", dbValue("select IsChanged from tb_Notes"));
        assertTrue(Long.parseLong(dbValue("select lastEditDate from tb_Notes")) > 1000);
        returnResult(ed);
        assertEquals(1, list().getCount());
        assertEquals("changed", title(0));
    }

    @Test
    public void noteTheDatabaseRefusesStaysOpen() {
        main = startMain(true);
        noteEdit ed = openFirstNote();
        // Every update of tb_Notes now aborts, so the save fails and the editor stays open.
        MainActivity.m_dbAcc.mDbTool.updateDataBySql("create trigger full before update on tb_Notes begin select raise(abort, 'disk full'); end");
        saveByBack(ed, "\"changed\"", "\"changed\"");
        assertEquals("保存失败", toastText());
        assertFalse(ed.isFinishing());
        assertEquals(WELCOME, dbValue("select content from tb_Notes"));
    }

    @Test
    public void unchangedNoteIsNotWritten() {
        main = startMain(true);
        // An unchanged lastEditDate of 1000 shows that nothing was written.
        setNotes("lastEditDate", "1000");
        noteEdit ed = openFirstNote();
        saveByBack(ed, "\"" + WELCOME + "\"", "\"" + WELCOME + "\"");
        assertTrue(ed.isFinishing());
        assertNull(shadowOf(ed).getResultIntent());
        assertEquals("1000", dbValue("select lastEditDate from tb_Notes"));
        assertEquals("0", dbValue("select IsChanged from tb_Notes"));
    }

    @Test
    public void emptiedNoteAsksAndIsDeleted() {
        main = startMain(true);
        noteEdit ed = openFirstNote();
        saveByBack(ed, "\"\"", "\"\"");
        assertEquals("便签已无内容，即将被删除",
                ((TextView) sweetDialog().findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        assertFalse(ed.isFinishing());
        confirm(sweetDialog());
        assertTrue(ed.isFinishing());
        // The row stays in the table with DeleteFlag set to 1, and the list no longer shows it.
        assertEquals("1", dbValue("select DeleteFlag from tb_Notes"));
        returnResult(ed);
        assertEquals(0, list().getCount());
        assertTrue(main.findViewById(R.id.layout_no_data).isShown());
    }

    // ---- format text ----

    @Test
    public void toolbarSendsCommandsAndFollowsTheSelection() {
        noteEdit ed = newNote();
        // Each toolbar button is checked by the javascript: URL it loads into the page.
        assertEquals("javascript:_execCmd('bold')", click(ed, R.id.rich_bold));
        assertEquals("javascript:_execCmd('italic')", click(ed, R.id.rich_italic));
        assertEquals("javascript:_execCmd('underline')", click(ed, R.id.rich_underline));
        assertEquals("javascript:_execCmd('insertorderedlist')", click(ed, R.id.righ_orderlist));
        click(ed, R.id.righ_justify);
        assertTrue(ed.findViewById(R.id.rich_tool_panel_justify).isShown());
        assertEquals("javascript:_execCmd2('justify', 'left')", click(ed, R.id.rich_justify_left));
        assertEquals("javascript:_execCmd2('justify', 'center')", click(ed, R.id.rich_justify_center));
        assertEquals("javascript:_execCmd2('justify', 'right')", click(ed, R.id.rich_justify_right));
        click(ed, R.id.rich_font_size);
        ViewGroup sizes = ed.findViewById(R.id.layout_rich_tool_font_size);
        assertTrue(sizes.isShown());
        // Opening the font size panel closes the justify panel.
        assertFalse(ed.findViewById(R.id.rich_tool_panel_justify).isShown());
        assertEquals("javascript:_execCmd2('fontsize', '22px')", click(ed, sizes.getChildAt(5)));
        click(ed, R.id.rich_font_color);
        assertEquals("javascript:setTextColor('#ff0000')", click(ed, ((ViewGroup) ed.findViewById(R.id.color_btns)).getChildAt(3)));
        click(ed, R.id.rich_font_bg_color);
        ViewGroup bg = ed.findViewById(R.id.color_bg_btns);
        assertTrue(bg.isShown());
        assertEquals("javascript:_execCmd2('backcolor', '#ffc000')", click(ed, bg.getChildAt(1 + 4)));
        assertEquals("javascript:clearFontBgColor()", click(ed, R.id.rich_font_bg_color_null));
        assertEquals("javascript:_execCmd('undo')", click(ed, R.id.righ_undo_edit));
        assertEquals("javascript:_execCmd('redo')", click(ed, R.id.righ_redo_edit));

        // Background of a toolbar button whose style is on in the selection; a button whose style
        // is off has color 0.
        int sel = Color.argb(100, 126, 126, 126);
        int cur = ed.getResources().getColor(R.color.rich_font_size_cur);
        int nor = ed.getResources().getColor(R.color.rich_font_size_nor);
        // WebView calls the page's bridge on its own background thread.
        onBridgeThread(() -> js(ed).selectionChange("#ff0000", "", "center", 1, 0, 1, "22px"));
        assertEquals(sel, ((ColorDrawable) ed.findViewById(R.id.rich_bold).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) ed.findViewById(R.id.rich_italic).getBackground()).getColor());
        assertEquals(sel, ((ColorDrawable) ed.findViewById(R.id.rich_underline).getBackground()).getColor());
        assertEquals(cur, ((TextView) sizes.getChildAt(5)).getCurrentTextColor());
        assertEquals(nor, ((TextView) sizes.getChildAt(2)).getCurrentTextColor());
        onBridgeThread(() -> js(ed).selectionChange("#000000", "", "left", 0, 1, 0, "16px"));
        assertEquals(0, ((ColorDrawable) ed.findViewById(R.id.rich_bold).getBackground()).getColor());
        assertEquals(sel, ((ColorDrawable) ed.findViewById(R.id.rich_italic).getBackground()).getColor());
        assertEquals(nor, ((TextView) sizes.getChildAt(5)).getCurrentTextColor());
        assertEquals(cur, ((TextView) sizes.getChildAt(2)).getCurrentTextColor());

        // The page reports the word count through the bridge, and the editor shows it as "(7字)".
        onBridgeThread(() -> js(ed).wordcount(7));
        assertEquals("(7字)", ((TextView) ed.findViewById(R.id.tv_wordcount)).getText().toString());
    }

    /**
     * Runs r on a thread named JavaBridge and waits for it to end. A Throwable from that thread is
     * caught and thrown again on the test thread, since otherwise it would not fail the test. The
     * idle afterwards runs the view updates the call posted to the main thread.
     */
    private void onBridgeThread(Runnable r) {
        Throwable[] err = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                err[0] = e;
            }
        }, "JavaBridge");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (err[0] != null) throw new AssertionError("page call failed on the bridge thread", err[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- share, and receive shared text ----

    @Test
    public void shareSendsTheNotesPlainText() {
        noteEdit ed = newNote();
        ed.findViewById(R.id.btn_popmenu).performClick();
        // The share button sits in a popup window, so it is found with findInWindows.
        findInWindows(R.id.btn_share_note).performClick();
        // The leading line-break marker is dropped: the shared text starts with a, not with a
        // newline.
        answer(ed, "getPlainTxt()", json("#mja_new_line#a \"b\"#mja_new_line#C:\\x<y"));
        Intent send = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("a \"b\"\nC:\\x<y", send.getStringExtra(Intent.EXTRA_TEXT));
        // null means the popup has closed after sharing.
        assertNull(findInWindows(R.id.btn_share_note));
    }

    @Test
    public void textSharedByAnotherAppOpensEditorAndIsStoredInDefaultGroup() {
        main = startMain(true);
        String text = "x<y & it's \"ok\"\nC:\\temp", html = "x&lt;y &amp; it's \"ok\"<br>C:\\temp";
        Intent in = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // The manifest's filter for ACTION_SEND of text/plain resolves to noteEdit.
        assertEquals(noteEdit.class.getName(), app.getPackageManager().resolveActivity(in, 0).activityInfo.name);
        // build needs an explicit component, so the class name is set here.
        noteEdit ed = (noteEdit) build(in.setClassName(app, noteEdit.class.getName()));
        ready(ed);
        // The backslash is doubled and the apostrophe escaped so the text stays one JavaScript
        // string literal.
        assertEquals("setHtml('x&lt;y &amp; it\\'s \"ok\"<br/>C:\\\\temp')", page(ed).getLastEvaluatedJavascript());

        saveByBack(ed, json("x<y & it's \"ok\"#mja_new_line#C:\\temp"), json(html));
        assertTrue(ed.isFinishing());
        // Shared text goes to group "1".
        assertEquals("1", dbValue("select GROUP_GUID from tb_Notes where content=?", text));
        assertEquals(html, dbValue("select rich_content from tb_Notes where content=?", text));
        assertEquals(2, list().getCount());
        assertEquals("x<y & it's \"ok\"", title(0));   // the first 15 characters
    }
}
