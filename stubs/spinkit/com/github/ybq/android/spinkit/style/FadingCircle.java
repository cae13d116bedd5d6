/*
 * Stand-in for com.github.ybq:Android-SpinKit (not on Maven Central): a ring of 12 dots; the lit dot
 * moves round once every 1.2 s and each dot fades out behind it.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class FadingCircle extends Sprite {

    private static final int DOT_COUNT = 12;
    private static final long CYCLE_MS = 1200;

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        float fltRadius = Math.min(rect.width(), rect.height()) / 2f;
        float fltDot = fltRadius / 7f;
        float fltRing = fltRadius - fltDot;
        float fltLit = (getElapsed() % CYCLE_MS) * DOT_COUNT / (float) CYCLE_MS;
        int intColor = getColor();
        mPaint.setColor(intColor);
        for (int i = 0; i < DOT_COUNT; i++) {
            // 亮點走過後逐漸淡出
            float fltBehind = (fltLit - i + DOT_COUNT) % DOT_COUNT;
            float fltFade = 1f - fltBehind / DOT_COUNT;
            mPaint.setAlpha((int) (Color.alpha(intColor) * fltFade * getAlpha() / 255f));
            double dblAngle = 2 * Math.PI * i / DOT_COUNT - Math.PI / 2;
            canvas.drawCircle(rect.exactCenterX() + fltRing * (float) Math.cos(dblAngle),
                    rect.exactCenterY() + fltRing * (float) Math.sin(dblAngle), fltDot, mPaint);
        }
    }
}
