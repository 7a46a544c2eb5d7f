/*
 * Draws a filled circle in mColor at 60% of half the shorter side, plus a gray ring at 85% when
 * checked; for a 100 px square that is a fill of radius 30 and a ring of radius 42.5 with a 6 px
 * stroke.
 */
package com.valnerex.www.mjastickynote.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Colour swatch of the rich-text toolbar; a checked swatch gets a ring. Safe to change from the
 * JavaScript thread.
 */
public class colorBtn extends View {
    private int mColor = Color.BLACK;
    private boolean mChecked = false;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public colorBtn(Context context) {
        super(context);
    }

    public void setColor(int color) {
        mColor = color;
        // postInvalidate asks for a redraw through the UI thread's queue, so it may be called from
        // other threads.
        postInvalidate();
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        postInvalidate();
    }

    public void setCheckedDelay(final boolean checked) {
        // Defers the change to the view's message queue, so it runs on the UI thread after
        // messages already queued.
        post(new Runnable() {
            @Override
            public void run() {
                setChecked(checked);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.6f, mPaint);
        if (mChecked) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(r * 0.12f);
            mPaint.setColor(Color.GRAY);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.85f, mPaint);
        }
    }
}
