/*
 * Stand-in for com.github.ybq:Android-SpinKit (not on Maven Central): a coloured Drawable that
 * redraws itself every frame while running; subclasses draw by getElapsed().
 */
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public abstract class Sprite extends Drawable implements Animatable {

    private static final long FRAME_MS = 16;

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.WHITE;
    private int mAlpha = 255;
    private long mStartTime;
    private boolean mRunning;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    };

    public void setColor(int color) {
        mColor = color;
        invalidateSelf();
    }

    public int getColor() {
        return mColor;
    }

    /** 動畫開始後經過的毫秒數（未執行時為 0） */
    protected long getElapsed() {
        return mRunning ? SystemClock.uptimeMillis() - mStartTime : 0;
    }

    @Override
    public void start() {
        if (mRunning) return;
        mRunning = true;
        mStartTime = SystemClock.uptimeMillis();
        // This stub animates by posting its own redraw roughly every 16 ms through scheduleSelf
        // until stop() unschedules it, whereas the library's Sprite drives its frames from a
        // ValueAnimator that each style creates.
        scheduleSelf(mFrame, mStartTime + FRAME_MS);
    }

    @Override
    public void stop() {
        if (!mRunning) return;
        mRunning = false;
        unscheduleSelf(mFrame);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
