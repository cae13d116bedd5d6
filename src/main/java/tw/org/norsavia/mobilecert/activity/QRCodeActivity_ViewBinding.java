/*
 * Binds QRCodeActivity's barcode view and back button to its fields and sends back-button clicks
 * to onViewClicked; unbind clears both fields and removes the listener.
 */
package tw.org.norsavia.mobilecert.activity;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import tw.org.norsavia.mobilecert.R;

public class QRCodeActivity_ViewBinding implements Unbinder {
  private QRCodeActivity target;

  private View btnBackClickView;

  public QRCodeActivity_ViewBinding(QRCodeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public QRCodeActivity_ViewBinding(final QRCodeActivity target, View source) {
    this.target = target;

    View view;
    target.zxingBarcode = Utils.findRequiredViewAsType(source, R.id.zxingBarcode, "field 'zxingBarcode'", DecoratedBarcodeView.class);
    // The back button is kept in btnBackClickView so unbind can detach its listener after the
    // field is nulled. A missing or differently typed view throws here.
    view = Utils.findRequiredView(source, R.id.btnBack, "field 'btnBack' and method 'onViewClicked'");
    target.btnBack = Utils.castView(view, R.id.btnBack, "field 'btnBack'", Button.class);
    btnBackClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    QRCodeActivity target = this.target;
    // A second unbind throws, because the target is nulled before any field is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.zxingBarcode = null;
    target.btnBack = null;

    btnBackClickView.setOnClickListener(null);
    btnBackClickView = null;
  }
}
