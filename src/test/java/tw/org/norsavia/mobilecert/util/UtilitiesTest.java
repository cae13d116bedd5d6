/*
 * Exercises four helper classes directly, and the startup path of MainActivity, under Robolectric;
 * each test starts from TestBackend.reset() and the shared application. Signing is checked round
 * trip with RSACipher keys, and encryption by decrypting independently with the JDK. JSON parsing
 * is checked against a one-item tagged array. The network check is tested by removing all
 * networks, after which both the checker and the login screen's startup calls must stop at a
 * toast.
 */
package tw.org.norsavia.mobilecert.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.RSACipher;
import tw.org.norsavia.mobilecert.TestBackend;
import tw.org.norsavia.mobilecert.activity.MainActivity;
import tw.org.norsavia.mobilecert.model.BranchInfoModel;
import tw.org.norsavia.mobilecert.util.encrypt.KeyStoreHelper;
import tw.org.norsavia.mobilecert.util.rsa.RSASignature;
import tw.org.norsavia.mobilecert.util.tools.JSONParser;
import tw.org.norsavia.mobilecert.util.tools.NetworkChecker;

/** The utilities no screen calls yet: RSASignature, KeyStoreHelper, JSONParser, NetworkChecker. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private Application app;

    @Before
    public void setUp() {
        TestBackend.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void rsaSignatureSignsWithTheAppsKeyPairAndChecksIt() throws Exception {
        RSACipher rsaCipher = new RSACipher();
        String strPublicKey = rsaCipher.getPublicKey("base64");
        // Signs with the private key of the same RSACipher whose public key verifies the signature
        // below.
        String strSign = RSASignature.sign("行動憑證簽章", rsaCipher.getPrivateKeyByBase64(), "UTF-8");

        assertTrue(RSASignature.doCheck("行動憑證簽章", strSign, strPublicKey, "UTF-8"));
        // Without the charset argument it must still verify this text.
        assertTrue(RSASignature.doCheck("行動憑證簽章", strSign, strPublicKey));
        // An extra trailing character, or another RSACipher's public key, must fail; a malformed
        // private key makes sign return null rather than throw.
        assertFalse(RSASignature.doCheck("行動憑證簽章。", strSign, strPublicKey));
        assertFalse(RSASignature.doCheck("行動憑證簽章", strSign, new RSACipher().getPublicKey("base64")));
        assertNull(RSASignature.sign("行動憑證簽章", "not a key", "UTF-8"));
    }

    @Test
    public void keyStoreHelperWithoutAndroidKeyStoreUsesItsFixedAesKey() throws Exception {
        //AndroidKeyStore 不存在：建構時略過，加解密只用由 "MobileCert" 導出的 AES 金鑰
        String strEncrypted = new KeyStoreHelper(app).encrypt("A123456789");

        // Rebuilds the expected key: the SHA-256 of "MobileCert" is split in two, the first 16
        // bytes as an AES-128 key and the last 16 as the CBC IV.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest("MobileCert".getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(sha, 0, key, 0, 16);
        System.arraycopy(sha, 16, iv, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // The MIME decoder tolerates line breaks in the Base64 output.
        assertEquals("A123456789", new String(cipher.doFinal(Base64.getMimeDecoder().decode(strEncrypted)), StandardCharsets.UTF_8));

        assertEquals("A123456789", new KeyStoreHelper(app).decrypt(strEncrypted));
        // Input that is not valid ciphertext yields an empty string rather than an exception.
        assertEquals("", new KeyStoreHelper(app).decrypt("bm90IGNpcGhlcg=="));
    }

    @Test
    public void jsonParserReadsTaggedArrayAsTheModelClass() {
        String strJson = "{\"d\":[{\"BranchNo\":\"1\",\"Remark\":\"台中院區\"}]}";
        // Reads the array under key "d"; the JSON field Remark must land in strRemark.
        List<BranchInfoModel> branches = new JSONParser().getJSONArrayData(strJson, BranchInfoModel.class, "d");
        assertEquals("台中院區", branches.get(0).getStrRemark());
    }

    @Test
    public void offlineShowsMessageAndSendsNoRequest() {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with a network connected; clearing all networks makes the checker
        // report none.
        assertTrue(NetworkChecker.getInstance(app).isNetworkAvailable());
        shadowOf(connectivityManager).clearAllNetworks();

        // setErrorText returns the checker for chaining, and a failed check shows that text as a
        // toast.
        assertFalse(NetworkChecker.getInstance(app).setErrorText("請開啟網路").isNetworkAvailable());
        assertEquals("請開啟網路", ShadowToast.getTextOfLatestToast());

        //登入頁啟動時的版本檢查與院區清單：只出現離線訊息，未送出請求（沒有載入中對話框）
        ShadowToast.reset();
        // After the reset, only MainActivity's startup toasts count: two, one for the version
        // check and one for the branch list, with no loading dialog and no branches loaded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("偵測不到網路", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spHosp)).getCount());
    }
}
