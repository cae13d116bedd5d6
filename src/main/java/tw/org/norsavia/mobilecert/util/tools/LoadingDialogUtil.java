/*
 * Shows a modal, untitled, transparent dialog holding a spinner from the SpinKit library. The
 * constructor prepares the dialog; show builds a full-size centered layout with a newly made
 * spinner on each call, and dismiss empties that layout before closing. Fields are protected so a
 * subclass can change the spinner's color, sprite or drawable and add its own views to the same
 * layout.
 */
package tw.org.norsavia.mobilecert.util.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.FadingCircle;

public class LoadingDialogUtil {
    private Context context;
    public Dialog dialog;
    protected SpinKitView spinKitView;
    protected LinearLayout layout;
    protected int color = Color.WHITE;
    protected Sprite sprite;
    protected Drawable drawable;


    public LoadingDialogUtil(Context context) {
        this.context = context;
        init();
    }

    /**
     * requestWindowFeature must run before any content is set. Because the dialog is not
     * cancelable, the back button and outside taps cannot close it; only dismiss does.
     */
    private void init() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
    }

    protected LinearLayout setLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(getParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    /**
     * The default is FadingCircle; a sprite overrides it and a drawable overrides both, because
     * they are applied in that order.
     */
    protected SpinKitView setSpinKitView() {
        SpinKitView spinKitView = new SpinKitView(context);
        spinKitView.setLayoutParams(getParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        spinKitView.setColor(color);
        spinKitView.setIndeterminateDrawable(new FadingCircle());
        if (sprite != null)
            spinKitView.setIndeterminateDrawable(sprite);

        if (drawable != null)
            spinKitView.setIndeterminateDrawable(drawable);
        return spinKitView;
    }

    public void show() {
        if (layout != null) {
            layout.removeAllViews();
            layout = null;
        }
        layout = setLayout();
        spinKitView = setSpinKitView();
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(spinKitView);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Does nothing unless the dialog is showing, so a second call or a call before show has no
     * effect.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            layout.removeAllViews();
            layout = null;
            dialog.dismiss();
        }
    }

    /**
     * Width and height are either pixel sizes or the MATCH_PARENT or WRAP_CONTENT constants.
     */
    protected LinearLayout.LayoutParams getParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }
}
