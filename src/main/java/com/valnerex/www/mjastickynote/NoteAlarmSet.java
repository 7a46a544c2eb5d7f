/*
 * Lets the user turn a note's alarm on or off and pick either a one-time date or weekly days, plus
 * a time of day, then hands the choice back to the caller as an activity result. onCreate binds
 * the views, builds the time, date and weekly picker dialogs, and only then reads the incoming
 * alarm_time and alarm_weekdays extras into them, so the pickers must exist before InitData runs.
 * Each picker's dismiss listener copies a confirmed value into its label. Save later reads the
 * values back from the pickers, not from the labels. The round_type field, set through showRound,
 * decides which of the two modes Save builds.
 */
package com.valnerex.www.mjastickynote;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.carbs.android.gregorianlunarcalendar.selDateDlg;

import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.baseFun.defineFun;
import com.valnerex.www.mjastickynote.baseFun.timeFun;
import com.valnerex.www.mjastickynote.tools.T;
import com.valnerex.www.mjastickynote.view.selTimeDlg;
import com.valnerex.www.mjastickynote.view.selWeeklyDlg;

import java.util.Calendar;

public class NoteAlarmSet extends AppCompatActivity implements View.OnClickListener {

    private TextView tv_roundtype=null;
    private LinearLayout layout_all=null;
    Switch switch_open_alarm=null;

    private LinearLayout layout_time=null;
    private TextView tv_time=null;

    private selTimeDlg mSelTimeDlg=null;

    private LinearLayout layout_date=null;
    private TextView tv_date=null;
    private selDateDlg mSelDateDlg=null;

