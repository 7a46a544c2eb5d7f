/*
 * Builds a vertical LinearLayout as the ScrollView's single child, with a FrameLayout header first
 * and the content after it. Callers fill it through setZoomView, setHeaderView and
 * setScrollContentView. They must also call setHeaderViewSize before stretching works, since the
 * base height starts at 0.
 */
package com.valnerex.www.mjastickynote.ui.PullToZoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * ScrollView with a header (zoom view behind the header view) above the content. Pulling down
 * while at the top stretches the header; releasing restores it.
 */
public class PullToZoomScrollViewEx extends ScrollView {
    private FrameLayout mHeaderContainer;
    private LinearLayout mRoot;
    private int mHeaderHeight = 0;
    private float mStartY = -1;

    public PullToZoomScrollViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRoot = new LinearLayout(context);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mHeaderContainer = new FrameLayout(context);
        mRoot.addView(mHeaderContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A ScrollView takes one direct child, so content goes into mRoot through
        // setScrollContentView rather than through addView.
        addView(mRoot, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setZoomView(View zoomView) {
        // Index 0 places the zoom view beneath any header view already added, so the header draws
        // on top.
        mHeaderContainer.addView(zoomView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setHeaderView(View headerView) {
        mHeaderContainer.addView(headerView);
    }

    public void setScrollContentView(View contentView) {
        mRoot.addView(contentView);
    }

    public void setHeaderViewSize(int width, int height) {
        mHeaderHeight = height;
        mHeaderContainer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (getScrollY() == 0 && mHeaderHeight > 0) {
                    // The start point comes from the first move, not the down event, so that first
                    // move measures a distance of zero.
                    if (mStartY < 0) mStartY = ev.getY();
                    float dy = ev.getY() - mStartY;
                    if (dy > 0) {
                        // Height grows by half the drag: a base of 300 px pulled 200 px down gives
                        // 400 px, and returning true keeps the ScrollView from scrolling during
                        // the stretch.
                        mHeaderContainer.getLayoutParams().height = mHeaderHeight + (int) (dy / 2);
                        mHeaderContainer.requestLayout();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release snaps the header straight back to the base height, with no animation,
                // and clears the start point for the next pull.
                mStartY = -1;
                if (mHeaderHeight > 0) {
                    mHeaderContainer.getLayoutParams().height = mHeaderHeight;
                    mHeaderContainer.requestLayout();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
