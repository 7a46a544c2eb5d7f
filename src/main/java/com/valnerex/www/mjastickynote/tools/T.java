/*
 * Shows custom toasts with text and an optional success or failure icon, keeping a single shared
 * instance. Each public showText overload maps its arguments to a duration and an icon type and
 * calls showToast. showToast first calls initToast, which cancels the previous toast and inflates
 * a fresh view, then sets the duration, the icon's visibility and a spin animation before showing
 * it. The static toast and toast_img fields carry state between these steps, so a new call
 * replaces any toast still on screen. cancel and show are overridden to swallow exceptions.
 */
package com.valnerex.www.mjastickynote.tools;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnerex.www.mjastickynote.R;

// 自定义toast
public class T extends Toast {
    /**
     * imgType values: -1 hides the icon, 0 shows the success icon, and 1 shows the failure icon.
     */
    private static final int TYPE_HIDE = -1;
    private static final int TYPE_TRUE = 0;
    private static final int TYPE_FALSE = 1;

    public T(Context context) {
        super(context);
    }

    /**
     * The most recent toast and its icon view. initToast reassigns both on every show, and
     * cancelToast uses the toast to dismiss it.
     */
    private static T toast;
    private static ImageView toast_img;

    /**
     * 短时间显示Toast
     */
    public static void showText(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_SHORT, TYPE_HIDE);
    }

    /**
     * 短时间显示Toast 带图片
     */
    public static void showText(Context context, CharSequence text, boolean isTrue) {
        showToast(context, text, Toast.LENGTH_SHORT, isTrue ? TYPE_TRUE : TYPE_FALSE);
    }

    /**
     * 自定义显示Toast时间
     */
    public static void showText(Context context, CharSequence text, int duration) {
        showToast(context, text, duration, TYPE_HIDE);
    }

    /**
     * 自定义显示Toast时间 带图片
     */
    public static void showText(Context context, CharSequence text, int duration, boolean isTrue) {
        showToast(context, text, duration,isTrue ? TYPE_TRUE : TYPE_FALSE);
    }


    /**
     * 显示Toast
     */
    private static void showToast(Context context, CharSequence text, int duration, int imgType) {
        // This must run first, because the rest of showToast configures the toast and icon that
        // initToast has just stored in the static fields.
        initToast(context, text);
        // Only Toast.LENGTH_LONG gives a long toast. Every other value falls back to short.
        if (duration == Toast.LENGTH_LONG) {
            toast.setDuration(Toast.LENGTH_LONG);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // 隐藏图片
        if (imgType == TYPE_HIDE) {
            toast_img.setVisibility(View.GONE);
        } else {
            if (imgType == TYPE_TRUE) {
                toast_img.setBackgroundResource(R.drawable.toast_y);
            } else {
                toast_img.setBackgroundResource(R.drawable.toast_n);
            }
            toast_img.setVisibility(View.VISIBLE);
            // 设置图片动画
            ObjectAnimator animator = ObjectAnimator.ofFloat(toast_img, "rotationY", 0.0F, 360F).setDuration(1700);
            animator.start();
        }
        toast.show();
    }

    /**
     * Toast初始化
     */
    private static void initToast(Context context, CharSequence text) {
        try {
        // Cancels the toast still showing, so a new call replaces it instead of waiting behind it.
        cancelToast();
        toast = new T(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast_layout, null);
        toast_img = (ImageView) view.findViewById(R.id.toast_img);
        TextView toast_text = (TextView) view.findViewById(R.id.toast_text);
        toast_text.setText(text);
        toast.setView(view);
        // Anchored to the bottom of the screen, with a 160 dp offset that PixelTool converts to
        // pixels.
        toast.setGravity(Gravity.BOTTOM, 0, PixelTool.dpToPx(context,160));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 取消Toast显示
     */
    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * 取消时忽略异常
     */
    @Override
    public void cancel() {
        // Exceptions from the framework are swallowed, so cancelToast never propagates them to
        // callers.
        try {
            super.cancel();
        } catch (Exception e) {
        }
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
        }
    }
}
