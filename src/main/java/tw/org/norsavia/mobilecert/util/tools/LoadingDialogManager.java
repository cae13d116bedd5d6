/*
 * Extends the base loading dialog with a text label and a horizontal progress bar. show(text)
 * stacks the spinner above the label, the showProgressbar overloads put a bar beside it, and
 * setProgress then writes the bar value and a percentage into that label. Each show call rebuilds
 * the layout but reuses the existing label, spinner and bar, so the fluent setters must run before
 * the first show; show(text) builds its spinner only once, so sprite or color set later never
 * reach it.
 */
package tw.org.norsavia.mobilecert.util.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class LoadingDialogManager extends LoadingDialogUtil {

    private Context context;
    protected TextView textView;
    protected ProgressBar progressBar;

    public LoadingDialogManager(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Builds a fresh white 20sp label; setTextColor replaces the current label with one made here.
     */
    protected TextView setTextView() {
        TextView textView = new TextView(context);
        textView.setLayoutParams(getParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        return textView;
    }

    /**
     * Bar is 200x50 pixels with a default maximum of 100, the value setProgress divides by.
     */
    protected ProgressBar setProgressBar() {
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(getParams(200, 50));
        progressBar.setMax(100);
        progressBar.setPadding(5, 5, 5, 5);
        return progressBar;
    }

    /**
     * Old views must be removed before reuse because a view that still has a parent cannot be
     * added to a new layout.
     */
    public void show(String text) {
        if (layout != null) {
            layout.removeAllViews();
            layout = null;
        }
        layout = setLayout();
        haveTextView();
        textView.setText(text);
        if (spinKitView == null) {
            spinKitView = setSpinKitView();
        }
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(spinKitView);
        layout.addView(textView);
        dialog.setContentView(layout);
        dialog.show();
    }

    public void showProgressbar() {
        // setLayout always gives the layout parameters, so any layout built by these methods
        // passes this check and is cleared.
        if (layout != null && layout.getLayoutParams() != null) {
            layout.removeAllViews();
            layout = null;
        }
        layout = setLayout();
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        if (progressBar == null) {
            progressBar = setProgressBar();
        }
        haveTextView();
        layout.addView(progressBar);
        layout.addView(textView);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Stores the caller's bar instead of creating one, so later setProgress calls update it.
     */
    public void showProgressbar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        if (layout != null && layout.getLayoutParams() != null) {
            layout.removeAllViews();
            layout = null;
        }
        layout = setLayout();
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        haveTextView();
        layout.addView(progressBar);
        layout.addView(textView);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Float division avoids integer truncation: progress 30 with max 200 gives 15.0, shown as
     * "15%", and a negative result shows "0%". Nothing happens before a bar exists.
     */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
            float max = progressBar.getMax();
            if (textView != null) {
                float percent = (progress / max) * 100F;
                textView.setText(((percent > 0) ? (int) percent : 0) + "%");
            }
        }
    }

    /**
     * Replaces the label with a new one, dropping any text set on the old one.
     */
    public LoadingDialogManager setTextColor(int color) {
        textView = setTextView();
        textView.setTextColor(color);
        return this;
    }

    public LoadingDialogManager setSpriteStyle(Sprite sprite) {
        this.sprite = sprite;
        return this;
    }

    public LoadingDialogManager setSpriteStyle(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    public LoadingDialogManager setSpriteColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * Creates a new bar with this maximum; showProgressbar() then keeps it because it is no longer
     * null.
     */
    public LoadingDialogManager setProgressMax(int max) {
        progressBar = setProgressBar();
        progressBar.setMax(max);
        return this;
    }

    /**
     * Creates the label lazily, once, so later calls keep the same view and its color.
     */
    private void haveTextView() {
        if (textView == null)
            textView = setTextView();
    }
}
