// Small replacement for ChineseCalendar of the GregorianLunarCalendar library: a Gregorian
// calendar that also answers the lunar year, month and day (fields 801, 802, 803). The lunar
// arithmetic is handed on to android.icu.util.ChineseCalendar.
package cn.carbs.android.gregorianlunarcalendar.library.data;

import android.icu.util.TimeZone;

import cn.carbs.android.gregorianlunarcalendar.library.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChineseCalendar extends GregorianCalendar
{
    public static final int CHINESE_YEAR = 801;
    public static final int CHINESE_MONTH = 802;
    public static final int CHINESE_DATE = 803;

    // ICU counts Chinese years from 2637 BC; year + 2637 is the ICU extended year.
    private static final int ICU_YEAR_OFFSET = 2637;

    // month is zero-based, as in Calendar
    public ChineseCalendar(int year, int month, int day)
    {
        super(year, month, day);
    }

    // Lunar date (month 1..12, never a leap month) to the Gregorian date.
    public ChineseCalendar(boolean isChinese, int lunarYear, int lunarMonth, int lunarDay)
    {
        android.icu.util.ChineseCalendar lunar = new android.icu.util.ChineseCalendar(TimeZone.GMT_ZONE);
        lunar.clear();
        lunar.set(android.icu.util.ChineseCalendar.EXTENDED_YEAR, lunarYear + ICU_YEAR_OFFSET);
        lunar.set(android.icu.util.ChineseCalendar.MONTH, lunarMonth - 1);
        lunar.set(android.icu.util.ChineseCalendar.DAY_OF_MONTH, lunarDay);
        GregorianCalendar gmt = new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
        gmt.setTimeInMillis(lunar.getTimeInMillis());
        clear();
        set(gmt.get(YEAR), gmt.get(MONTH), gmt.get(DAY_OF_MONTH));
    }

    public ChineseCalendar(Calendar calendar)
    {
        setTimeZone(calendar.getTimeZone());
        setTimeInMillis(calendar.getTimeInMillis());
    }

    @Override
    public int get(int field)
    {
        if (field == CHINESE_YEAR || field == CHINESE_MONTH || field == CHINESE_DATE)
        {
            android.icu.util.ChineseCalendar lunar = toLunar();
            if (field == CHINESE_YEAR)
            {
                return lunar.get(android.icu.util.ChineseCalendar.EXTENDED_YEAR) - ICU_YEAR_OFFSET;
            }
            if (field == CHINESE_MONTH)
            {
                return lunar.get(android.icu.util.ChineseCalendar.MONTH) + 1;
            }
            return lunar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH);
        }
        return super.get(field);
    }

    // The same day in ICU's Chinese calendar (both sides in GMT, so only the date counts).
    private android.icu.util.ChineseCalendar toLunar()
    {
        GregorianCalendar gmt = new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
        gmt.clear();
        gmt.set(super.get(YEAR), super.get(MONTH), super.get(DAY_OF_MONTH));
        android.icu.util.ChineseCalendar lunar = new android.icu.util.ChineseCalendar(TimeZone.GMT_ZONE);
        lunar.setTimeInMillis(gmt.getTimeInMillis());
        return lunar;
    }

    // Gregorian "2024年3月15日"; lunar "2024年二月初六", a leap month as "闰二月".
    public String getDateString(boolean isChinese)
    {
        if (isChinese)
        {
            boolean leap = toLunar().get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1;
            return get(CHINESE_YEAR) + "年" + (leap ? "闰" : "")
                    + Util.getLunarNameOfMonth(get(CHINESE_MONTH)) + Util.getLunarNameOfDay(get(CHINESE_DATE));
        }
        return get(YEAR) + "年" + (get(MONTH) + 1) + "月" + get(DAY_OF_MONTH) + "日";
    }

    // "yyyy-MM-dd"
    public String getSimpleGregorianDateString()
    {
        return String.format("%04d-%02d-%02d", get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH));
    }
}
