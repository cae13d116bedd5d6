/*
 * Robolectric test of QRCodeActivity, which asks for the camera permission when it starts. A
 * decoded result fed to the BarcodeView callback finishes the screen with RESULT_OK, the text
 * under "Result" and "Scuess" true. The back button finishes it with "cancel" and "Scuess" false.
 * A QR event sent through EventCenter must not appear as a toast.
 */
package tw.org.norsavia.mobilecert.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.org.norsavia.mobilecert.TestBackend;
import tw.org.norsavia.mobilecert.eventbus.EventCenter;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    @Before
    public void setUp() {
        // Resets the backend before each test.
        TestBackend.reset();
    }

    // 18: no camera frame under Robolectric, so the decoded text goes through the BarcodeCallback the screen registers
    @Test
    public void scanAsksCameraAndReturnsResultOrCancel() throws Exception {
        // the intent SetUpActivity's ResultContract sends
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeActivity.class);
        QRCodeActivity scan = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        // Only the camera permission may be requested.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(scan).getLastRequestedPermission().requestedPermissions);

        // Robolectric gives no camera frames, so the callback the screen registered is read from
        // BarcodeView's private "callback" field; this breaks if the library renames that field.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) field.get(scan.zxingBarcode.getBarcodeView());
        // A QR_CODE result carrying only the text, with no raw bytes or result points.
        callback.barcodeResult(new BarcodeResult(new Result("QR-TEXT", null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("QR-TEXT", shadowOf(scan).getResultIntent().getStringExtra("Result"));
        assertTrue(shadowOf(scan).getResultIntent().getBooleanExtra("Scuess", false));

        QRCodeActivity back = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        //掃到的文字經事件中心送出：不是錯誤訊息，畫面不跳出它
        EventCenter.getInstance().sendQRCodeEvent("QR-TEXT");
        // The idle delivers the event to the screen before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("QR-TEXT", ShadowToast.getTextOfLatestToast());
        // The back button must give a cancel result without any scan.
        back.btnBack.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(back.isFinishing());
        assertEquals("cancel", shadowOf(back).getResultIntent().getStringExtra("Result"));
        assertFalse(shadowOf(back).getResultIntent().getBooleanExtra("Scuess", true));
    }
}
