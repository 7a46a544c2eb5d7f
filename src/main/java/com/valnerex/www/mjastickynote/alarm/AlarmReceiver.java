/*
 * Turns the alarm broadcast into the ShowAlarm screen and passes on the note id, which is 0 when
 * the extra is absent; broadcasts with any other action are ignored.
 */
package com.valnerex.www.mjastickynote.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnerex.www.mjastickynote.baseFun.defineFun;

/**
 * Receives the note alarms set by AlarmFun and shows the note in ShowAlarm.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (defineFun.act_set_alarm.equals(intent.getAction())) {
            Intent it = new Intent(context, ShowAlarm.class);
            it.putExtra(defineFun.alarm_key_note_id, intent.getIntExtra(defineFun.alarm_key_note_id, 0));
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }
    }
}
