/*
 * Schedules and cancels per-note reminder broadcasts through AlarmManager. getNextTime turns an
 * alarm timestamp plus optional comma-separated weekdays into the next firing moment, asking
 * CheckIsHMSPassed whether today's slot has gone. setReminder schedules that moment or cancels the
 * note's broadcast, and resetReminder calls it only when two alarm settings differ.
 */
package com.valnerex.www.mjastickynote.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.baseFun.timeFun;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AlarmFun {
    /**
     * Filled lazily by setReminder and reused by later calls.
     */
    public static AlarmManager manager;

    //根据当前时间，提醒时间戳，提醒的星期，智能获取提醒时间戳
    public static long getNextTime(Context _ctx,long _atTime,String _atWeeksString)
    {

        // No weekdays means a one-time alarm, so the timestamp is returned unchanged.
        if(_atWeeksString == null|| _atWeeksString.equals(""))
        {
            return _atTime;
        }
        //获取需提醒的星期（1-7）
        List<String> l_atWeeks = baseFun.decodeCString(_atWeeksString,',');
        // A string that decodes to no entries falls back the same way.
        if (l_atWeeks.size() == 0)
        {
            return _atTime;
        }
        long l_atTime = _atTime;

        // CheckIsHMSPassed sets timer_temp to _atTime, so it keeps the alarm's time of day for the
        // date-only set further down.
        Calendar timer_temp = timeFun.getNow();
        Calendar l_now = timeFun.getNow();
        //时分秒有否过点，已过点是true
        boolean l_isAfterNow = CheckIsHMSPassed(l_atTime,timer_temp,l_now);
        int l_weekday = l_now.get(Calendar.DAY_OF_WEEK);
        int l_calDay = l_weekday;//周日为1，1---7
        int calDateMinusClcday = 0;

        // The string sort matches numeric order only while every entry is a single digit.
        Collections.sort(l_atWeeks);
        //初始值为设置的星期的第一个
        int l_getclcDate = Integer.parseInt( l_atWeeks.get(0));//获取设置的星期中的有效日期，现在在3中找一个比3大的数，3是有的，就是3
        // Takes the first listed day after today if today's slot has passed, else today or later;
        // if none qualifies, the smallest day stays, meaning next week. E.g. on Wednesday (4) with
        // weeks "2,6", an 08:00 alarm checked at 09:00 picks 6, Friday.
        for (int i = 0; i < l_atWeeks.size(); i++) {
            int l_cd_temp =  Integer.parseInt(l_atWeeks.get(i));
            if (l_isAfterNow?l_cd_temp > l_calDay:l_cd_temp >= l_calDay){
                l_getclcDate = l_cd_temp;
                break;
            }
        }
        // For a lone weekday equal to today that has already passed, today+7 makes the gap a full
        // week.
        if (l_getclcDate == l_calDay&&l_atWeeks.size()==1){
            l_getclcDate = l_isAfterNow?l_calDay + 7:l_calDay;
        }
        // E.g. Friday (6) with weeks "2" gives 7 - 6 + 2 = 3 days, Monday.
        if(l_getclcDate >= l_calDay)  //若想要的提醒日在当前日之后
            calDateMinusClcday = l_getclcDate - l_calDay;
        else  //若想要的提醒日在当前日之前，说明在下周
            calDateMinusClcday = 7 - l_calDay + l_getclcDate;
        // Only the date changes here, and add rolls over the ends of months and years.
        timer_temp.set(l_now.get(Calendar.YEAR),l_now.get(Calendar.MONTH),l_now.get(Calendar.DAY_OF_MONTH));
        timer_temp.add(Calendar.DAY_OF_MONTH,calDateMinusClcday);
        l_atTime = timer_temp.getTimeInMillis();
        return l_atTime;
    }

    //判断时分秒有否过点，已过点是true
    public static boolean CheckIsHMSPassed(long _ct,Calendar _c,Calendar l_now)
    {
        // _c is left holding _ct, which getNextTime relies on.
        _c.setTimeInMillis(_ct);
        Calendar l_c = timeFun.getNow();
        // Today's date at the alarm's hour, minute and second.
        l_c.set(l_now.get(Calendar.YEAR),l_now.get(Calendar.MONTH),l_now.get(Calendar.DAY_OF_MONTH),_c.get(Calendar.HOUR_OF_DAY),_c.get(Calendar.MINUTE),_c.get(Calendar.SECOND));
        // Equal counts as not passed: for an 08:00 alarm, 07:59 gives false and 08:01 gives true.
        if (l_c.compareTo(l_now) >= 0)
        {
            _c.setTimeInMillis(_c.getTimeInMillis());
            return false;
        }
        return true;
    }

    /**
     * A time of 0 means no alarm. Both callers (DbAccess.ModifyAlarm, Sync) pass the new time and
     * weekdays first: the _old* values are the ones to schedule, the _new* ones those they replace.
     * _oldAlarmWeeks must be non-null when both times are equal and non-zero.
     */
    public static void resetReminder(Context ctx,int _noteId,long _oldAlarmTime,long _newAlarmTime,String _oldAlarmWeeks,String _newAlarmWeeks)
    {
        //没有设置时，存为0
        if (_oldAlarmTime == 0){
            // Cancel branch; the zero time passed in is unused there.
            if (_newAlarmTime != 0){
                setReminder(false,ctx,_noteId,_oldAlarmTime,_oldAlarmWeeks);
            }
        }else{
            if (_newAlarmTime == 0){
                setReminder(true,ctx,_noteId,_oldAlarmTime,_oldAlarmWeeks);
            }else{
                // Schedules when the time or the weekdays differ; identical settings make no call.
                if (_oldAlarmTime != _newAlarmTime){
                    setReminder(true,ctx,_noteId,_oldAlarmTime,_oldAlarmWeeks);
                }else if (!_oldAlarmWeeks.equals(_newAlarmWeeks)){
                    setReminder(true,ctx,_noteId,_oldAlarmTime,_oldAlarmWeeks);
                }
            }
        }
    }


    public static void setReminder(boolean _isSet,Context ctx,int _noteId, long _reminderTime,String _reminderWeeks) {
        if (_isSet) {
            // A one-time alarm whose time has gone yields a past l_time, so nothing is scheduled.
            long l_time = getNextTime(ctx,_reminderTime,_reminderWeeks);
            if (l_time > System.currentTimeMillis()) {
                if (manager==null) manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(ctx, AlarmReceiver.class);
                intent.setAction("mja_note_alarm");
                intent.putExtra("note_id", _noteId);
                intent.putExtra("alarm_time", l_time);
                // The request code is the note id, so each note has one pending broadcast, and
                // rescheduling replaces its alarm and extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, _noteId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    manager.setExact(AlarmManager.RTC_WAKEUP, l_time, pendingIntent);
                } else {
                    manager.set(AlarmManager.RTC_WAKEUP, l_time, pendingIntent);
                }
            }
        } else {
            if (manager==null) manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ctx, AlarmReceiver.class);
            intent.setAction("mja_note_alarm");
            intent.putExtra("note_id",_noteId);
            // Matches the scheduled broadcast because PendingIntent matching ignores extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, _noteId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            manager.cancel(pendingIntent);
        }
    }
}
