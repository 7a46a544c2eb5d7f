// Small replacement for Util of the GregorianLunarCalendar library: the lunar month and day names.
package cn.carbs.android.gregorianlunarcalendar.library.util;

public class Util
{
    private static final String[] MONTH_NAMES = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] DIGITS = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    // month 1..12
    public static String getLunarNameOfMonth(int month)
    {
        return MONTH_NAMES[month - 1];
    }

    // day 1..30: 初一..初十, 十一..十九, 二十, 廿一..廿九, 三十
    public static String getLunarNameOfDay(int day)
    {
        if (day == 20) return "二十";
        if (day == 30) return "三十";
        return DAY_TENS[(day - 1) / 10] + DIGITS[day % 10];
    }
}
