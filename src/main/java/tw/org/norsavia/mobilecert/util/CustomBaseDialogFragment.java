/*
 * Base dialog that builds its content once, through init() and setView, and returns that same View
 * on later onCreateView calls.
 */
package tw.org.norsavia.mobilecert.util;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;

public abstract class CustomBaseDialogFragment extends DialogFragment {

    protected View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On first creation the dialog is made non-cancelable. init() has to assign view,
        // otherwise null is returned.
        if (view == null) {
            setCancelable(false);
            init();
        } else {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // The kept View may still be attached to its previous container, and it must be
            // detached before being returned to be added again.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    protected abstract void init();

    public void setView(int resId) {
        // requestWindowFeature only works before the dialog's content is set, so setView belongs
        // in init(). Inflating with a null parent lets the view move between containers.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        view = LayoutInflater.from(getActivity()).inflate(resId, null);
        ButterKnife.bind(this, view);
    }
}
