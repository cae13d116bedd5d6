/*
 * Fills LocalCertListActivity's annotated fields from the views with matching IDs under a root
 * view and sends btnClose clicks to onViewClicked. Each required lookup throws if its view is
 * missing or has the wrong type, so the layout must define all four IDs. unbind reverses the
 * wiring once and refuses a second call.
 */
package tw.org.norsavia.mobilecert.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tw.org.norsavia.mobilecert.R;

public class LocalCertListActivity_ViewBinding implements Unbinder {
  private LocalCertListActivity target;

  private View btnCloseClickView;

  public LocalCertListActivity_ViewBinding(LocalCertListActivity target) {
    // The decor view is used as the root, so the activity's content must already be set, as
    // setView does before binding.
    this(target, target.getWindow().getDecorView());
  }

  public LocalCertListActivity_ViewBinding(LocalCertListActivity target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnClose, "field 'btnClose' and method 'onViewClicked'");
    target.btnClose = Utils.castView(view, R.id.btnClose, "field 'btnClose'", ImageView.class);
    // The clicked view is kept so unbind can detach its listener later.
    btnCloseClickView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap calls
    // onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipeRefresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    target.llCards = Utils.findRequiredViewAsType(source, R.id.llCards, "field 'llCards'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    LocalCertListActivity target = this.target;
    // target is cleared below, so a second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.btnClose = null;
    target.swipeRefresh = null;
    target.llCards = null;

    // Removing the listener means the button no longer holds this binding or, through it, the
    // activity.
    btnCloseClickView.setOnClickListener(null);
    btnCloseClickView = null;
  }
}
