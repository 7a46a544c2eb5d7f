/*
 * Tests the first-start licence screen that follows startMain(false). Agreeing stores
 * "is_agree_lisence" in the "sp_mja_note" preferences, finishes the licence screen and starts the
 * login activity. Refusing and then cancelling the dialog finishes the main activity, removes
 * every scheduled alarm and leaves the flag unset.
 */
package com.valnerex.www.mjastickynote;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start and licence consent. */
public class LicenceTest extends AppTestBase {
    @Test
    public void agreeStoresConsentAndGoesOnToLogin() {
        MainActivity main = startMain(false);
        LisenceActivity lisence = next(main);
        lisence.findViewById(R.id.btnAgree).performClick();
        assertTrue(app.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE).getBoolean("is_agree_lisence", false));
        assertTrue(lisence.isFinishing());
        assertEquals(login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refuseOffersExitWhichStopsAllAlarms() {
        MainActivity main = startMain(false);
        // A note with an alarm one hour ahead (3600000 ms), switched on through
        // OpenAllAlarm(true), gives exactly one scheduled alarm, so the later count of zero proves
        // the exit removed it.
        setNotes("AlarmTime", "" + (System.currentTimeMillis() + 3600000));
        MainActivity.m_dbAcc.OpenAllAlarm(true);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        LisenceActivity lisence = next(main);
        lisence.findViewById(R.id.btnRefuse).performClick();
        // The dialog is cancelled, not confirmed, and the checks below show that this path still
        // ends the main activity.
        cancel(sweetDialog());
        assertTrue(main.isFinishing());
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertFalse(app.getSharedPreferences("sp_mja_note", Context.MODE_PRIVATE).getBoolean("is_agree_lisence", false));
    }
}
