/*
 * Starts KeyPinCodeActivity the way another app would, passing the user ID and hospital number
 * AES-encrypted in the intent extras, then checks what it hands back. Every exit checked here sets
 * result code 10001 and a MobileCertReturn extra. The extra holds the encrypted key pair after a
 * correct PIN, and an empty string on lockout, a missing key or an unset PIN. Each test resets the
 * backend, stores a key with saveKey and types PINs into the newest alert dialog with enterPin.
 * The tests other than the first mark branch "1" as synced before starting.
 */
package tw.org.norsavia.mobilecert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tw.org.norsavia.mobilecert.RSACipher;
import tw.org.norsavia.mobilecert.TestBackend;
import tw.org.norsavia.mobilecert.UserSingleton;
import tw.org.norsavia.mobilecert.model.UserRsaKeyModel;
import tw.org.norsavia.mobilecert.util.CertNotificationManager;
import tw.org.norsavia.mobilecert.util.FunctionUtil;

/** Key hand-off to other apps: KeyPinCodeActivity started with another app's intent. */
@RunWith(RobolectricTestRunner.class)
public class KeyPinCodeActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestBackend.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void rightPinReturnsEncryptedKeyAndRemindersAreSyncedQuietly() throws Exception {
        RSACipher rsaCipher = new RSACipher();
        saveKey(rsaCipher, "1234");
        KeyPinCodeActivity activity = startFromOtherApp();

        //背景同步：伺服器上本機 60 的憑證（2099/12/31 到期）排入提醒
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Waits until at least one alarm exists, then expects exactly seven; after that, branch
        // "1" no longer asks for a server sync.
        TestBackend.waitFor(() -> !shadowOf(alarmManager).getScheduledAlarms().isEmpty(), "the quiet reminder sync");
        assertEquals(7, shadowOf(alarmManager).getScheduledAlarms().size());
        assertFalse(CertNotificationManager.getInstance(app).shouldServerSync("1"));

