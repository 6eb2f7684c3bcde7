/*
 * Stand-in for the pull-to-refresh scroll view (com.telrara.pulltorefresh), which no registry
 * serves: the members the app calls. setView puts the content below the refresh header; pulling
 * down at the top and letting go, or autoRefresh, calls onRefresh until stopRefresh. Loading more
 * is not offered (the app turns it off).
 */
package com.telrara.pulltorefresh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class XScrollView extends ScrollView {
    public interface IXScrollViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final RefreshHeader mHeader;
    private final FrameLayout mContent;
    private IXScrollViewListener mListener;
    private boolean mEnablePullRefresh = true;

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mHeader = new RefreshHeader(context);
        mContent = new FrameLayout(context);
        layout.addView(mHeader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(mContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setView(View content) {
        mContent.removeAllViews();
        mContent.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
    }

    public void setAutoLoadEnable(boolean enable) {
    }

    public void setIXScrollViewListener(IXScrollViewListener listener) {
        mListener = listener;
    }

    public void setRefreshTime(String time) {
        mHeader.setTime(time);
    }

    public void stopRefresh() {
        mHeader.stop();
    }

    public void stopLoadMore() {
    }

    public void autoRefresh() {
        mHeader.refreshing();
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mEnablePullRefresh && mHeader.onTouch(ev, getScrollY() == 0) && mListener != null) {
            mListener.onRefresh();
        }
        return super.dispatchTouchEvent(ev);
    }
}