    private LinearLayout layout_weekly=null;
    private selWeeklyDlg mSelWeekly=null;
    private TextView tv_weekly=null;
    /**
     * 0 means a single alarm on a chosen date and 1 means repeating on the selected weekdays; it
     * also gives the preselected row in the round-type chooser.
     */
    private int round_type=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_alarm_set);
        baseFun.setTitlebarColor(this,false);

        // InitView must come first, since the Init methods below write into the text views it
        // looks up.
        InitView();
        InitTime();
        InitDate();
        InitWeek();
        InitData();
    }

    private void InitData(){
        Intent intent = getIntent();
        long alarm_time=intent.getLongExtra("alarm_time",0);
        // A missing or non-positive alarm_time means no alarm, so the settings stay hidden and the
        // switch is not checked here.
        if(alarm_time<=0){
            round_type=0;
            layout_all.setVisibility(View.GONE);
        }else {
            layout_all.setVisibility(View.VISIBLE);
            switch_open_alarm.setChecked(true);

            Calendar CurrentTime = timeFun.getNow();
            String weekly=intent.getStringExtra("alarm_weekdays");
            // An empty weekday string marks a one-time alarm; any other value is a weekly alarm
            // whose days go to the weekly picker.
            if(weekly.equals("")){
                showRound(0);
                // A one-time alarm already in the past is not restored: the time falls back to
                // five minutes from now and the alarm shows as switched off. For example, an 08:00
                // alarm opened at 09:00 shows today's date, 09:05 and a cleared switch.
                if(alarm_time>CurrentTime.getTimeInMillis()){
                    CurrentTime.setTimeInMillis(alarm_time);
                }else {
                    CurrentTime.add(Calendar.MINUTE,5);
                    layout_all.setVisibility(View.GONE);
                    switch_open_alarm.setChecked(false);
                }
                // Type 0 is set before the calendar, and the same type test is used wherever the
                // date text is rebuilt.
                mSelDateDlg.setmCalType(0);
                mSelDateDlg.setmCalendar(CurrentTime);
                tv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType() == 1));
            }else {
                showRound(1);
                mSelWeekly.mWeeks=weekly;
                tv_weekly.setText(baseFun.weeksToName(mSelWeekly.mWeeks));
                CurrentTime.setTimeInMillis(alarm_time);
            }
            // The restored or fallback calendar overrides the default time that InitTime gave the
            // picker and its label.
            mSelTimeDlg.mTime = timeFun.Calendar2TimeString(CurrentTime);
            tv_time.setText(timeFun.Calendar2TimeString(CurrentTime));

        }

    }

    private void InitView(){
        findViewById(R.id.btn_back).setOnClickListener(this);

        layout_all=(LinearLayout)findViewById(R.id.layout_all);


        switch_open_alarm=(Switch)findViewById(R.id.switch_open_alarm);
        switch_open_alarm.setOnClickListener(this);

        tv_roundtype=(TextView)findViewById(R.id.tv_roundtype);
        findViewById(R.id.layout_roundtype).setOnClickListener(this);


        layout_time=(LinearLayout)findViewById(R.id.layout_time);
        layout_time.setOnClickListener(this);
        tv_time=(TextView)findViewById(R.id.tv_time);


        layout_date=(LinearLayout)findViewById(R.id.layout_date);
        layout_date.setOnClickListener(this);
        tv_date=(TextView)findViewById(R.id.tv_date);


        layout_weekly=(LinearLayout)findViewById(R.id.layout_weekly);
        layout_weekly.setOnClickListener(this);
        tv_weekly=(TextView)findViewById(R.id.tv_weekly);


        findViewById(R.id.layout_naozhong).setOnClickListener(this);
        findViewById(R.id.layout_donotring).setOnClickListener(this);

    }

    private void InitTime(){
        if(mSelTimeDlg==null){
            mSelTimeDlg=new selTimeDlg(this);
            mSelTimeDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Resetting the flag means a later dismissal updates the label only if the
                    // dialog sets the flag again.
                    if(mSelTimeDlg.mbIsOK){
                        mSelTimeDlg.mbIsOK=false;
                        tv_time.setText(mSelTimeDlg.mTime);
                    }
                }
            });
            mSelTimeDlg.setCancelable(true);
            mSelTimeDlg.setCanceledOnTouchOutside(true);
            // The default time is five minutes ahead with seconds forced to zero, so at 10:02 the
            // label reads 10:07 followed by :00.
            Calendar CurrentTime = timeFun.getNow();
            CurrentTime.add(Calendar.MINUTE,5);
            mSelTimeDlg.mTime=timeFun.Calendar2HHMMString(CurrentTime)+":00";
            tv_time.setText(mSelTimeDlg.mTime);
        }
    }

    private void InitDate(){
        if(mSelDateDlg==null) {
            mSelDateDlg=new selDateDlg(this);
            mSelDateDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(mSelDateDlg.isMbIsOk()){
                        tv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType() == 1));
                    }
                }
            });
            mSelDateDlg.setCancelable(true);
            mSelDateDlg.setCanceledOnTouchOutside(true);
        }
        // This runs even when the dialog already existed, so the label always matches the dialog's
        // current calendar.
        tv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType() == 1));
    }

    private void InitWeek(){
        if(mSelWeekly==null){
            mSelWeekly=new selWeeklyDlg(this);
            mSelWeekly.setCancelable(true);
            mSelWeekly.setCanceledOnTouchOutside(true);
            mSelWeekly.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(mSelWeekly.mbIsOK){
                        tv_weekly.setText(baseFun.weeksToName(mSelWeekly.mWeeks));
                    }
                }
            });
            // The first label shows whatever weekdays the new dialog starts with; InitData may
            // replace them.
            tv_weekly.setText(baseFun.weeksToName(mSelWeekly.mWeeks));
        }
    }


    /**
     * Both rows are hidden first, so exactly one row shows for types 0 and 1; any other type
     * leaves both hidden and the label unchanged.
     */
    private void showRound(int type){
        round_type=type;
        layout_date.setVisibility(View.GONE);
        layout_weekly.setVisibility(View.GONE);
        switch (type){
            case 0:
                tv_roundtype.setText("单次");
                layout_date.setVisibility(View.VISIBLE);
                break;
            case 1:
                tv_roundtype.setText("每周");
                layout_weekly.setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.btn_back:
                Save();
                break;
            case R.id.switch_open_alarm:
                // This changes visibility only; the pickers keep their values, so turning the
                // switch back on shows the earlier choices.
                if(switch_open_alarm.isChecked()){
                    layout_all.setVisibility(View.VISIBLE);
                }else {
                    layout_all.setVisibility(View.GONE);
                }
                break;
            case R.id.layout_roundtype:
                final String[] Rounds=new String[]{
                        "单次","每周"
                };
                AlertDialog.Builder builderr = new AlertDialog.Builder(this);
                // The chooser's item index matches round_type, so the current mode is preselected
                // and picking a row switches mode directly.
                builderr.setSingleChoiceItems(Rounds, round_type, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showRound(which);
                                dialog.dismiss();
                            }
                        }
                );
                builderr.show();
                break;
            case R.id.layout_time:
                // The label's current text seeds the time picker, so it opens at the time already
                // shown.
                mSelTimeDlg.showDlg(tv_time.getText().toString(),0);
                break;
            case R.id.layout_date:
                mSelDateDlg.showDlg();
                break;
            case R.id.layout_weekly:
                mSelWeekly.showDlg();
                break;
            case R.id.layout_donotring:
                startActivity(new Intent(this,notRingActivity.class));
                break;
            case R.id.layout_naozhong:
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_naozhong)));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted so that leaving always goes through Save; returning true consumes
        // the key even when Save refuses, which keeps the screen open.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            Save();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The result is written with code defineFun.act_set_alarm_rlt (888). Off is written as
     * alarm_time zero with empty weekdays, the same pair InitData reads as no alarm.
     */
    private boolean Save(){
        Intent intent = new Intent();

        if(switch_open_alarm.isChecked()){
            long alarm_time;
            if(round_type==0){
                // The date and the time are joined with a space into one string, which is then
                // parsed back into a Calendar.
                String s=mSelDateDlg.getmCalendar().getSimpleGregorianDateString()+" "+mSelTimeDlg.mTime;
                Calendar date=timeFun.String2Calendar(s);
                alarm_time=date.getTimeInMillis();

                // A one-time alarm may not be earlier than now; the toast explains why, and the
                // activity stays open so the user can fix it.
                if(alarm_time<timeFun.getNowTimeMillis()){
                    T.showText(getApplicationContext(),"不能早于当前时间");
                    return false;
                }
                intent.putExtra("alarm_time", alarm_time);
                intent.putExtra("alarm_weekdays","");
            }else {
                // A weekly alarm needs at least one selected day, otherwise nothing is returned
                // and the screen stays open.
                if(mSelWeekly.mWeeks.equals("")){
                    Toast.makeText(this,"至少选择一天",Toast.LENGTH_SHORT).show();
                    return false;
                }
                // The time is anchored on today's date as formatted by Calendar2String with false
                // and joined with the chosen time; the weekday string carries the repeat days.
                alarm_time=timeFun.String2Calendar(timeFun.Calendar2String(timeFun.getNow(),false)+" "+mSelTimeDlg.mTime).getTimeInMillis();
                intent.putExtra("alarm_time",alarm_time);
                intent.putExtra("alarm_weekdays", mSelWeekly.mWeeks);
            }
        }else {
            intent.putExtra("alarm_time",0);
            intent.putExtra("alarm_weekdays","");
        }
        // finish follows setResult, so the caller receives this result when the activity closes.
        setResult(defineFun.act_set_alarm_rlt, intent);
        finish();
        return true;
    }


}
