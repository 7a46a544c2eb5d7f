/*
 * A compound view of number pickers that edit either a duration or a time of day. Hours run 0 to
 * 23, and minutes and seconds run 0 to 59. The day picker's range is set only by showDay, which
 * also makes its row visible. init(long) and getTotalSec convert to and from a count of seconds
 * that includes days, while init(String) and getTime use "HH:MM:SS" text that ignores days.
 */
package com.valnerex.www.mjastickynote.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.valnerex.www.mjastickynote.R;
import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.baseFun.ctrlFun;

import java.util.List;

public class selectTimeView extends LinearLayout
{
    NumberPicker numberPickerDay;
    NumberPicker numberPickerHour;
    NumberPicker numberPickerMin;
    NumberPicker numberPickerSecond;

    LinearLayout mlayout_day = null;

    Context mContext = null;

    public selectTimeView(Context context)
    {
        super(context);
        initInternal(context);
    }

    public selectTimeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initInternal(context);
    }

    public selectTimeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initInternal(context);
    }

    /**
     * All three constructors call this; it inflates the layout into this view and finds the
     * pickers that every public method uses.
     */
    private void initInternal(Context context)
    {
        mContext = context;

        View t = inflate(context, R.layout.view_select_time, this);

        numberPickerHour = t.findViewById(R.id.numberPickerHour);
        numberPickerMin = t.findViewById(R.id.numberPickerMin);
        numberPickerSecond = t.findViewById(R.id.numberPickerSecond);

        numberPickerHour.setMaxValue(23);
        numberPickerHour.setMinValue(0);
        numberPickerHour.setValue(0);

        numberPickerMin.setMaxValue(59);
        numberPickerMin.setMinValue(0);
        numberPickerMin.setValue(0);

        numberPickerSecond.setMaxValue(59);
        numberPickerSecond.setMinValue(0);
        numberPickerSecond.setValue(0);

        // Blocking descendant focus keeps each picker's inner text field from taking focus, so
        // values change by scrolling rather than typing.
        numberPickerHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerSecond.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ctrlFun.setNumberPickerDividerColor(numberPickerHour, ContextCompat.getColor(mContext, R.color.colorTransparent));
        ctrlFun.setNumberPickerDividerColor(numberPickerMin, ContextCompat.getColor(mContext, R.color.colorTransparent));
        ctrlFun.setNumberPickerDividerColor(numberPickerSecond, ContextCompat.getColor(mContext, R.color.colorTransparent));
        ctrlFun.setNumberPickerTextColor(numberPickerHour, ContextCompat.getColor(mContext, R.color.colorGregorian), 30);
        ctrlFun.setNumberPickerTextColor(numberPickerMin, ContextCompat.getColor(mContext, R.color.colorGregorian), 30);
        ctrlFun.setNumberPickerTextColor(numberPickerSecond, ContextCompat.getColor(mContext, R.color.colorGregorian), 30);

        mlayout_day = findViewById(R.id.layout_day);
        numberPickerDay = findViewById(R.id.numberPickerDay);
        numberPickerDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ctrlFun.setNumberPickerDividerColor(numberPickerDay, ContextCompat.getColor(mContext, R.color.colorTransparent));
    }

    public void showDay(int nDay)
    {
        mlayout_day.setVisibility(View.VISIBLE);
        // Sets the range to 0..nDay and resets the value to 0; call this before init(long) so that
        // a day count above zero fits the range.
        numberPickerDay.setMaxValue(nDay);
        numberPickerDay.setMinValue(0);
        numberPickerDay.setValue(0);
        ctrlFun.setNumberPickerTextColor(numberPickerDay, ContextCompat.getColor(mContext, R.color.colorGregorian), 30);
    }

    public void init(long lSec)
    {
        // Splits seconds into parts; for example, 90061 gives 1 day, 1 hour, 1 minute and 1
        // second, since 90061 % 86400 = 3661 and 90061 % 3600 = 61.
        int nDay = (int)(lSec / 86400);
        int nHour = (int)((lSec % 86400) / 3600);
        int nMin = (int)((lSec % 3600) / 60);
        int nSec = (int)(lSec % 60);
        numberPickerDay.setValue(nDay);
        numberPickerHour.setValue(nHour);
        numberPickerMin.setValue(nMin);
        numberPickerSecond.setValue(nSec);
    }

    public long getTotalSec()
    {
        // The inverse of init(long): 1 day, 1 hour, 1 minute and 1 second give 86400 + 3600 + 60 +
        // 1 = 90061.
        return numberPickerDay.getValue() * 86400
                + numberPickerHour.getValue() * 3600
                + numberPickerMin.getValue() * 60
                + numberPickerSecond.getValue();
    }

    public void init(String s)
    {
        // Expects the "HH:MM:SS" form that getTime writes, with a separator appended after the
        // seconds; a part that is not a number makes Integer.parseInt throw NumberFormatException.
        List<String> l = baseFun.decodeCString(s + ":", ':');
        numberPickerHour.setValue(Integer.parseInt(l.get(0)));
        numberPickerMin.setValue(Integer.parseInt(l.get(1)));
        numberPickerSecond.setValue(Integer.parseInt(l.get(2)));
    }

    public String getTime()
    {
        // Pads each part to two digits; for example, 9, 5 and 0 give "09:05:00".
        return String.format("%02d:%02d:%02d",
                numberPickerHour.getValue(),
                numberPickerMin.getValue(),
                numberPickerSecond.getValue());
    }

}
