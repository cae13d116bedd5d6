/*
 * Scans a QR code with the camera and returns its text to the calling activity as a result bundle.
 * init sets the layout, asks for camera permission if needed and starts continuous decoding.
 * onResume and onPause start and stop both the scanner and the EventBus registration, so
 * error-message events show as toasts only while this screen is in front. A decoded code and a
 * press on the back button both end the activity through sendScanQRCodeBack, with a success flag
 * telling the two apart.
 */
package tw.org.norsavia.mobilecert.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.eventbus.EventCenter;

public class QRCodeActivity extends CustomBaseActivity {

  @BindView(R.id.zxingBarcode)
  DecoratedBarcodeView zxingBarcode;
  @BindView(R.id.btnBack)
  Button btnBack;

  @Override
  public void init() {
    setView(R.layout.activity_qrcode);
    requestPermission();
    zxingBarcode.setStatusText("");
    // Decoding is continuous, so the scanner is paused before reporting; otherwise later frames
    // could deliver more results while the activity is finishing.
    zxingBarcode.decodeContinuous(new BarcodeCallback() {
      @Override
      public void barcodeResult(BarcodeResult result) {
        zxingBarcode.pause();
        Log.e("QRCode", "QRCode：" + result.getText());
        sendScanQRCodeBack(true, result.getText());
      }

      @Override
      public void possibleResultPoints(List<ResultPoint> resultPoints) {

      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registration is paired with the unregister in onPause; EventBus throws if the same
    // subscriber registers twice, so the two calls must stay in step.
    EventBus.getDefault().register(this);
    zxingBarcode.resume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
    zxingBarcode.pause();
  }

  @OnClick(R.id.btnBack)
  public void onViewClicked(View view) {
    switch (view.getId()) {
      case R.id.btnBack:
        //掃描失敗
        sendScanQRCodeBack(false, "cancel");
        break;
    }
  }

  @Subscribe
  public void onSuccessEvent(Map<String, Object> event) {
    // event must carry an Integer "type"; if the key is missing, the unboxing cast throws. Only 1000
    // is handled, and its "data" must be a String.
    int type = (int) event.get("type");
    switch (type) {
      case EventCenter.ERROR_MESSAGE:
        Toast.makeText(this, (String) event.get("data"), Toast.LENGTH_LONG).show();
        break;
    }
  }

  // 檢查手機權限-攝影機是否開啟
  private void requestPermission() {
    // Request code 0 here must match the check in onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      // 還沒有取得使用權限要求
      ActivityCompat.requestPermissions(this,
          new String[] {android.Manifest.permission.CAMERA},
          0);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // An interrupted request arrives with an empty array and is asked again. Any answer, granted
    // or denied, takes the else branch and resumes the scanner.
    if (requestCode == 0 && grantResults.length < 1) {
      requestPermission();
    } else {
      zxingBarcode.resume();
    }
  }

  // 回傳結果
  private void sendScanQRCodeBack(Boolean isSuccess, String result) {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putBoolean("Scuess", isSuccess);
    bundle.putString("Result", result);
    intent.putExtras(bundle);
    // The result code is RESULT_OK for both scans and cancels, so callers must read the Scuess
    // boolean, under that exact key, to tell them apart.
    setResult(RESULT_OK, intent);
    finish();
  }
}
