/*
 * Full-screen reminder shown over the lock screen for the note whose id comes in the note_id
 * extra. onCreate reads the note from tb_Notes and finishes at once if no row is found. Otherwise
 * it shows the text, rings the default alarm sound, wakes the screen, wires the buttons and
 * schedules the next occurrence through AlarmFun.setReminder. The ringtone is stopped by a tap on
 * the text, by both buttons, and by onPause and onStop.
 */
package com.valnerex.www.mjastickynote.alarm;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valnerex.www.mjastickynote.MainActivity;
import com.valnerex.www.mjastickynote.R;
import com.valnerex.www.mjastickynote.db.DBTool;

public class ShowAlarm extends Activity {

    PowerManager.WakeLock mWakelock;
    /**
     * Set only when the note row is found.
     */
    Ringtone  mR;

    private Button mbtn_showwarm_ok = null;
    private Button btn_showwarm_cancel = null;
    /**
     * Handed to MainActivity by the OK button.
     */
    private String myGuid = "";
    private DBTool dbTool = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (dbTool == null)
            dbTool = new DBTool(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD     //解除锁屏
        |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);    //在锁屏界面上显示

        setContentView(R.layout.show_alarm);

        mbtn_showwarm_ok = (Button) findViewById(R.id.btn_showwarm_ok);
        btn_showwarm_cancel = (Button) findViewById(R.id.btn_showwarm_cancel);
        TextView mshow_warm_text = (TextView) findViewById(R.id.show_warm_text);
        Intent intent = getIntent();
        // A missing extra reads as 0.
        int l_noteId = intent.getIntExtra("note_id",0);
        String l_sql = "select ID, content, MY_GUID, AlarmTime, AlarmWeekDays from tb_Notes where ID=" + l_noteId;
        Cursor l_cursor = dbTool.queryData2Cursor(l_sql,null);
        if (l_cursor != null&&l_cursor.getCount()>0){
            myGuid = l_cursor.getString(l_cursor.getColumnIndex("MY_GUID"));
            mshow_warm_text.setText(l_cursor.getString(l_cursor.getColumnIndex("content")));
            long mAlarmTime = l_cursor.getLong(l_cursor.getColumnIndex("AlarmTime"));
            String mAlarmWeeks = l_cursor.getString(l_cursor.getColumnIndex("AlarmWeekDays"));
            // Every needed column is copied out before the cursor closes.
            l_cursor.close();

            //创建声音播放器，并开始播放
            mshow_warm_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mR.stop();
                }
            });
            mR = RingtoneManager.getRingtone(ShowAlarm.this , RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            mR.play();

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
            mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"mjaNote:SimpleTimer");
            mWakelock.acquire();


            btn_showwarm_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mR.stop();
                    finish();
                }
            });
            mbtn_showwarm_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mR.stop();

                    Intent intent = new Intent(ShowAlarm.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // CLEAR_TOP with SINGLE_TOP hands read_note to an existing MainActivity
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction("read_note");
                    intent.putExtra("note_my_guid",myGuid);
                    startActivity(intent);
                    finish();
                }
            });

            // Weekday notes get their next slot, e.g. weeks "2,4" firing on Monday after 08:00
            // yields Wednesday 08:00; a one-time note's time is no longer ahead, so nothing is
            // scheduled.
            AlarmFun.setReminder(true,ShowAlarm.this,l_noteId,mAlarmTime,mAlarmWeeks);
            // Released before onCreate returns, so the lock is not held while the sound plays.
            mWakelock.release();
        }else {
            // Missing note: leave without sound.
            if (l_cursor != null) l_cursor.close();
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both branches return true, so every key press, Back included, is consumed here.
        if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
            return true;
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mR.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also stops the sound whenever this screen leaves the foreground.
        mR.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
