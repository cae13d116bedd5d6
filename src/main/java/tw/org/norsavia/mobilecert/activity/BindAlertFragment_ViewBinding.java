/*
 * Connects BindAlertFragment's views once its layout exists: the constructor looks up btnEnter,
 * btnCancel and etBindVerify in the source view, stores them in the fragment's fields and routes
 * both buttons' clicks to onViewClicked through debouncing listeners. unbind reverses this by
 * clearing the fields and listeners, and may be called only once.
 */
package tw.org.norsavia.mobilecert.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tw.org.norsavia.mobilecert.R;

public class BindAlertFragment_ViewBinding implements Unbinder {
  private BindAlertFragment target;

  private View btnEnterView;
  private View btnCancelView;

  public BindAlertFragment_ViewBinding(final BindAlertFragment target, View source) {
    this.target = target;

    View view;
    // The description string is used in the error raised when a required view is missing from the
    // layout.
    view = Utils.findRequiredView(source, R.id.btnEnter, "field 'btnEnter' and method 'onViewClicked'");
    target.btnEnter = Utils.castView(view, R.id.btnEnter, "field 'btnEnter'", Button.class);
    btnEnterView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so one quick double tap does not send
    // the bind request twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onViewClicked'");
    target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", Button.class);
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.etBindVerify = Utils.findRequiredViewAsType(source, R.id.etBindVerify, "field 'etBindVerify'", EditText.class);
  }

  @Override
  public void unbind() {
    BindAlertFragment target = this.target;
    // A second call throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnEnter = null;
    target.btnCancel = null;
    target.etBindVerify = null;

    // Removing the listeners means the views no longer reach the fragment through the anonymous
    // classes that hold it.
    btnEnterView.setOnClickListener(null);
    btnEnterView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
