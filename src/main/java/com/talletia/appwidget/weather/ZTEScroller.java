/*
 * Turns horizontal drags into page changes. onInterceptTouchEvent decides whether a gesture is a
 * drag. onTouchEvent moves the scroll position with the finger and, on release, picks a target
 * page from the fling speed or the position. snapToScreen starts a Scroller animation that
 * computeScroll plays out frame by frame. mCurrentScreen is shared by all of them and by onLayout,
 * which puts the scroll position back on that page whenever no animation is running.
 */
package com.talletia.appwidget.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pager that lays its children side by side, each as wide and high as itself. A horizontal drag
 * moves the pages, and on release snaps through snapToScreen to the next or previous page, or back.
 * A tap still reaches the page's own buttons, since only a drag past the touch slop is taken.
 */
public class ZTEScroller extends ViewGroup {
    /**
     * Pixels per second, since the velocity is computed over 1000 ms. A release faster than this
     * turns the page even when less than half of it was dragged.
     */
    private static final int SNAP_VELOCITY = 600;

    protected int mCurrentScreen;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private float mDownX;
    private float mLastMotionX;
    private boolean mDragging;

    public ZTEScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Shows the given page at once, without animation.
     */
    public void setCurrentScreen(int screen) {
        mScroller.abortAnimation();
        mCurrentScreen = screen;
        // Before the first layout the width is 0, so this scrolls to 0; onLayout then moves it to
        // the chosen page.
        scrollTo(mCurrentScreen * getWidth(), 0);
    }

    /**
     * snapToScreen makes its target the current screen at once, so the screen a snap is heading
     * for and the current one are the same.
     */
    public int getNextScreen() {
        return mCurrentScreen;
    }

    /**
     * Scrolls to the given page, kept within the pages there are.
     */
    public void snapToScreen(int whichScreen) {
        // With no children the inner min gives -1, which max lifts back to 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mCurrentScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration in ms equals the distance in pixels. For example, going from scrollX 200 to
        // page 1 of a 480-wide pager gives delta 280 and a 280 ms scroll.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Returns false once the animation is done or aborted, which ends the chain of
        // postInvalidate calls started by invalidate.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Every child gets exactly the pager's size, whatever the spec mode.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Only repositions when idle, so a relayout during a snap does not cut the animation
        // short.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            // Also set here because, when a child took the down, onTouchEvent first sees the
            // intercepted move and starts from this value.
            mLastMotionX = mDownX;
            // A touch during a running snap is taken at once, so the moving pages can be caught.
            mDragging = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            // Measured from the down point, so slow moves add up until they pass the slop.
            if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                mDragging = true;
            }
            break;
        default:
            mDragging = false;
            break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent and cancels it for the
        // child.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mScroller.abortAnimation();
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
            int scrollX = (int) (getScrollX() + mLastMotionX - x);
            // Moving the finger 30 px left raises scrollX by 30; the clamp stops the drag before
            // the first page and past the last.
            scrollTo(Math.max(0, Math.min(scrollX, maxScroll)), 0);
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocityX = mVelocityTracker.getXVelocity();
            // A positive velocity is a rightward fling, which shows the previous page.
            if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                snapToScreen(mCurrentScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                snapToScreen(mCurrentScreen + 1);
            } else if (getWidth() > 0) {
                // Otherwise rounds to the nearest page: with width 480 and scrollX 250, (250 +
                // 240) / 480 = 1. The width check avoids dividing by zero.
                snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
            }
            // The tracker is nulled so the next gesture obtains a fresh one.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDragging = false;
            break;
        }
        return true;
    }
}
