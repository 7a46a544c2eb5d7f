/*
 * Small view helpers: dp-to-pixel conversion, and restyling of a NumberPicker, whose divider is
 * reached through reflection on a private field and whose value text lives in its EditText child.
 */
package com.valnerex.www.mjastickynote.baseFun;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.valnerex.www.mjastickynote.tools.PixelTool;

import java.lang.reflect.Field;

public class ctrlFun {

    public static int dp2px(Context context, float dp) {
        return PixelTool.dpToPx(context, dp);
    }

    //设置NumberPicker分割线的颜色
    public static void setNumberPickerDividerColor(NumberPicker picker, int color) {
        try {
            // The field is private to the platform class; if it is missing or inaccessible, the
            // exception is swallowed and the picker keeps its old divider.
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(color));
        } catch (Exception e) {
        }
        picker.invalidate();
    }

    //设置NumberPicker文字的颜色和大小
    public static void setNumberPickerTextColor(NumberPicker picker, int color, float size) {
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof EditText) {
                EditText text = (EditText) picker.getChildAt(i);
                text.setTextColor(color);
                // setTextSize with one argument reads the size in sp units.
                text.setTextSize(size);
            }
        }
        picker.invalidate();
    }
}
