/*
 * Stand-in for com.github.ybq:Android-SpinKit (not on Maven Central): a ProgressBar that gives its
 * colour to the Sprite it shows.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.graphics.Color;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpinKitView extends ProgressBar {

    private int mColor = Color.WHITE;
    private Sprite mSprite;

    public SpinKitView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public void setColor(int color) {
        mColor = color;
        if (mSprite != null) {
            mSprite.setColor(color);
        }
    }

    public void setIndeterminateDrawable(Sprite sprite) {
        super.setIndeterminateDrawable(sprite);
        mSprite = sprite;
        mSprite.setColor(mColor);
    }
}
