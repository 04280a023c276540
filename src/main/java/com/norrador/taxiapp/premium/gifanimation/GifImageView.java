package com.norrador.taxiapp.premium.gifanimation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norrador.taxiapp.premtest.Common;

import java.io.InputStream;

/**
 * Plays a GIF from the assets a set number of times, scaled to fit and centred, then holds its
 * last frame and calls OnAnimationFinished once. A GIF that can't be opened or played calls it
 * at once (posted), so whoever waits on the animation always goes on.
 */
public class GifImageView extends ImageView {

    public interface OnAnimationFinished {
        void onAnimationFinished();
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Movie _movie = null;
    private int _loopCount = 1;
    private OnAnimationFinished _listener = null;
    private boolean _bPlaying = false;
    /** When the current play started; 0 before the first play. */
    private long _startTime = 0;

    private final Runnable _finished = new Runnable() {
        @Override
        public void run() {
            _bPlaying = false;
            invalidate();
            if (_listener != null) {
                _listener.onAnimationFinished();
            }
        }
    };

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setLoopCount(int loopCount) {
        _loopCount = loopCount;
    }

    public void setOnAnimationFinished(OnAnimationFinished listener) {
        _listener = listener;
    }

    /**
     * Loads the GIF from the assets. A missing or unreadable file leaves no movie.
     */
    public void setGifByName(String assetName) {
        _movie = null;
        InputStream is = null;
        try {
            is = getContext().getAssets().open(assetName);
            _movie = Movie.decodeStream(is);
        } catch (Exception e) {
            Common.logError(e, "GifImageView.setGifByName");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Common.logError(e, "GifImageView.setGifByName");
            }
        }
        invalidate();
    }

    /**
     * Plays the movie loopCount times (at least once). Does nothing while it is already playing.
     */
    public void startAnimation() {
        if (_bPlaying) {
            return;
        }
        _bPlaying = true;
        if (_movie == null || _movie.duration() <= 0) {
            _handler.post(_finished);
        } else {
            _startTime = SystemClock.uptimeMillis();
            _handler.postDelayed(_finished, getTotalDuration());
            invalidate();
        }
    }

    /**
     * Stops playing; the finish callback is not called.
     */
    public void stopAnimation() {
        _handler.removeCallbacks(_finished);
        _bPlaying = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_movie == null || _movie.duration() <= 0 || _movie.width() <= 0 || _movie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }

        int duration = _movie.duration();
        long elapsed = 0;
        if (_startTime > 0) {
            elapsed = Math.min(SystemClock.uptimeMillis() - _startTime, getTotalDuration());
        }
        // Once all loops have run the last frame stays.
        _movie.setTime(elapsed >= getTotalDuration() ? duration - 1 : (int) (elapsed % duration));

        float scale = Math.min((float) getWidth() / _movie.width(), (float) getHeight() / _movie.height());
        canvas.save();
        canvas.translate((getWidth() - _movie.width() * scale) / 2, (getHeight() - _movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        _movie.draw(canvas, 0, 0);
        canvas.restore();

        if (_bPlaying) {
            postInvalidateOnAnimation();
        }
    }

    private void init() {
        // Movie does not draw on a hardware canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private long getTotalDuration() {
        return (long) _movie.duration() * Math.max(_loopCount, 1);
    }
}
