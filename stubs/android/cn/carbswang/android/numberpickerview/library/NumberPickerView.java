// Small replacement for the NumberPickerView of the numberpickerview library (not served in any
// repository). It is the framework NumberPicker with the members the calendar views call.
package cn.carbswang.android.numberpickerview.library;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class NumberPickerView extends NumberPicker
{
    public interface OnValueChangeListener
    {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    private OnValueChangeListener mListener = null;

    public NumberPickerView(Context context)
    {
        super(context);
    }

    public NumberPickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener)
    {
        mListener = listener;
        super.setOnValueChangedListener(listener == null ? null : new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                listener.onValueChange(NumberPickerView.this, oldVal, newVal);
            }
        });
    }

    // No animation: the value is set at once and the listener told, as at the end of a scroll.
    public void smoothScrollToValue(int fromValue, int toValue, boolean needRespond)
    {
        setValue(toValue);
        if (mListener != null && fromValue != toValue)
        {
            mListener.onValueChange(this, fromValue, toValue);
        }
    }

    // NumberPicker.setTextColor exists from API 29 on
    public void setSelectedTextColor(int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            setTextColor(color);
        }
    }

    // The framework picker has one text colour, no hint and no divider colour setter, so these
    // only keep the callers' calls.
    public void setNormalTextColor(int color)
    {
    }

    public void setHintTextColor(int color)
    {
    }

    public void setDividerColor(int color)
    {
    }

    public void setHintText(String hintText)
    {
    }
}
