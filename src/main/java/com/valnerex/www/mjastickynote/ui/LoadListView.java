/*
 * A ListView that acts as its own scroll listener, recording the last visible position on each
 * scroll and firing onLoad once the list stops at its end. isLoading blocks further requests until
 * loadComplete, so callers must call it after every load, even one that brings nothing.
 */
package com.valnerex.www.mjastickynote.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * ListView that asks its listener for the next page when it comes to rest at its last item.
 */
public class LoadListView extends ListView implements AbsListView.OnScrollListener {
    private ILoadListener2 mListener = null;
    private boolean isLoading = false;
    private int lastVisibleItem = 0;
    private int totalItemCount = 0;

    public interface ILoadListener2 {
        void onLoad();
    }

    public LoadListView(Context context) {
        super(context);
        // Because the view registers itself here, an outside setOnScrollListener call would
        // replace it and stop paging.
        setOnScrollListener(this);
    }

    public LoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setInterface(ILoadListener2 listener) {
        mListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem is one past the last visible index: with first 10, 5 visible and 15 in
        // total, 15 >= 15 fires; an empty list never does.
        if (scrollState == SCROLL_STATE_IDLE && totalItemCount > 0 && lastVisibleItem >= totalItemCount && !isLoading) {
            isLoading = true;
            if (mListener != null) mListener.onLoad();
        }
    }

    //加载完一页，newCount为新加的条数
    public void loadComplete(BaseAdapter adapter, int newCount) {
        isLoading = false;
        if (newCount > 0) adapter.notifyDataSetChanged();
    }
}
