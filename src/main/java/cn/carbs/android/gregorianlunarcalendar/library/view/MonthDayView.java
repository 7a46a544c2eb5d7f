/*
 * A two-wheel month and day picker that shows either Gregorian numbers or lunar names, with a
 * checkbox to switch between them and a "today" button. init sets the colours, the mode, the
 * picker ranges and labels, the checkbox state and whether the today button shows. Switching modes
 * goes toLunarMode/toGregorianMode → setGregorian → setConfigs → setDisplayValuesForAll, which
 * builds the label arrays and then resets each picker through setValuesForPickerView. The mode
 * lives in two places: the checkbox, read by getIsChinese, and mIsGregorian, used only to skip
 * redundant switches. initInternal must run before any other method, because the pickers, checkbox
 * and button are looked up there.
 */
package cn.carbs.android.gregorianlunarcalendar.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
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

public class MonthDayView extends LinearLayout
{
    private static final int YEAR_START = 1901;
    private static final int YEAR_STOP = 2100;
    /**
     * Works out to 2100 - 1901 + 1 = 200 years.
     */
    private static final int YEAR_SPAN = YEAR_STOP - YEAR_START + 1;

    private static final int MONTH_START = 1;

    private static final int MONTH_START_GREGORIAN = 1;
    private static final int MONTH_STOP_GREGORIAN = 12;
    private static final int MONTH_SPAN_GREGORIAN = MONTH_STOP_GREGORIAN - MONTH_START_GREGORIAN + 1;

    private static final int MONTH_START_LUNAR_NORMAL = 1;
    private static final int MONTH_STOP_LUNAR_NORMAL = 12;
    private static final int MONTH_SPAN_LUNAR_NORMAL = MONTH_STOP_LUNAR_NORMAL - MONTH_START_LUNAR_NORMAL + 1;

    private static final int MONTH_START_LUNAR_LEAP = 1;
    private static final int MONTH_STOP_LUNAR_LEAP = 13;
    /**
     * Gives 13 slots, one more than the 12 of MONTH_SPAN_LUNAR_NORMAL.
     */
    private static final int MONTH_SPAN_LUNAR_LEAP = MONTH_STOP_LUNAR_LEAP - MONTH_START_LUNAR_LEAP + 1;

    private static final int MONTH_START_LUNAR = MONTH_START_LUNAR_NORMAL;

    private static final int DAY_START = 1;

    private static final int DAY_START_GREGORIAN = 1;
    private static final int DAY_STOP_GREGORIAN = 31;
    /**
     * Gives 31 Gregorian day slots; the lunar span below gives 30.
     */
    private static final int DAY_SPAN_GREGORIAN = DAY_STOP_GREGORIAN - DAY_START_GREGORIAN + 1;

    private static final int DAY_START_LUNAR = 1;
    private static final int DAY_STOP_LUNAR = 30;
    private static final int DAY_SPAN_LUNAR = DAY_STOP_LUNAR - DAY_START_LUNAR + 1;

    private static final int DAY_STOP = DAY_STOP_LUNAR;

    /**
     * ARGB colours used as defaults; initAttr overrides them when the matching attributes are set.
     */
    private static final int DEFAULT_GREGORIAN_COLOR = 0xff3388ff;
    private static final int DEFAULT_LUNAR_COLOR = 0xffee5544;
    private static final int DEFAULT_NORMAL_TEXT_COLOR = 0xff555555;

    private NumberPickerView mMonthPickerView;
    private NumberPickerView mDayPickerView;

    private String[] mDisplayMonthsGregorian;
    private String[] mDisplayDaysGregorian;
    private String[] mDisplayMonthsLunar;
    private String[] mDisplayDaysLunar;

    /**
     * Checked means lunar mode; getIsChinese reads this state directly.
     */
    CheckBox mcb_lunner = null;
    private int mThemeColorG = DEFAULT_GREGORIAN_COLOR;
    private int mThemeColorL = DEFAULT_LUNAR_COLOR;
    private int mNormalTextColor = DEFAULT_NORMAL_TEXT_COLOR;

    // 默认是阳历
    private boolean mIsGregorian = true;

    /**
     * Taken from the glcv_ScrollAnimation attribute; when false, setValuesForPickerView jumps to
     * values instead of scrolling.
     */
    private boolean mScrollAnim = true;

    /**
     * Shown only while the selected month/day differs from today in the current mode.
     */
    private ImageButton mImgBtn_today;

    /**
     * With no attributes, initAttr is skipped and every colour and flag keeps its field default.
     */
    public MonthDayView(Context context)
    {
        super(context);

        initInternal(context);
    }