        enterPin("1234");
        assertTrue(activity.isFinishing());
        assertEquals(10001, shadowOf(activity).getResultCode());
        //另一個 App 以身分證號為金鑰、URL-safe Base64 解開
        String strReturn = shadowOf(activity).getResultIntent().getStringExtra("MobileCertReturn");
        // Mirrors the key derivation: the SHA-256 of "105" is written as 64 lowercase hex
        // characters, whose bytes 0 to 31 form the AES-256 key and bytes 32 to 47 the IV.
        byte[] sha = hexOfSha256("105").getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha, 0, 32, "AES"), new IvParameterSpec(sha, 32, 16));
        // The returned text uses the URL-safe Base64 alphabet, so the URL decoder is needed here.
        String strModel = new String(cipher.doFinal(Base64.getUrlDecoder().decode(strReturn)), StandardCharsets.UTF_8);
        UserRsaKeyModel model = new Gson().fromJson(strModel, UserRsaKeyModel.class);
        assertEquals(rsaCipher.getPrivateKeyByBase64(), model.getStrPrivateKey());
        assertEquals(rsaCipher.getPublicKey("base64"), model.getStrPublicKey());
    }

    @Test
    public void emptyPinIsNotCountedAndTheFourthWrongPinLocksOutForFifteenMinutes() throws Exception {
        saveKey(new RSACipher(), "1234");
        CertNotificationManager.getInstance(app).markServerSynced("1");
        KeyPinCodeActivity activity = startFromOtherApp();

        // An empty PIN only shows a toast and is not counted. The three wrong PINs that follow
        // keep the activity open, and the fourth locks it out and finishes with an empty return.
        enterPin("");
        assertEquals("請輸入PIN Code", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            enterPin("0000");
            assertEquals("PIN Code 輸入錯誤", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
        enterPin("0000");
        assertEquals("PIN Code 輸入錯誤，錯誤達三次，請15分鐘後再試一次", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(10001, shadowOf(activity).getResultCode());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("MobileCertReturn"));

        //重新開啟：鎖定仍在，正確的 PIN 也不交出金鑰；15 分鐘後才可再試
        activity = startFromOtherApp();
        enterPin("1234");
        assertEquals("PIN Code 輸入錯誤，錯誤達三次，請15分鐘後再試一次", ShadowToast.getTextOfLatestToast());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("MobileCertReturn"));
        UserSingleton userSingleton = UserSingleton.getInstance(app);
        // The lock should end 15 minutes (900000 ms) from now, allowing one minute of slack.
        assertEquals(15 * 60 * 1000L, userSingleton.getLongPinLockUntil() - System.currentTimeMillis(), 60 * 1000L);
        // Moving the lock end to the present clears the lockout, so the same PIN then returns a
        // non-empty value.
        userSingleton.setLongPinLockUntil(System.currentTimeMillis());
        activity = startFromOtherApp();
        enterPin("1234");
        assertFalse(shadowOf(activity).getResultIntent().getStringExtra("MobileCertReturn").isEmpty());
    }

    @Test
    public void noLocalKeyOrNoPinGivesEmptyResult() throws Exception {
        CertNotificationManager.getInstance(app).markServerSynced("1");
        KeyPinCodeActivity activity = startFromOtherApp();
        AlertDialog noCert = null;
        // With no stored key, the activity shows a dialog with this message; the loop picks it out
        // from every dialog shown so far. If none matches, noCert stays null and the click below
        // throws, failing the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "沒有憑證資訊".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                noCert = (AlertDialog) dialog;
            }
        }
        noCert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(10001, shadowOf(activity).getResultCode());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("MobileCertReturn"));

        //有金鑰但尚未設定 PIN
        saveKey(new RSACipher(), null);
        activity = startFromOtherApp();
        enterPin("1234");
        assertEquals("PIN Code尚未設定，請先登入行動憑證設定。", ShadowToast.getTextOfLatestToast());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("MobileCertReturn"));
    }

    /** A00105's key for branch 1 as the dashboard keeps it, the PIN as setPINCodeByAlert encrypts it. */
    private void saveKey(RSACipher rsaCipher, String strPin) {
        UserRsaKeyModel model = new UserRsaKeyModel();
        model.setStrUserId("A00105");
        model.setStrHospNo("1");
        model.setStrDeviceId(TestBackend.DEVICE_ID);
        model.setStrApplyTime("2025-01-05T09:00:00");
        model.setStrPublicKey(rsaCipher.getPublicKey("base64"));
        model.setStrPrivateKey(rsaCipher.getPrivateKeyByBase64());
        if (strPin != null) {
            model.setStrPinCode(new FunctionUtil().encryptByAES(strPin, "105", true));
        }
        UserSingleton.getInstance(app).saveRSAModelToUserDefault(model);
    }

    private KeyPinCodeActivity startFromOtherApp() {
        Intent intent = new Intent().setClassName("tw.org.norsavia.mobilecert", KeyPinCodeActivity.class.getName());
        // Both extras use the empty key and the standard Base64 form, matching how the app
        // encrypts what it sends out.
        intent.putExtra("EnUserId", new FunctionUtil().encryptByAES("A00105", "", false));
        intent.putExtra("EnHospNo", new FunctionUtil().encryptByAES("1", "", false));
        return Robolectric.buildActivity(KeyPinCodeActivity.class, intent).setup().get();
    }

    private static void enterPin(String strPin) {
        // Checks the title first, so typing into some other dialog fails the test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("行動憑證 PIN Code 密碼輸入", String.valueOf(shadowOf(dialog).getTitle()));
        editText(dialog.getWindow().getDecorView()).setText(strPin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, such as toasts and finish,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Depth-first search that returns the first EditText found, or null if the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String hexOfSha256(String strText) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(strText.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, so the 32-byte digest becomes 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
