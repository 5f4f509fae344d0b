/*
 * Wraps ScrollView so that content never moves past its edges and scroll events reach optional
 * listeners. overScrollBy forces the over-scroll distance to 0, and onOverScrolled then reports to
 * the bottom listener. Both listeners start unset, and their callbacks are skipped until a setter
 * provides one.
 */
package com.talretix.redpacket.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 自定义ScrollView，支持监听滚动改变和滚动到底部
 */
public class MyScrollView extends ScrollView {
    public interface OnScrollChangedListener {
        public void onScrolled(View scrollView, int l, int t, int oldl, int oldt);
    }

    public interface OnScrollToBottomListener {
        /**
         * 滚动到底部回调接口
         *
         * @param clampedY 纵向滚动是否到达边界
         */
        void onBottomReached(boolean clampedY);
    }

    private OnScrollChangedListener scrollListener = null;
    private OnScrollToBottomListener bottomListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is called after the superclass has updated the scroll state.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    /**
     * Passing 0 for both maximum over-scroll values clamps the view at its edges, whatever limits
     * the caller asked for.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
                                   int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                   int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                scrollRangeY, 0, 0, isTouchEvent);
    }

    public void setScrollViewListener(OnScrollChangedListener l) {
        this.scrollListener = l;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // scrollY != 0 excludes the top edge, but any other position also triggers the callback;
        // clampedY is what marks a real boundary hit.
        if (scrollY != 0 && bottomListener != null) {
            bottomListener.onBottomReached(clampedY);
        }
    }

    /**
     * 设置滚动到底部回调接口
     *
     * @param listener 接口
     */
    public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
        this.bottomListener = listener;
    }
}
