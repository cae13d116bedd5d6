/*
 * Binds SetUpActivity's layout views to its fields and routes clicks on six of them to the
 * activity's onViewClicked. The constructor looks up 29 required views under the given root and
 * throws if any id is absent or of the wrong type. For each clickable view it also keeps the view
 * privately and attaches a debouncing listener. unbind reverses this: it clears the target, nulls
 * every bound field, then detaches and drops the six listeners. It may run only once per binding.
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

public class SetUpActivity_ViewBinding implements Unbinder {
  private SetUpActivity target;

  /**
   * These six fields hold the views that carry listeners, apart from the activity's own fields, so
   * unbind can still reach them after nulling those.
   */
  private View llDeviceIdClickView;

  private View btnUnlockClickView;

  private View btnDeviceBindClickView;

  private View btnApplyCertClickView;

  private View btnLocalCertsClickView;

  private View btnLogOutClickView;

  /**
   * Searches from the window's decor view, so the activity's content view must already be set;
   * otherwise the first required lookup throws.
   */
  public SetUpActivity_ViewBinding(SetUpActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SetUpActivity_ViewBinding(final SetUpActivity target, View source) {
    this.target = target;

    View view;
    // Lookups run in order and stop at the first failure. A missing id throws
    // IllegalStateException naming the quoted field and leaves every later field unassigned.
    target.llHeader = Utils.findRequiredViewAsType(source, R.id.llHeader, "field 'llHeader'", LinearLayout.class);
    target.tvHeaderSubtitle = Utils.findRequiredViewAsType(source, R.id.tvHeaderSubtitle, "field 'tvHeaderSubtitle'", TextView.class);
    target.tvChipHospital = Utils.findRequiredViewAsType(source, R.id.tvChipHospital, "field 'tvChipHospital'", TextView.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipeRefresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    target.tvAvatar = Utils.findRequiredViewAsType(source, R.id.tvAvatar, "field 'tvAvatar'", TextView.class);
    target.tvUserNameContent = Utils.findRequiredViewAsType(source, R.id.tvUserNameContent, "field 'tvUserNameContent'", TextView.class);
    target.tvDepart = Utils.findRequiredViewAsType(source, R.id.tvDepart, "field 'tvDepart'", TextView.class);
    target.tvUserIdContent = Utils.findRequiredViewAsType(source, R.id.tvUserIdContent, "field 'tvUserIdContent'", TextView.class);
    target.llStatusBadge = Utils.findRequiredViewAsType(source, R.id.llStatusBadge, "field 'llStatusBadge'", LinearLayout.class);
    target.imgStatusBadge = Utils.findRequiredViewAsType(source, R.id.imgStatusBadge, "field 'imgStatusBadge'", ImageView.class);
    target.tvStatusContent = Utils.findRequiredViewAsType(source, R.id.tvStatusContent, "field 'tvStatusContent'", TextView.class);
    target.tvStatusCaption = Utils.findRequiredViewAsType(source, R.id.tvStatusCaption, "field 'tvStatusCaption'", TextView.class);
    target.tvValidityValue = Utils.findRequiredViewAsType(source, R.id.tvValidityValue, "field 'tvValidityValue'", TextView.class);
    target.tvExpiryNote = Utils.findRequiredViewAsType(source, R.id.tvExpiryNote, "field 'tvExpiryNote'", TextView.class);
    // The device-id row is a LinearLayout but still clickable, so it goes through findRequiredView
    // and castView. The untyped View is kept for the listener, and the cast one fills the field.
    view = Utils.findRequiredView(source, R.id.llDeviceId, "field 'llDeviceId' and method 'onViewClicked'");
    target.llDeviceId = Utils.castView(view, R.id.llDeviceId, "field 'llDeviceId'", LinearLayout.class);
    llDeviceIdClickView = view;
    // Every listener forwards to the same onViewClicked, which must branch on the view id. The
    // debouncing base drops a second tap that lands before the main thread has re-enabled clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvDeviceIdValue = Utils.findRequiredViewAsType(source, R.id.tvDeviceIdValue, "field 'tvDeviceIdValue'", TextView.class);
    target.tvBindDeviceValue = Utils.findRequiredViewAsType(source, R.id.tvBindDeviceValue, "field 'tvBindDeviceValue'", TextView.class);
    target.tvPinNote = Utils.findRequiredViewAsType(source, R.id.tvPinNote, "field 'tvPinNote'", TextView.class);
    // btnUnlock, btnDeviceBind, btnApplyCert, btnLocalCerts and btnLogOut are cast to
    // LinearLayout, so the layout must declare each as LinearLayout or a subclass; a Button there
    // would make castView throw.
    view = Utils.findRequiredView(source, R.id.btnUnlock, "field 'btnUnlock' and method 'onViewClicked'");
    target.btnUnlock = Utils.castView(view, R.id.btnUnlock, "field 'btnUnlock'", LinearLayout.class);
    btnUnlockClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Only the rows carry listeners; their icon and label children are bound as plain fields with
    // no click handling of their own.
    target.imgUnlock = Utils.findRequiredViewAsType(source, R.id.imgUnlock, "field 'imgUnlock'", ImageView.class);
    target.tvUnlock = Utils.findRequiredViewAsType(source, R.id.tvUnlock, "field 'tvUnlock'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnDeviceBind, "field 'btnDeviceBind' and method 'onViewClicked'");
    target.btnDeviceBind = Utils.castView(view, R.id.btnDeviceBind, "field 'btnDeviceBind'", LinearLayout.class);
    btnDeviceBindClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.imgDeviceBind = Utils.findRequiredViewAsType(source, R.id.imgDeviceBind, "field 'imgDeviceBind'", ImageView.class);
    target.tvDeviceBind = Utils.findRequiredViewAsType(source, R.id.tvDeviceBind, "field 'tvDeviceBind'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnApplyCert, "field 'btnApplyCert' and method 'onViewClicked'");
    target.btnApplyCert = Utils.castView(view, R.id.btnApplyCert, "field 'btnApplyCert'", LinearLayout.class);
    btnApplyCertClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.imgApplyCert = Utils.findRequiredViewAsType(source, R.id.imgApplyCert, "field 'imgApplyCert'", ImageView.class);
    target.tvApplyCert = Utils.findRequiredViewAsType(source, R.id.tvApplyCert, "field 'tvApplyCert'", TextView.class);
    // btnLocalCerts and btnLogOut have no icon or label child bound, unlike the three rows above.
    view = Utils.findRequiredView(source, R.id.btnLocalCerts, "field 'btnLocalCerts' and method 'onViewClicked'");
    target.btnLocalCerts = Utils.castView(view, R.id.btnLocalCerts, "field 'btnLocalCerts'", LinearLayout.class);
    btnLocalCertsClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnLogOut, "field 'btnLogOut' and method 'onViewClicked'");
    target.btnLogOut = Utils.castView(view, R.id.btnLogOut, "field 'btnLogOut'", LinearLayout.class);
    btnLogOutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SetUpActivity target = this.target;
    // A second unbind finds the target already null and throws, because target is cleared before
    // any field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All 29 fields are nulled, so the activity no longer points at its views after unbinding; any
    // of its code that runs later must not touch them.
    target.llHeader = null;
    target.tvHeaderSubtitle = null;
    target.tvChipHospital = null;
    target.swipeRefresh = null;
    target.tvAvatar = null;
    target.tvUserNameContent = null;
    target.tvDepart = null;
    target.tvUserIdContent = null;
    target.llStatusBadge = null;
    target.imgStatusBadge = null;
    target.tvStatusContent = null;
    target.tvStatusCaption = null;
    target.tvValidityValue = null;
    target.tvExpiryNote = null;
    target.llDeviceId = null;
    target.tvDeviceIdValue = null;
    target.tvBindDeviceValue = null;
    target.tvPinNote = null;
    target.btnUnlock = null;
    target.imgUnlock = null;
    target.tvUnlock = null;
    target.btnDeviceBind = null;
    target.imgDeviceBind = null;
    target.tvDeviceBind = null;
    target.btnApplyCert = null;
    target.imgApplyCert = null;
    target.tvApplyCert = null;
    target.btnLocalCerts = null;
    target.btnLogOut = null;

    // Listeners are removed before their holders are nulled. Each anonymous listener holds the
    // activity and would otherwise stay attached to its view.
    llDeviceIdClickView.setOnClickListener(null);
    llDeviceIdClickView = null;
    btnUnlockClickView.setOnClickListener(null);
    btnUnlockClickView = null;
    btnDeviceBindClickView.setOnClickListener(null);
    btnDeviceBindClickView = null;
    btnApplyCertClickView.setOnClickListener(null);
    btnApplyCertClickView = null;
    btnLocalCertsClickView.setOnClickListener(null);
    btnLocalCertsClickView = null;
    btnLogOutClickView.setOnClickListener(null);
    btnLogOutClickView = null;
  }
}
