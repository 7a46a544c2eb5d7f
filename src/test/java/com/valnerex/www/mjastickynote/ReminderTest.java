/*
 * Drives the reminder feature under Robolectric and checks its outcome in the tb_Notes row and in
 * the shadow AlarmManager. openNote opens a note from the main list, openAlarmSet opens the
 * reminder page from the editor's pop menu, and dialog helpers change date, time or repeat;
 * backAndSave then returns the page's result to the editor and saves. openAlarmSet and backAndSave
 * share setIntent, so each save must follow its own openAlarmSet. atTime changes and returns the
 * Calendar it is given. The last test fires a scheduled alarm and follows ShowAlarm back to the
 * note editor, with the app running and started afresh.
 */
package com.valnerex.www.mjastickynote;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;
import cn.carbs.android.gregorianlunarcalendar.library.view.MonthDayView;
import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.valnerex.www.mjastickynote.alarm.ShowAlarm;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A reminder on a note (editor menu -> NoteAlarmSet), and the reminder firing. */
public class ReminderTest extends AppTestBase {
    /**
     * Index i holds cb_week(i+1), so weekly can clear every box in one loop and pick one by index.
     */
    private static final int[] BOXES = {R.id.cb_week1, R.id.cb_week2, R.id.cb_week3, R.id.cb_week4,
            R.id.cb_week5, R.id.cb_week6, R.id.cb_week7};
    /**
     * Reassigned by every openAlarmSet, so after a page is opened a second time, backAndSave pairs
     * its result with the newer request.
     */
    private Intent setIntent;   // how the editor started the reminder page

    @Test
    public void oneShotReminderIsSavedWithTheNoteAndScheduled() {
        noteEdit edit = openNote(startMain(true));
        // Taken before the page opens, so the page's default time is compared with this time plus
        // five minutes and, in case the minute changed meanwhile, plus six.
        Calendar want = Calendar.getInstance();
        NoteAlarmSet set = openAlarmSet(edit);
        click(set.findViewById(R.id.switch_open_alarm));
        assertEquals(dateLabel(want), text(set, R.id.tv_date));
        want.add(Calendar.MINUTE, 5);
        // The default time is shown with seconds fixed at 00.
        String time = text(set, R.id.tv_time), at = new SimpleDateFormat("HH:mm:00").format(want.getTime());
        want.add(Calendar.MINUTE, 1);   // the minute may have turned while the page opened
        assertTrue(time, time.equals(at) || time.equals(new SimpleDateFormat("HH:mm:00").format(want.getTime())));

        // a year ahead, so the default time of day is ahead whatever the hour
        click(set.findViewById(R.id.layout_date));
        NumberPickerView year = (NumberPickerView) findInWindows(R.id.picker_year);
        // Scrolls the year picker from its current value to one year later.
        year.smoothScrollToValue(year.getValue(), year.getValue() + 1, true);
        click(findInWindows(R.id.btn_ok));
        // Rebuilt from now at the page's shown time with milliseconds zeroed, then moved a year
        // on; a shown 14:35:00 gives 14:35:00.000 on today's date next year.
        want = atTime(Calendar.getInstance(), text(set, R.id.tv_time));
        want.add(Calendar.YEAR, 1);
        assertEquals(dateLabel(want), text(set, R.id.tv_date));

        backAndSave(edit, set, "开会");
        // AlarmTime is stored as the trigger time in epoch milliseconds, written as text.
        assertEquals(String.valueOf(want.getTimeInMillis()), dbValue("select AlarmTime from tb_Notes"));
        assertAlarm(want);
    }

    @Test
    public void lunarDatesAndPastTimes() {
        NoteAlarmSet set = openAlarmSet(openNote(startMain(true)));
        click(set.findViewById(R.id.switch_open_alarm));
        click(set.findViewById(R.id.layout_date));
        NumberPickerView month = (NumberPickerView) findInWindows(R.id.picker_month);
        assertEquals("01", month.getDisplayedValues()[0]);
        // The lunar checkbox relabels the month picker, so its first entry changes from a number
        // to a lunar month name.
        click(findInWindows(R.id.cb_lunner));
        assertEquals("正月", month.getDisplayedValues()[0]);
        click(findInWindows(R.id.btn_ok));
        assertEquals(new ChineseCalendar(Calendar.getInstance()).getDateString(true), text(set, R.id.tv_date));

        // 00:00:00 today is already past at any moment after midnight, so back must be refused and
        // the page left open.
        midnight(set);
        assertEquals("00:00:00", text(set, R.id.tv_time));
        click(set.findViewById(R.id.btn_back));
        assertEquals("不能早于当前时间", toastText());
        assertFalse(set.isFinishing());
    }

