// Small replacement for GregorianLunarCalendarView of the GregorianLunarCalendar library: year,
// month and day pickers showing a Gregorian or a lunar date (the check box switches the mode and
// keeps the day), and a "today" button shown while another day is selected.
package cn.carbs.android.gregorianlunarcalendar.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;
import cn.carbs.android.gregorianlunarcalendar.library.util.Util;
import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.valnerex.www.mjastickynote.R;

import java.util.Calendar;

/**
 * In this stub the lunar mode offers only the twelve ordinary months, both in the month labels and
 * in the range 1..12. The date conversion behind it also takes no leap month. So a leap month can
 * never be shown or picked, unlike the library's view, which lists the extra leap month in a lunar
 * leap year.
 */
public class GregorianLunarCalendarView extends LinearLayout
{
    private static final int YEAR_START = 1901;
    private static final int YEAR_STOP = 2100;

    public interface OnDateChangedListener
    {
        void onDateChanged(CalendarData calendarData);
    }

    public static class CalendarData
    {
        private ChineseCalendar mCalendar;

        public CalendarData(ChineseCalendar calendar)
        {
            mCalendar = calendar;
        }

        public ChineseCalendar getCalendar()
        {
            return mCalendar;
        }
    }

    private NumberPickerView mYearPickerView;
    private NumberPickerView mMonthPickerView;
    private NumberPickerView mDayPickerView;
    private CheckBox mcb_lunner;
    private ImageButton mImgBtn_today;

    private String[] mDisplayMonthsGregorian;
    private String[] mDisplayDaysGregorian;
    private String[] mDisplayMonthsLunar;
    private String[] mDisplayDaysLunar;

    // mode the pickers show now
    private boolean mIsGregorian = true;

    private OnDateChangedListener mOnDateChangedListener = null;

    public GregorianLunarCalendarView(Context context)
    {
        super(context);
        initInternal(context);
    }

    public GregorianLunarCalendarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initInternal(context);
    }

    public GregorianLunarCalendarView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initInternal(context);
    }

    private void initInternal(Context context)
    {
        View rootView = inflate(context, R.layout.view_gregorian_lunar_calendar, this);

        mDisplayMonthsGregorian = new String[12];
        mDisplayMonthsLunar = new String[12];
        for (int i = 0; i < 12; i++)
        {
            mDisplayMonthsGregorian[i] = String.format("%02d", i + 1);
            mDisplayMonthsLunar[i] = Util.getLunarNameOfMonth(i + 1);
        }
        mDisplayDaysGregorian = new String[31];
        mDisplayDaysLunar = new String[30];
        for (int i = 0; i < 31; i++)
        {
            mDisplayDaysGregorian[i] = String.format("%02d", i + 1);
            if (i < 30) mDisplayDaysLunar[i] = Util.getLunarNameOfDay(i + 1);
        }

        mYearPickerView = (NumberPickerView) rootView.findViewById(R.id.picker_year);
        mMonthPickerView = (NumberPickerView) rootView.findViewById(R.id.picker_month);
        mDayPickerView = (NumberPickerView) rootView.findViewById(R.id.picker_day);
        mYearPickerView.setMinValue(YEAR_START);
        mYearPickerView.setMaxValue(YEAR_STOP);
        mMonthPickerView.setMinValue(1);
        mMonthPickerView.setMaxValue(12);
        mDayPickerView.setMinValue(1);

        NumberPickerView.OnValueChangeListener listener = new NumberPickerView.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal)
            {
                // a new year or month may have fewer days
                if (picker != mDayPickerView)
                {
                    setDays(mDayPickerView.getValue());
                }
                if (mOnDateChangedListener != null)
                {
                    mOnDateChangedListener.onDateChanged(new CalendarData(getDate()));
                }
            }
        };
        mYearPickerView.setOnValueChangedListener(listener);
        mMonthPickerView.setOnValueChangedListener(listener);
        mDayPickerView.setOnValueChangedListener(listener);

        mcb_lunner = (CheckBox) rootView.findViewById(R.id.cb_lunner);
        // The box is already toggled when the click arrives; the pickers still hold the old mode.
        mcb_lunner.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                init(getDate(), !mcb_lunner.isChecked());
            }
        });

        mImgBtn_today = (ImageButton) rootView.findViewById(R.id.ImgBtn_today);
        mImgBtn_today.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                init(Calendar.getInstance(), mIsGregorian);
            }
        });
    }

    public void init(Calendar calendar, boolean isGregorian)
    {
        init(new ChineseCalendar(calendar), isGregorian);
    }

    public void init(ChineseCalendar calendar, boolean isGregorian)
    {
        mIsGregorian = isGregorian;
        mcb_lunner.setChecked(!isGregorian);
        if (isGregorian)
        {
            mYearPickerView.setValue(calendar.get(Calendar.YEAR));
            mMonthPickerView.setDisplayedValues(mDisplayMonthsGregorian);
            mMonthPickerView.setValue(calendar.get(Calendar.MONTH) + 1);
            setDays(calendar.get(Calendar.DAY_OF_MONTH));
        } else
        {
            mYearPickerView.setValue(calendar.get(ChineseCalendar.CHINESE_YEAR));
            mMonthPickerView.setDisplayedValues(mDisplayMonthsLunar);
            mMonthPickerView.setValue(calendar.get(ChineseCalendar.CHINESE_MONTH));
            setDays(calendar.get(ChineseCalendar.CHINESE_DATE));
        }
        checkSelectIsToday(calendar);
    }

    // Day picker range for the selected year and month: the month's length, lunar 29 or 30.
    private void setDays(int day)
    {
        int year = mYearPickerView.getValue();
        int month = mMonthPickerView.getValue();
        int days;
        if (mIsGregorian)
        {
            days = new ChineseCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        } else
        {
            // day 30 of a 29-day lunar month rolls over into the next month
            days = new ChineseCalendar(true, year, month, 30).get(ChineseCalendar.CHINESE_DATE) == 30 ? 30 : 29;
        }
        // no labels while the range changes, so the label array never falls short of the range
        mDayPickerView.setDisplayedValues(null);
        mDayPickerView.setMaxValue(days);
        mDayPickerView.setDisplayedValues(mIsGregorian ? mDisplayDaysGregorian : mDisplayDaysLunar);
        mDayPickerView.setValue(Math.min(day, days));
    }

    public ChineseCalendar getDate()
    {
        if (mIsGregorian)
        {
            return new ChineseCalendar(mYearPickerView.getValue(), mMonthPickerView.getValue() - 1, mDayPickerView.getValue());
        }
        return new ChineseCalendar(true, mYearPickerView.getValue(), mMonthPickerView.getValue(), mDayPickerView.getValue());
    }

    public boolean getIsChinese()
    {
        return mcb_lunner.isChecked();
    }

    public void setCanChangeMode(boolean canChangeMode)
    {
        mcb_lunner.setVisibility(canChangeMode ? VISIBLE : GONE);
    }

    // Shows the "today" button unless the given day is today; true when it is today.
    public boolean checkSelectIsToday(Calendar calendar)
    {
        Calendar today = Calendar.getInstance();
        boolean isToday = today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH);
        mImgBtn_today.setVisibility(isToday ? GONE : VISIBLE);
        return isToday;
    }

    public void setOnDateChangedListener(OnDateChangedListener listener)
    {
        mOnDateChangedListener = listener;
    }
}
