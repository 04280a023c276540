package com.norrador.taxiapp.premium.customui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layer that slides in over the screen from the side it sticks to, and out again. Closed, it
 * lies just off that side. Open, a tap on it that none of its children takes closes it.
 * The listener hears onOpen then onOpened, and onClose then onClosed; a move cut short by the
 * opposite one skips its second call.
 */
public class SlidingLayer extends FrameLayout {
    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;

    private static final int SLIDE_DURATION = 300;

    public interface OnInteractListener {
        void onOpen();

        void onShowPreview();

        void onClose();

        void onOpened();

        void onPreviewShowed();

        void onClosed();
    }

    private int _stickTo = STICK_TO_RIGHT;
    private boolean _bOpened = false;
    private OnInteractListener _listener = null;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param stickTo   STICK_TO_LEFT or STICK_TO_RIGHT
     */
    public void setStickTo(int stickTo) {
        _stickTo = stickTo;
        if (!_bOpened) {
            setTranslationX(getClosedX());
        }
    }

    public void setOnInteractListener(OnInteractListener listener) {
        _listener = listener;
    }

    public void openLayer(boolean smooth) {
        if (!_bOpened) {
            _bOpened = true;
            if (_listener != null) {
                _listener.onOpen();
            }
            slideTo(0, smooth);
        }
    }

    public void closeLayer(boolean smooth) {
        if (_bOpened) {
            _bOpened = false;
            if (_listener != null) {
                _listener.onClose();
            }
            slideTo(getClosedX(), smooth);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!_bOpened) {
            return super.onTouchEvent(event);
        }
        // Open, the layer takes every touch so nothing behind it reacts.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            closeLayer(true);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!_bOpened) {
            animate().cancel();
            setTranslationX(getClosedX());
        }
    }

    private float getClosedX() {
        return (_stickTo == STICK_TO_LEFT) ? -getWidth() : getWidth();
    }

    private void slideTo(final float x, boolean smooth) {
        animate().cancel();
        if (smooth) {
            animate().translationX(x).setDuration(SLIDE_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A cancelled slide ends short of its place and reports nothing.
                    if (getTranslationX() == x) {
                        slideDone();
                    }
                }
            });
        } else {
            setTranslationX(x);
            slideDone();
        }
    }

    private void slideDone() {
        if (_listener != null) {
            if (_bOpened) {
                _listener.onOpened();
            } else {
                _listener.onClosed();
            }
        }
    }
}