    @Test
    public void weeklyReminderNeedsADayGoesToTheNextOneAndSwitchesOff() {
        MainActivity main = startMain(true);
        noteEdit edit = openNote(main);
        NoteAlarmSet set = openAlarmSet(edit);
        click(set.findViewById(R.id.switch_open_alarm));
        Calendar want = Calendar.getInstance();
        // Tomorrow's weekday is chosen so the next occurrence is tomorrow, at whatever time the
        // page shows.
        want.add(Calendar.DAY_OF_MONTH, 1);
        int day = want.get(Calendar.DAY_OF_WEEK);
        weekly(set, day);
        // A weekly reminder hides the date row.
        assertFalse(set.findViewById(R.id.layout_date).isShown());
        backAndSave(edit, set, "周报");
        // Week days are stored comma-terminated; a Tuesday (3) alone gives "3,".
        assertEquals(day + ",", dbValue("select AlarmWeekDays from tb_Notes"));
        assertAlarm(atTime(want, text(set, R.id.tv_time)));

        // opened again, the page shows the weekly reminder; switched off, it is cleared
        edit = openNote(main);
        set = openAlarmSet(edit);
        assertTrue(((CompoundButton) set.findViewById(R.id.switch_open_alarm)).isChecked());
        assertEquals("每周", text(set, R.id.tv_roundtype));
        click(set.findViewById(R.id.switch_open_alarm));
        backAndSave(edit, set, "周报");
        // Switching the reminder off stores AlarmTime as "0" and leaves no alarm scheduled.
        assertEquals("0", dbValue("select AlarmTime from tb_Notes"));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    /** A weekly reminder on a new note whose time of day has passed today is set for next week. */
    @Test
    public void newNoteWeeklyReminderPastTodayIsScheduled() {
        MainActivity main = startMain(true);
        // Cleared first so next(main) returns the editor the floating button starts, not an
        // earlier activity.
        shadowOf(main).clearNextStartedActivities();
        click(main.findViewById(R.id.floatingActionButton));
        noteEdit edit = ready(next(main));
        NoteAlarmSet set = openAlarmSet(edit);
        click(set.findViewById(R.id.switch_open_alarm));
        // Today at midnight, already past, so the weekly reminder on today's weekday must land
        // seven days later: a Wednesday run expects the next Wednesday at 00:00:00.
        Calendar want = atTime(Calendar.getInstance(), "00:00:00");
        weekly(set, want.get(Calendar.DAY_OF_WEEK));
        midnight(set);
        backAndSave(edit, set, "周会");
        want.add(Calendar.DAY_OF_MONTH, 7);
        assertAlarm(want);
    }

    /** The month-and-day picker: a switch after init goes to the other mode, and day 31 stays
     *  within the lunar month's 1..30. */
    @Test
    public void monthDayPickerSwitchesModeAfterInitAndKeepsTheDayInRange() {
        MonthDayView view = new MonthDayView(app);
        CheckBox lunar = view.findViewById(R.id.cb_lunner);
        NumberPicker month = view.findViewById(R.id.picker_month);
        view.init(3, 15, false);
        lunar.performClick();                                      // to Gregorian
        // The displayed values are indexed from 0 while the picker's value starts at getMinValue,
        // hence the subtraction.
        assertEquals("03", month.getDisplayedValues()[month.getValue() - month.getMinValue()]);
        view.init(1, 31, true);
        lunar.performClick();                                      // to lunar
        // Day 31 from init is clamped to 30, the top of the lunar month's range.
        assertEquals(30, view.getDay());
    }

    /** From the reminder page: the alarm help page and notRingActivity. */
    @Test
    public void reminderPageHelp() {
        NoteAlarmSet set = openAlarmSet(openNote(startMain(true)));
        // Each row starts an activity; both are read from the page's started-activity queue in
        // click order.
        click(set.findViewById(R.id.layout_naozhong));
        Intent it = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(app.getString(R.string.url_naozhong), it.getDataString());
        click(set.findViewById(R.id.layout_donotring));
        assertEquals(notRingActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firedReminderShowsTheNoteOpensItAndRepeatsWeekly() {
        MainActivity main = startMain(true);
        Calendar want = atTime(Calendar.getInstance(), "00:00:00");
        // An every-day weekly reminder (all seven days) at today's midnight, already past.
        setNotes("AlarmTime", "" + want.getTimeInMillis(), "AlarmWeekDays", "1,2,3,4,5,6,7,");
        // Scheduling skips today's passed time, so the alarm expected is tomorrow at midnight.
        MainActivity.m_dbAcc.OpenAllAlarm(true);
        want.add(Calendar.DAY_OF_MONTH, 1);
        assertAlarm(want);

        shadowOf(main).clearNextStartedActivities();
        // Firing removes the alarm from the schedule; the looper is idled so its delivery can
        // start ShowAlarm.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms().getScheduledAlarms().size());
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowAlarm.class.getName(), it.getComponent().getClassName());
        // the device's alarm sound, which the host lacks until it is given one
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Registers the alarm sound with a 1000 ms duration and no preparation delay so
        // ShadowMediaPlayer can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShowAlarm show = (ShowAlarm) build(it);
        assertEquals("欢迎使用示例便签手机版", text(show, R.id.show_warm_text));
        assertAlarm(want);   // set again for the next day

        // OK starts a "read_note" intent and finishes ShowAlarm; delivered to the running
        // MainActivity, that intent opens the editor on the note's MY_GUID.
        click(show.findViewById(R.id.btn_showwarm_ok));
        it = shadowOf(show).getNextStartedActivity();
        assertEquals("read_note", it.getAction());
        assertTrue(show.isFinishing());
        mainController.newIntent(it);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(noteEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(dbValue("select MY_GUID from tb_Notes"), edit.getStringExtra("myGuid"));

        // the app was not running: 查看 starts it with the note
        mainController.pause().stop().destroy();
        resetApp();
        // Building MainActivity from the same intent after a reset must also open the editor on
        // that note.
        MainActivity cold = (MainActivity) build(it);
        assertEquals(edit.getStringExtra("myGuid"), shadowOf(cold).getNextStartedActivity().getStringExtra("myGuid"));
    }

    private ShadowAlarmManager alarms() {
        // Looked up on each call; every assertion reads the schedule as it is at that moment.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void assertAlarm(Calendar at) {
        // Exactly one alarm, whose trigger equals the given time to the millisecond.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(at.getTimeInMillis(), alarms().getScheduledAlarms().get(0).getTriggerAtMs());
    }

    private static String dateLabel(Calendar c) {
        // MONTH is zero-based, hence +1, and no field is zero-padded: MONTH 2 and day 5 give
        // "3月5日".
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
    }

    /** The day of c at the time "HH:mm:ss". */
    private static Calendar atTime(Calendar c, String time) {
        // "07:30:00" sets hour 7, minute 30 and second 0 on c itself; milliseconds are zeroed so
        // the result can equal a trigger time exactly.
        String[] t = time.split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
        c.set(Calendar.SECOND, Integer.parseInt(t[2]));
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Taps the first note of the list; the editor page reports ready. */
    private noteEdit openNote(MainActivity main) {
        // Cleared so next(main) returns the editor opened by this tap.
        shadowOf(main).clearNextStartedActivities();
        clickListItem((AdapterView<?>) main.findViewById(R.id.lv_listview), 0);
        return ready(next(main));
    }

    private NoteAlarmSet openAlarmSet(noteEdit edit) {
        click(edit.findViewById(R.id.btn_popmenu));
        click(findInWindows(R.id.btn_set_alarm));
        // Kept for backAndSave, which must hand the page's result back under this request.
        setIntent = shadowOf(edit).getNextStartedActivity();
        return (NoteAlarmSet) build(setIntent);
    }

    /** Picks 每周 and only the given day (Calendar.DAY_OF_WEEK); OK with no day is refused first. */
    private void weekly(NoteAlarmSet set, int day) {
        click(set.findViewById(R.id.layout_roundtype));
        // Item 1 of the repeat-type dialog is expected to be 每周.
        clickListItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
        assertEquals("每周", text(set, R.id.tv_roundtype));
        click(set.findViewById(R.id.layout_weekly));
        // Every box is unchecked first, so the refusal below does not depend on which days were
        // preset.
        for (int id : BOXES) ((CheckBox) findInWindows(id)).setChecked(false);
        click(findInWindows(R.id.btn_ok));
        assertEquals("请至少选择一天", toastText());
        // Monday (2) gives (2 + 5) % 7 = 0, cb_week1; Sunday (1) gives 6, cb_week7.
        click(findInWindows(BOXES[(day + 5) % 7]));   // boxes 1-6 are days 2-7, box 7 is Sunday (1)
        click(findInWindows(R.id.btn_ok));
        // The week-day dialog has closed once its boxes are gone from every window.
        assertNull(findInWindows(R.id.cb_week1));
    }

    /** Sets 00:00:00 in the time dialog's pickers. */
    private void midnight(NoteAlarmSet set) {
        click(set.findViewById(R.id.layout_time));
        for (int id : new int[]{R.id.numberPickerHour, R.id.numberPickerMin, R.id.numberPickerSecond})
            ((NumberPicker) findInWindows(id)).setValue(0);
        click(findInWindows(R.id.btn_ok));
    }

    /** Back on the reminder page hands its result (888) to the editor, whose back saves the note. */
    private void backAndSave(noteEdit edit, NoteAlarmSet set, String text) {
        click(set.findViewById(R.id.btn_back));
        assertEquals(888, shadowOf(set).getResultCode());
        // The result is handed to the editor directly, paired with the intent openAlarmSet kept.
        shadowOf(edit).receiveResult(setIntent, 888, shadowOf(set).getResultIntent());
        click(edit.findViewById(R.id.btn_back));
        ShadowWebView web = shadowOf((WebView) edit.findViewById(R.id.webView));
        // The editor's back asks the WebView twice; the callbacks get the plain text, then the
        // rich HTML, each as a JSON-quoted string.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + text + "\"");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"<p>" + text + "</p>\"");
        // Idled so the save queued by the callbacks runs before the editor is checked for
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
    }
}
