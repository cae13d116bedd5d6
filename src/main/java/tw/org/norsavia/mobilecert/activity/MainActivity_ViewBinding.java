/*
 * Wires MainActivity's layout views into its fields and sends clicks from five of them to the
 * activity's single onViewClicked handler. The constructor looks up each required view under a
 * root view and assigns it to the matching field. For each clickable view, it also keeps the view
 * in a private field and installs a debouncing listener. unbind later nulls the activity's fields
 * and detaches those listeners. The binding must be built after the activity's content view is in
 * place, and unbind may run only once.
 */
package tw.org.norsavia.mobilecert.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tw.org.norsavia.mobilecert.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Each *ClickView field keeps the view that carries a listener, so unbind can still remove that
   * listener after it has nulled the activity's own field for the same view.
   */
  private View loginClickView;

  private View sendEmailClickView;

  private View tabAccountClickView;

  private View tabCloudClickView;

  private View cloudLoginClickView;

  /**
   * Uses the window's decor view as the search root, so every id is searched across the whole
   * window; if the layout has not been set yet, the first required lookup throws.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws IllegalStateException naming the quoted field when the id is
    // absent or the view has another type. A layout change that drops or retypes a view therefore
    // fails here, at binding time, rather than later as a null field.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.etAccount = Utils.findRequiredViewAsType(source, R.id.etAccount, "field 'etAccount'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.etPassword, "field 'etPassword'", EditText.class);
    // Clickable views are fetched first as plain View, so the same reference can be cast for the
    // field and also kept for the listener.
    view = Utils.findRequiredView(source, R.id.btnLogin, "field 'btnLogin' and method 'onViewClicked'");
    target.btnLogin = Utils.castView(view, R.id.btnLogin, "field 'btnLogin'", Button.class);
    loginClickView = view;
    // All five listeners call the same onViewClicked, which must tell the sources apart by view
    // id. The debouncing base ignores a further click until the main thread has processed the
    // first one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.spHosp = Utils.findRequiredViewAsType(source, R.id.spHosp, "field 'spHosp'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.btnSendEmail, "field 'btnSendEmail' and method 'onViewClicked'");
    target.btnSendEmail = Utils.castView(view, R.id.btnSendEmail, "field 'btnSendEmail'", Button.class);
    sendEmailClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvTabAccount, "field 'tvTabAccount' and method 'onViewClicked'");
    target.tvTabAccount = Utils.castView(view, R.id.tvTabAccount, "field 'tvTabAccount'", TextView.class);
    tabAccountClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvTabCloud, "field 'tvTabCloud' and method 'onViewClicked'");
    target.tvTabCloud = Utils.castView(view, R.id.tvTabCloud, "field 'tvTabCloud'", TextView.class);
    tabCloudClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.groupAccount = Utils.findRequiredViewAsType(source, R.id.groupAccount, "field 'groupAccount'", Group.class);
    target.etCloudAccount = Utils.findRequiredViewAsType(source, R.id.etCloudAccount, "field 'etCloudAccount'", EditText.class);
    target.tvCloudRemember = Utils.findRequiredViewAsType(source, R.id.tvCloudRemember, "field 'tvCloudRemember'", TextView.class);
    target.swCloudRemember = Utils.findRequiredViewAsType(source, R.id.swCloudRemember, "field 'swCloudRemember'", Switch.class);
    view = Utils.findRequiredView(source, R.id.btnCloudLogin, "field 'btnCloudLogin' and method 'onViewClicked'");
    target.btnCloudLogin = Utils.castView(view, R.id.btnCloudLogin, "field 'btnCloudLogin'", Button.class);
    cloudLoginClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvRememberSave = Utils.findRequiredViewAsType(source, R.id.tvRememberSave, "field 'tvRememberSave'", TextView.class);
    target.swSave = Utils.findRequiredViewAsType(source, R.id.swSave, "field 'swSave'", Switch.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tvVersion, "field 'tvVersion'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is read into a local and the field is nulled before anything else. A second call
    // then hits the null check and throws instead of clearing the fields again.
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.etAccount = null;
    target.etPassword = null;
    target.btnLogin = null;
    target.spHosp = null;
    target.btnSendEmail = null;
    target.tvTabAccount = null;
    target.tvTabCloud = null;
    target.groupAccount = null;
    target.etCloudAccount = null;
    target.tvCloudRemember = null;
    target.swCloudRemember = null;
    target.btnCloudLogin = null;
    target.tvRememberSave = null;
    target.swSave = null;
    target.tvVersion = null;

    // Detaching the listeners drops the anonymous callbacks, each of which holds the activity, so
    // these views no longer keep it reachable.
    loginClickView.setOnClickListener(null);
    loginClickView = null;
    sendEmailClickView.setOnClickListener(null);
    sendEmailClickView = null;
    tabAccountClickView.setOnClickListener(null);
    tabAccountClickView = null;
    tabCloudClickView.setOnClickListener(null);
    tabCloudClickView = null;
    cloudLoginClickView.setOnClickListener(null);
    cloudLoginClickView = null;
  }
}