    public MonthDayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Attributes are read first so the theme fields already hold their final values when init
        // later applies them.
        initAttr(context, attrs);
        initInternal(context);
    }

    public MonthDayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttr(context, attrs);
        initInternal(context);
    }

    private void initAttr(Context context, AttributeSet attrs)
    {
        // 解析自定义属性
        if (attrs == null)
        {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GregorianLunarCalendarView);
        // getIndexCount covers only the attributes actually present, so an attribute left out
        // keeps its field default.
        int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++)
        {
            int attr = a.getIndex(i);

            if (attr == R.styleable.GregorianLunarCalendarView_glcv_ScrollAnimation)
            {
                mScrollAnim = a.getBoolean(attr, true);

            } else if (attr == R.styleable.GregorianLunarCalendarView_glcv_GregorianThemeColor)
            {
                mThemeColorG = a.getColor(attr, DEFAULT_GREGORIAN_COLOR);
            }
            if (attr == R.styleable.GregorianLunarCalendarView_glcv_LunarThemeColor)
            {
                mThemeColorL = a.getColor(attr, DEFAULT_LUNAR_COLOR);
            }
            if (attr == R.styleable.GregorianLunarCalendarView_glcv_NormalTextColor)
            {
                mNormalTextColor = a.getColor(attr, DEFAULT_NORMAL_TEXT_COLOR);
            }

        }
        // Returns the TypedArray for reuse; a must not be read after this.
        a.recycle();
    }

    private void initInternal(Context context)
    {
        // With this as the root, the layout's children are attached to this view, so rootView is
        // this LinearLayout.
        View rootView = inflate(context, R.layout.view_gregorian_lunar_calendar_md, this);

        mMonthPickerView = (NumberPickerView) rootView.findViewById(R.id.picker_month);
        mDayPickerView = (NumberPickerView) rootView.findViewById(R.id.picker_day);

        // Each scroll re-evaluates the today button from the pickers' current values and the
        // checkbox mode.
        mMonthPickerView.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal)
            {
                //调用日期监听
                checkSelectIsToday(getMonth(),getDay(),getIsChinese());
            }
        });
        mDayPickerView.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal)
            {
                //调用日期监听
                checkSelectIsToday(getMonth(),getDay(),getIsChinese());
            }
        });

        //添加切换日期类型监听
        mcb_lunner = (CheckBox) rootView.findViewById(R.id.cb_lunner);
        // The checkbox has already toggled its own state when this runs, so getIsChinese reports
        // the new mode.
        mcb_lunner.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // For example, ticking the box makes getIsChinese true, so the pickers switch to
                // lunar labels and the lunar theme colour.
                if(getIsChinese()){
                    toLunarMode();
                }else {
                    toGregorianMode();
                }
                //调用日期监听
                checkSelectIsToday(getMonth(),getDay(),getIsChinese());
            }
        });
        // Resets the pickers to today's month and day, read in whichever calendar the checkbox
        // currently selects.
        mImgBtn_today = (ImageButton) rootView.findViewById(R.id.ImgBtn_today);
        mImgBtn_today.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Calendar todayCal = Calendar.getInstance();
                ChineseCalendar todayChineseCalendar = new ChineseCalendar(todayCal);
                if (getIsChinese())
                {
                    // Lunar month and day of today; false tells init this is not Gregorian.
                    init(todayChineseCalendar.get(ChineseCalendar.CHINESE_MONTH),
                            todayChineseCalendar.get(ChineseCalendar.CHINESE_DATE),false);
                } else
                {
                    // Calendar.MONTH is zero-based, so June gives 5 + 1 = 6, matching the picker
                    // values 1..12.
                    init(todayChineseCalendar.get(Calendar.MONTH) + 1,
                            todayChineseCalendar.get(Calendar.DAY_OF_MONTH),true);
                }
            }
        });
    }

    /**
     * setChecked does not fire the checkbox's OnClickListener, so setting it here does not trigger
     * a second mode switch. mIsGregorian is updated here, so a later switch sees the mode shown.
     */
    public void init(int month,int day,boolean isGregorian)
    {
        // 颜色配置
        setColor(isGregorian ? mThemeColorG : mThemeColorL, mNormalTextColor);
        // Must be set before any later setGregorian call, which returns early when the requested
        // mode equals this field.
        mIsGregorian = isGregorian;
        // animate is false, so the pickers are set directly rather than scrolled.
        setConfigs(month, day, isGregorian, false);
        //UI更新
        mcb_lunner.setChecked(!isGregorian);
        //设置当天高亮提示
        checkSelectIsToday(month,day,!isGregorian);
    }

    /**
     * 检查当前选择的日期是不是今天。若不是，则显示“今天”按钮。
     */
    public boolean checkSelectIsToday(int month,int day,boolean isChinese)
    {
        // The button is hidden when the date matches today and shown otherwise; the return value
        // repeats that match.
        boolean result = false;

        Calendar todayCal = Calendar.getInstance();
        ChineseCalendar todayChineseCalendar = new ChineseCalendar(todayCal);

        if (isChinese)
        {
            // Compares against today's lunar month and lunar day.
            if (todayChineseCalendar.get(ChineseCalendar.CHINESE_MONTH) == month
                    && todayChineseCalendar.get(ChineseCalendar.CHINESE_DATE) == day)
            {
                mImgBtn_today.setVisibility(GONE);

                result = true;

            } else
            {
                mImgBtn_today.setVisibility(VISIBLE);
                result = false;
            }

        } else
        {
            // Example: on 5 June, MONTH is 5, so 5 + 1 = 6; month 6 with day 5 hides the button
            // and returns true.
            if (todayChineseCalendar.get(Calendar.MONTH) + 1 == month && todayChineseCalendar.get(Calendar.DAY_OF_MONTH) == day)
            {
                mImgBtn_today.setVisibility(GONE);
                result = true;
            } else
            {
                mImgBtn_today.setVisibility(VISIBLE);
                result = false;
            }

        }

        return result;
    }
    /**
     * Reads the checkbox, not mIsGregorian; the two agree after init and after each checkbox
     * click.
     */
    public boolean getIsChinese(){
        return mcb_lunner.isChecked();
    }
    /**
     * Returns 1..12 in both modes, because initValuesForM always uses the range 1..12.
     */
    public int getMonth(){
        return mMonthPickerView.getValue();
    }
    public int getDay(){
        return  mDayPickerView.getValue();
    }

    /**
     * The theme colour is applied even when already in Gregorian mode; setGregorian then does
     * nothing.
     */
    public void toGregorianMode()
    {
        setThemeColor(mThemeColorG);
        setGregorian(true, true);
    }

    public void toLunarMode()
    {
        setThemeColor(mThemeColorL);
        setGregorian(false, true);
    }

    /**
     * 设置所有视图的颜色，包括主题色和普通文本色
     *
     * @param themeColor  主题色
     * @param normalColor 普通文本色
     */
    public void setColor(int themeColor, int normalColor)
    {
        setThemeColor(themeColor);
        setNormalColor(normalColor);
    }

    /**
     * 设置主题色，和月/日视图中被选择到的视图的颜色
     *
     * @param color 主题色
     */
    public void setThemeColor(int color)
    {
        // 月
        mMonthPickerView.setSelectedTextColor(color);
        mMonthPickerView.setHintTextColor(color);
        // Both pickers hide their divider lines.
        mMonthPickerView.setDividerColor(Color.TRANSPARENT);
        // 日
        mDayPickerView.setSelectedTextColor(color);
        mDayPickerView.setHintTextColor(color);
        mDayPickerView.setDividerColor(Color.TRANSPARENT);
    }

    /**
     * 设置普通文本色
     *
     * @param color 普通文本色
     */
    public void setNormalColor(int color)
    {
        // 月
        mMonthPickerView.setNormalTextColor(color);

        // 日
        mDayPickerView.setNormalTextColor(color);
    }

    /**
     * Passes the current picker values through unchanged, so Gregorian month 3, day 15 becomes
     * lunar month 3, day 15. No date conversion takes place.
     */
    private void setGregorian(boolean isGregorian, boolean animate)
    {
        // No-op when the mode is unchanged, avoiding a rebuild and scroll of the pickers.
        if (mIsGregorian == isGregorian)
        {
            return;
        }
        mIsGregorian = isGregorian;

        setConfigs(getMonth(), getDay(), isGregorian, animate);
    }

    private void setConfigs(int month, int day, boolean isGregorian, boolean animate)
    {
        // 初始化月和日视图
        setDisplayValuesForAll(month, day, isGregorian, animate);
    }

    private void setDisplayValuesForAll(int month, int day, boolean isGregorian, boolean animate)
    {
        // Labels must exist first, because setValuesForPickerView throws on a null array.
        setDisplayData(isGregorian);

        initValuesForM(month, isGregorian, animate);

        initValuesForD(day, isGregorian, animate);
    }

    /**
     * Builds each mode's label arrays once, on first use, and reuses them afterwards.
     */
    private void setDisplayData(boolean isGregorian)
    {
        if (isGregorian)
        {
            if (mDisplayMonthsGregorian == null)
            {
                mDisplayMonthsGregorian = new String[MONTH_SPAN_GREGORIAN];
                for (int i = 0; i < MONTH_SPAN_GREGORIAN; i++)
                {
                    // Index i holds the label for value i + 1, zero-padded, so 1 becomes "01".
                    mDisplayMonthsGregorian[i] = String.format("%02d", i + 1);
                }
            }

            if (mDisplayDaysGregorian == null)
            {
                mDisplayDaysGregorian = new String[DAY_SPAN_GREGORIAN];
                for (int i = 0; i < DAY_SPAN_GREGORIAN; i++)
                {
                    mDisplayDaysGregorian[i] = String.format("%02d", i + 1);
                }
            }

        } else
        {
            if (mDisplayMonthsLunar == null)
            {
                // Lunar months get 12 labels, one per value of the month range 1..12.
                mDisplayMonthsLunar = new String[MONTH_SPAN_LUNAR_NORMAL];
                for (int i = 0; i < MONTH_SPAN_LUNAR_NORMAL; i++)
                {
                    mDisplayMonthsLunar[i] = Util.getLunarNameOfMonth(i + 1);
                }
            }

            if (mDisplayDaysLunar == null)
            {
                mDisplayDaysLunar = new String[DAY_SPAN_LUNAR];
                for (int i = 0; i < DAY_SPAN_LUNAR; i++)
                {
                    mDisplayDaysLunar[i] = Util.getLunarNameOfDay(i + 1);
                }
            }

        }
    }

    private void initValuesForM(int month, boolean isGregorian, boolean animate)
    {
        // Both modes use the range 1..12; the lunar array's length of 12 matches that span.
        String[] newDisplayedVales = isGregorian ? mDisplayMonthsGregorian : mDisplayMonthsLunar;
        setValuesForPickerView(mMonthPickerView, month, MONTH_START_GREGORIAN, MONTH_STOP_GREGORIAN, newDisplayedVales, false, animate);
    }

    private void initValuesForD(int day, boolean isGregorian, boolean animate)
    {
        if (isGregorian)
        {
            // Gregorian days carry a hint string; lunar mode clears it, since the lunar day names
            // stand alone.
            mDayPickerView.setHintText(getContext().getResources().getString(R.string.day));

            setValuesForPickerView(mDayPickerView, day, DAY_START_GREGORIAN, DAY_STOP_GREGORIAN, mDisplayDaysGregorian, false, animate);

        } else
        {
            mDayPickerView.setHintText("");

            // A Gregorian 31 has no lunar counterpart, so the day is kept within the lunar 1..30.
            setValuesForPickerView(mDayPickerView, Math.min(day, DAY_STOP_LUNAR), DAY_START_LUNAR, DAY_STOP_LUNAR, mDisplayDaysLunar, false, animate);
        }
    }

    private void setValuesForPickerView(NumberPickerView pickerView, int newValue, int newStart, int newStop, String[] newDisplayedVales, boolean needRespond, boolean animate)
    {

        // The labels must be non-null and non-empty, and must cover the whole new range; otherwise
        // this throws.
        if (newDisplayedVales == null)
        {
            throw new IllegalArgumentException("newDisplayedVales should not be null.");
        }
        if (newDisplayedVales.length == 0)
        {
            throw new IllegalArgumentException("newDisplayedVales's length should not be 0.");
        }
        // Example: Gregorian days 1..31 give 31 - 1 + 1 = 31.
        int newSpan = newStop - newStart + 1;
        if (newDisplayedVales.length < newSpan)
        {
            throw new IllegalArgumentException("newDisplayedVales's length should not be less than newSpan.");
        }

        // The old range is captured before any change, so the branch below can compare the spans.
        int oldMin = pickerView.getMinValue();
        int oldMax = pickerView.getMaxValue();
        int oldSpan = oldMax - oldMin + 1;

        int oldValue = pickerView.getValue();

        // 先修改最小值
        pickerView.setMinValue(newStart);

        // The order keeps the label array at least as long as the range at each step. Example:
        // Gregorian to lunar days gives a newSpan of 30, below an oldSpan of 31, so the maximum
        // drops to 30 before the 30-label array is set.
        if (newSpan > oldSpan)
        {
            // 先修改displayedValues，后修改最大值
            pickerView.setDisplayedValues(newDisplayedVales);
            pickerView.setMaxValue(newStop);
        } else
        {
            // 先修改最大值，后修改displayedValues
            pickerView.setMaxValue(newStop);
            pickerView.setDisplayedValues(newDisplayedVales);
        }

        if (mScrollAnim && animate)
        {
            // The scroll start is clamped to the new minimum. With animation off or animate
            // false, as in init, the value is set directly.
            if (oldValue < newStart)
            {
                oldValue = newStart;
            }
            // needRespond is false from both callers here.
            pickerView.smoothScrollToValue(oldValue, newValue, needRespond);

        } else
        {
            pickerView.setValue(newValue);
        }

    }
}
