/*
 * Static date and time helpers: every Calendar comes from getNow, so results use the device's
 * default time zone and a Monday week start. The helpers convert between epoch values, Calendar,
 * Date, ChineseCalendar and fixed-pattern strings; the GMT8 pair ignores the device zone and uses
 * +08:00. The parse helpers return null instead of throwing. AddSeconds and Second2YMD split a
 * second count into days, hours, minutes and seconds the same way.
 */
package com.valnerex.www.mjastickynote.baseFun;

import android.os.SystemClock;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class timeFun {


    //获取当前格林(世界)时间
    static public long getNowUTC() {
        //去掉毫秒
        long now = getNowTimeMillis();
        // Integer division drops the milliseconds, e.g. 12,999 ms gives 12 s.
        return now / 1000;
    }

    //当前毫秒
    static public long  getNowTimeMillis(){
        return  getNow().getTimeInMillis();
    }
    static public Calendar getNow(){
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY); //设置每周的第一天为星期一,默认的话是星期日
        return calendar;
    }
    //获取当前农历
    static public ChineseCalendar getNowCN(){
        Calendar calendar = getNow();
        return  new ChineseCalendar(calendar);
    }

    static public Calendar timestampToCalendar(long timestamp) {
        Calendar calendar = getNow();
        // Expects milliseconds since the epoch, so a getNowUTC value must be multiplied by 1000
        // first.
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    //获取一个月的天数(如2015-07,天数为31天)
    static public int GetDaysOfMonth(int year, int month){
        Calendar calendar = getNow();
        // Month is zero-based (1 is February), and the day is set to 1 so today's day of month
        // cannot push the calendar into the next month before the maximum is read.
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DATE);
    }

    //把字符串换成calendar
    static public Calendar String2Calendar(String strDate) {
        // The string must match yyyy-MM-dd HH:mm:ss in the default zone, as StrToDate parses it.
        Date theDate = StrToDate(strDate);
        Calendar calendar = getNow();
        calendar.setTime(theDate);
        return calendar;
    }

    //HH:MM
    static public String Calendar2HHMMString(Calendar inCal) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        return timeFormat.format(inCal.getTime());
    }

    //HH:MM:SS
    static public String Calendar2TimeString(Calendar inCal) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        return timeFormat.format(inCal.getTime());
    }

    static public String Calendar2String(Calendar inCal, boolean haveTime) {
        String str_format = "yyyy-MM-dd";
        if (haveTime) {
            str_format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat(str_format);
        return timeFormat.format(inCal.getTime());

    }

    static public String Calendar2String(ChineseCalendar inCal, boolean haveTime) {
        if (haveTime) {
            // Reads fields through the Calendar constants and adds one to MONTH for a zero-based
            // month; %02d pads to at least two digits, so 7 shows as 07.
            return String.format("%02d-%02d-%02d %02d:%02d:%02d",
                    inCal.get(Calendar.YEAR), inCal.get(Calendar.MONTH) + 1, inCal.get(Calendar.DAY_OF_MONTH),
                    inCal.get(Calendar.HOUR_OF_DAY), inCal.get(Calendar.MINUTE), inCal.get(Calendar.SECOND)
            );
        }
        return String.format("%02d-%02d-%02d",
                inCal.get(Calendar.YEAR), inCal.get(Calendar.MONTH) + 1, inCal.get(Calendar.DAY_OF_MONTH)
        );
    }

    // 字符串类型时间转换成Date类型
    static public Date StrToDate(String dateStr) {
        try {
            // Only this exact pattern parses; a null or unmatched string is caught and returns
            // null.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.parse(dateStr);
        } catch (Exception e) {
            return null;
        }
    }


    //按GMT+8解析
    static public Date ConverToDateGMT8(String dateStr) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Fixed +08:00 offset whatever the device zone: a string ending 08:00:00 yields the
            // instant of 00:00:00 UTC on that day.
            df.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            return df.parse(dateStr);
        } catch (Exception e) {
            return null;
        }
    }

    static public String ConverDateToStringGMT8(Date theDate) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            // Uses the same fixed offset, so it reverses ConverToDateGMT8; a null date throws
            // inside format, which is caught and returns null.
            return df.format(theDate);
        } catch (Exception e) {
            return null;
        }
    }

    public static long getBootTime() {
        // Wall-clock now minus time since boot (deep sleep included), with ns converted to ms:
        // 10,000,000 ms minus 3,000,000,000,000 ns (3,000,000 ms) gives 7,000,000; the result
        // shifts if the user changes the clock.
        return System.currentTimeMillis() - SystemClock.elapsedRealtimeNanos() / 1000000;
    }

    //设定时间点
    static public Calendar getCalendar(int _year, int _monthOfYear, int _dayOfMonth, int _hourOfDay, int _minute, int _second) {
        Calendar calendar = getNow();
        // Month is zero-based, and set() leaves the current millisecond field as it was.
        calendar.set(_year, _monthOfYear, _dayOfMonth, _hourOfDay, _minute, _second);
        return calendar;
    }


    //添加N秒
    static public Calendar AddSeconds(Calendar curCal, long time) {
        long oneDay = 24 * 60 * 60; // 1 day
        long oneHour = 60 * 60; //1 hour
        long oneMinute = 60; //1  minute

        // Splits the count into day, hour, minute and second parts that are added one by one, e.g.
        // 90061 gives 1, 1, 1, 1; % keeps the sign, so -90 adds -1 minute and -30 seconds.
        long rlt = time / oneDay;
        long rlt_Hour = time % oneDay;
        rlt_Hour /= oneHour;

        long rlt_Minute = time % oneHour;
        rlt_Minute /= oneMinute;

        long rlt_Second = time % oneMinute;

        // The calendar passed in is itself changed, then returned.
        curCal.add(Calendar.DAY_OF_YEAR, (int)rlt);
        curCal.add(Calendar.HOUR_OF_DAY, (int)rlt_Hour);
        curCal.add(Calendar.MINUTE, (int)rlt_Minute);
        curCal.add(Calendar.SECOND, (int)rlt_Second);
        return curCal;
    }

    //秒数（Second）转成天时分秒
    static public String Second2YMD(long in_second, boolean haveSecond){
        long oneDay = 24 * 60 * 60; // 1 day
        long oneHour = 60 * 60; //1 hour
        long oneMinute = 60; //1  minute

        long rlt = in_second / oneDay;
        long rlt_Hour = in_second % oneDay;
        rlt_Hour /= oneHour;

        long rlt_Minute = in_second % oneHour;
        rlt_Minute /= oneMinute;

        long rlt_Second = in_second % oneMinute;

        StringBuilder sb = new StringBuilder();
        // Lists every non-zero unit, e.g. 3725 gives 1时2分5秒.
        if(haveSecond){
            if(rlt > 0){
                sb.append(rlt);
                sb.append("天");
            }
            if(rlt_Hour > 0)
            {
                sb.append(rlt_Hour);
                sb.append("时");

            }
            if(rlt_Minute > 0)
            {
                sb.append(rlt_Minute);
                sb.append("分");

            }
            if(rlt_Second > 0)
            {
                sb.append(rlt_Second);
                sb.append("秒");

            }
        }
        else{
            // Shows only the largest non-zero unit, truncated, so 3725 gives 1时; zero or negative
            // input yields an empty string.
            if(rlt > 0){
                sb.append(rlt);
                sb.append("天");
            }
            else if(rlt_Hour > 0)
            {
                sb.append(rlt_Hour);
                sb.append("时");
            }
            else if(rlt_Minute > 0)
            {
                sb.append(rlt_Minute);
                sb.append("分");
            }
            else if(rlt_Second > 0)
            {
                sb.append(rlt_Second);
                sb.append("秒");
            }
        }
        return sb.toString();
    }
}
