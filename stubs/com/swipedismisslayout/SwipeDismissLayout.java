/* Replacement for the swipe-to-dismiss layout: a FrameLayout whose content can be dragged off to the right to dismiss. */
package com.swipedismisslayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeDismissLayout extends FrameLayout {

    public interface SwipeCallBack {
        void onSwipeDismiss();
    }

    private SwipeCallBack swipeCallBack;
    private boolean enableSwipe = false;
    private boolean dragging = false;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;

    public SwipeDismissLayout(Context context) {
        this(context, null);
    }

    public SwipeDismissLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeDismissLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setSwipeCallBack(SwipeCallBack swipeCallBack) {
        this.swipeCallBack = swipeCallBack;
    }

    public void setEnableSwipe(boolean enableSwipe) {
        this.enableSwipe = enableSwipe;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A layout kept by its fragment is shown again after a dismiss: bring the content back.
        setContentTranslation(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enableSwipe) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackMovement(event);
                checkDragStart(event);
                return dragging;
            default:
                endGesture();
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableSwipe) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackMovement(event);
                checkDragStart(event);
                if (dragging) {
                    setContentTranslation(Math.max(0, event.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackMovement(event);
                if (dragging) {
                    float dx = event.getX() - downX;
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    float vy = velocityTracker.getYVelocity();
                    boolean fling = vx > minFlingVelocity && vx > Math.abs(vy) && dx > 0;
                    if (dx > getWidth() / 3f || fling) {
                        slideTo(getWidth(), true);
                    } else {
                        slideTo(0, false);
                    }
                }
                endGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    slideTo(0, false);
                }
                endGesture();
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    private void trackMovement(MotionEvent event) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
    }

    /** A drag starts when the finger moved right past the touch slop, more sideways than up or down. */
    private void checkDragStart(MotionEvent event) {
        if (dragging) {
            return;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (dx > touchSlop && dx > Math.abs(dy)) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endGesture() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void slideTo(float target, final boolean dismiss) {
        float start = getChildCount() > 0 ? getChildAt(0).getTranslationX() : 0;
        ValueAnimator animator = ValueAnimator.ofFloat(start, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setContentTranslation((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (dismiss && swipeCallBack != null) {
                    swipeCallBack.onSwipeDismiss();
                }
            }
        });
        animator.start();
    }

    private void setContentTranslation(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(x);
        }
    }
}
