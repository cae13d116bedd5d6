/*
 * Robolectric tests of SetUpActivity, the dashboard reached by a real login from MainActivity
 * through the login helper. showCerts feeds a built certificate list through EventCenter as an
 * AES-encrypted result. The tests can then check, without a server round trip, how the screen
 * picks a certificate for this device and sets its status, caption, bind and apply tiles, alerts
 * and unlock button. Other tests cover binding from a QR result, the BindAlert fragment after
 * recreation, key pair creation on apply, PIN setting, unlock, copying the device id, the local
 * certificate list, logout and mock preview mode. click and idle drain the main looper, and
 * TestBackend.waitFor polls for answers from other threads.
 */
package tw.org.norsavia.mobilecert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.org.norsavia.mobilecert.TestBackend.DEVICE_ID;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.TestBackend;
import tw.org.norsavia.mobilecert.UserSingleton;
import tw.org.norsavia.mobilecert.eventbus.EventCenter;
import tw.org.norsavia.mobilecert.model.BasiceModel;
import tw.org.norsavia.mobilecert.model.UserRsaKeyModel;
import tw.org.norsavia.mobilecert.util.FunctionUtil;

@RunWith(RobolectricTestRunner.class)
public class SetUpActivityTest {

    /**
     * The application context, used for UserSingleton lookups, string and color resources, and the
     * clipboard.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    // 7
    @Test
    public void statusShowsAndPullToRefreshReloads() throws Exception {
        // A00103 starts with a submitted application, so the status becomes the in-review text.
        SetUpActivity setUp = login("A00103", "pw103");
        waitStatus(setUp, "審核中");
        assertEquals(context.getString(R.string.dash_caption_applying_submitted), setUp.tvStatusCaption.getText().toString());
        assertEquals("未生效", setUp.tvValidityValue.getText().toString());
        assertEquals(DEVICE_ID, setUp.tvDeviceIdValue.getText().toString());
        // The bound-device row shows a comma-joined device description.
        assertEquals("DC2,robolectric,robolectric,35", setUp.tvBindDeviceValue.getText().toString());
        assertEquals("黃美玲", setUp.tvUserNameContent.getText().toString());

        // StubServer.approve changes the server's record; only the refresh makes the screen load
        // it again.
        StubServer.approve("A00103", "1");
        pullToRefresh(setUp.swipeRefresh);
        // approved with a key this phone does not hold
        waitStatus(setUp, "憑證已遺失");
        // The spinner set by pullToRefresh must be turned off once the reload has been shown.
        assertFalse(setUp.swipeRefresh.isRefreshing());
        assertEquals(context.getString(R.string.dash_caption_lost), setUp.tvStatusCaption.getText().toString());
        // Validity runs from today to today plus 365 days, each written as LocalDate text with '-'
        // replaced by '/', joined by " ～ ".
        assertEquals(LocalDate.now().toString().replace('-', '/') + " ～ "
                + LocalDate.now().plusDays(365).toString().replace('-', '/'), setUp.tvValidityValue.getText().toString());
    }

    // checkCertInfo: device filtering, status priority, tiles
    @Test
    public void statusBranchesAndTiles() {
        SetUpActivity setUp = login("A00101", "pw101");
        waitStatus(setUp, "申請中");

        // another device's 50 is dropped, the unbound 10 kept
        showCerts(setUp, cert("50", "OTHERDEVICE", "K"), cert("10", "", ""));
        // Unbound and applying: the bind tile is primary and apply secondary, pointing the user at
        // binding first.
        assertStatus(setUp, "申請中", R.string.dash_caption_applying_unbound);
        assertTiles(setUp, "P", "S");
        // Bound but with no key: bind is disabled, apply is primary and an alert offers to apply.
        showCerts(setUp, cert("10", DEVICE_ID, ""));
        assertStatus(setUp, "申請中", R.string.dash_caption_applying_bound);
        assertEquals("尚未申請憑證，點選確定可直接申請憑證", alertMessage());
        assertTiles(setUp, "D", "P");
        // A 50 with a key while the phone holds none reads as lost; apply becomes primary again.
        showCerts(setUp, cert("50", DEVICE_ID, "K"));
        assertStatus(setUp, "憑證已遺失", R.string.dash_caption_lost);
        assertTiles(setUp, "S", "P");
        // A submitted application disables both tiles and keeps the unlock button hidden.
        showCerts(setUp, cert("10", DEVICE_ID, "K"));
        assertStatus(setUp, "審核中", R.string.dash_caption_applying_submitted);
        assertTiles(setUp, "D", "D");
        assertEquals(View.GONE, setUp.btnUnlock.getVisibility());
        // 60 shows the lock alert and the unlock button; the next list hides the button again, so
        // it follows each new list.
        showCerts(setUp, cert("60", DEVICE_ID, "K"));
        assertStatus(setUp, "憑證鎖住中", R.string.dash_caption_locked);
        assertEquals("憑證上鎖，請聯繫醫事室進行解鎖", alertMessage());
        assertEquals(View.VISIBLE, setUp.btnUnlock.getVisibility());
        showCerts(setUp, cert("71", DEVICE_ID, "K"));
        assertStatus(setUp, "作廢處理中", R.string.dash_caption_revoking);
        assertEquals(View.GONE, setUp.btnUnlock.getVisibility());
        showCerts(setUp, cert("75", DEVICE_ID, "K"));
        assertStatus(setUp, "處理中", R.string.dash_caption_pending);

        // 10 before 70/71 before 75 before 80-82
        showCerts(setUp, cert("82", DEVICE_ID, "K"), cert("75", DEVICE_ID, "K"), cert("70", DEVICE_ID, "K"), cert("10", "", ""));
        // An unbound 10 outranks every bound 82, 75 and 70 in the list.
        assertStatus(setUp, "申請中", R.string.dash_caption_applying_unbound);
        // Without the 10, 70 wins over 75 and 82; in the next list, 75 wins over 81.
        showCerts(setUp, cert("82", DEVICE_ID, "K"), cert("75", DEVICE_ID, "K"), cert("70", DEVICE_ID, "K"));
        assertStatus(setUp, "作廢處理中", R.string.dash_caption_revoking);
        showCerts(setUp, cert("81", DEVICE_ID, "K"), cert("75", DEVICE_ID, "K"));
        assertStatus(setUp, "處理中", R.string.dash_caption_pending);

        // Once key K is stored for branch 1, a lone 81 reads as revoked, shows its alert and
        // removes that stored key.
        saveKey("A00101", "K");
        showCerts(setUp, cert("81", DEVICE_ID, "K"));
        assertStatus(setUp, "已廢止", R.string.dash_caption_revoked);
        assertEquals("憑證已廢止，請重新申請憑證", alertMessage());
        assertNull(UserSingleton.getInstance(context).getUserRsaKeyModel("A00101", "1"));

        // nothing for this device: the alert, and the screen keeps what it showed
        showCerts(setUp, cert("50", "OTHERDEVICE", "K"), cert("60", "", "K"));
        // Both entries are filtered out: one belongs to another device, and the unbound one is not
        // an application.
        assertEquals("裝置尚未申請憑證，請洽醫事室", alertMessage());
        assertStatus(setUp, "已廢止", R.string.dash_caption_revoked);
    }

    // 50: the local key picks the certificate; expiry by calendar day
    @Test
    public void keyMatchAndExpiryByCalendarDay() {
        SetUpActivity setUp = login("A00101", "pw101");
        waitStatus(setUp, "申請中");
        // The phone now holds key MINE for branch 1, so a certificate matches only when its
        // publicKey is MINE.
        saveKey("A00101", "MINE");

        showCerts(setUp, cert("50", DEVICE_ID, "OTHER"));
        // The only certificate for this device has another key, so the screen reports a key
        // mismatch.
        assertStatus(setUp, "憑證不符", R.string.dash_caption_keydiff);
        assertTiles(setUp, "S", "P");
        // With two 50s, the one carrying the stored key is picked even though it comes second.
        showCerts(setUp, cert("50", DEVICE_ID, "OTHER"), cert("50", DEVICE_ID, "MINE", 100));
        assertStatus(setUp, "正常", R.string.dash_caption_ok);
        assertTiles(setUp, "D", "D");
        // 100 days left shows no expiry note; 10 days left shows it.
        assertEquals(View.GONE, setUp.tvExpiryNote.getVisibility());
        showCerts(setUp, cert("50", DEVICE_ID, "MINE", 10));
        assertEquals(View.VISIBLE, setUp.tvExpiryNote.getVisibility());
        // the last day is still valid
        showCerts(setUp, cert("50", DEVICE_ID, "MINE", 0));
        assertStatus(setUp, "正常", R.string.dash_caption_ok);
        // One day past the end date reads as expired and moves apply back to primary.
        showCerts(setUp, cert("50", DEVICE_ID, "MINE", -1));
        assertStatus(setUp, "憑證已過期", R.string.dash_caption_expired);
        assertTiles(setUp, "S", "P");
    }

    // 8, and 9's refusal before a device is bound
    @Test
    public void deviceBindFromQrCode() {
        SetUpActivity setUp = login("A00101", "pw101");
        waitStatus(setUp, "申請中");
        // Applying before any device is bound is refused with an alert.
        click(setUp.btnApplyCert);
        assertEquals("請先點選裝置綁定", alertMessage());

        // Binding starts the QR screen for a result, and the tile stays disabled until a result
        // comes back.
        click(setUp.btnDeviceBind);
        Intent scan = shadowOf(setUp).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertFalse(setUp.btnDeviceBind.isEnabled());
        // A "cancel" result re-enables the bind tile without opening any dialog.
        shadowOf(setUp).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("Result", "cancel"));
        assertTrue(setUp.btnDeviceBind.isEnabled());

        click(setUp.btnDeviceBind);
        scan = shadowOf(setUp).getNextStartedActivityForResult().intent;
        // StubServer.qrText gives the QR text for A00101 and branch 1. The idle lets the BindAlert
        // fragment commit before it is looked up by tag.
        shadowOf(setUp).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("Result", StubServer.qrText("A00101", "1")));
        idle();
        BindAlertFragment bind = (BindAlertFragment) setUp.getSupportFragmentManager().findFragmentByTag("BindAlert");
        click(bind.btnEnter);
        // An empty code gets a toast and sends no request.
        assertEquals("請輸入驗證碼", ShadowToast.getTextOfLatestToast());
        bind.etBindVerify.setText("code999");
        click(bind.btnEnter);
        // A wrong code is refused by the server as a toast, and the dialog stays added so the user
        // can retry.
        TestBackend.waitFor(() -> "錯誤：驗證碼錯誤".equals(ShadowToast.getTextOfLatestToast()), "wrong code refused");
        assertTrue(bind.isAdded());

        bind.etBindVerify.setText("code101");
        click(bind.btnEnter);
        // The right code closes the dialog, changes the caption to bound and writes this device's
        // id into the server's certificate.
        TestBackend.waitFor(() -> context.getString(R.string.dash_caption_applying_bound).equals(setUp.tvStatusCaption.getText().toString()), "bound");
        assertFalse(bind.isAdded());
        assertEquals(DEVICE_ID, StubServer.cert("A00101", "1").get("deviceId"));
        assertEquals(DEVICE_ID, setUp.tvDeviceIdValue.getText().toString());
    }

    // 8: the bind dialog after the system recreates the screen and shown again, and the screens' replaceFragment
    @Test
    public void bindDialogAfterRecreationAndShownAgain() {
        SetUpActivity setUp = login("A00101", "pw101");
        waitStatus(setUp, "申請中");
        // A second dashboard is built through a controller so it can be recreated like a
        // configuration change.
        ActivityController<SetUpActivity> controller = Robolectric.buildActivity(SetUpActivity.class, setUp.getIntent()).setup();
        SetUpActivity second = controller.get();
        click(second.btnDeviceBind);
        Intent scan = shadowOf(second).getNextStartedActivityForResult().intent;
        shadowOf(second).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("Result", StubServer.qrText("A00101", "1")));
        idle();
        // After recreate, the fragment is looked up again in the new activity's manager; the
        // restored fragment must still be able to send the bind.
        controller.recreate();
        BindAlertFragment bind = (BindAlertFragment) controller.get().getSupportFragmentManager().findFragmentByTag("BindAlert");
        bind.etBindVerify.setText("code101");
        click(bind.btnEnter);
        TestBackend.waitFor(() -> !bind.isAdded(), "bound");
        assertEquals(DEVICE_ID, StubServer.cert("A00101", "1").get("deviceId"));

        //同一個對話框再顯示：背景仍透明
        bind.show(controller.get().getSupportFragmentManager(), "BindAlert");
        idle();
        // A ColorDrawable color of 0 is fully transparent, even after the same fragment is shown
        // again.
        assertEquals(0, ((ColorDrawable) bind.getDialog().getWindow().getDecorView().getBackground()).getColor());

        Fragment fragment = new Fragment();
        // Passing true adds the transaction to the back stack, so the count becomes 1.
        controller.get().replaceFragment(fragment, true);
        idle();
        assertTrue(fragment.isAdded());
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    // 9
    @Test
    public void applyCertKeepsKeyPairAndSendsPublicKey() throws Exception {
        SetUpActivity setUp = login("A00102", "pw102");
        waitStatus(setUp, "申請中");
        click(setUp.btnApplyCert);
        // Applying makes a key pair, sends the public key and moves the status to in review.
        waitStatus(setUp, "審核中");

        UserRsaKeyModel model = UserSingleton.getInstance(context).getUserRsaKeyModel("A00102", "1");
        assertEquals(model.getStrPublicKey(), StubServer.cert("A00102", "1").get("publicKey"));
        assertEquals("2025-06-02T09:00:00", model.getStrApplyTime());
        java.security.KeyFactory rsa = java.security.KeyFactory.getInstance("RSA");
        // Decoding as X.509 and PKCS#8 throws, and so fails the test, unless the stored keys are
        // real RSA key encodings.
        rsa.generatePublic(new java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(model.getStrPublicKey())));
        rsa.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(model.getStrPrivateKey())));
        // Apply stays disabled once submitted.
        assertFalse(setUp.btnApplyCert.isEnabled());
    }

    // 10
    @Test
    public void setPinKeepsItEncrypted() {
        // The key is stored before login so it matches A00104's server certificate, giving a
        // normal status and the PIN prompt.
        saveKey("A00104", "STUB-PUBLIC-KEY-104");
        SetUpActivity setUp = login("A00104", "pw104");
        waitStatus(setUp, "正常");
        assertEquals(View.VISIBLE, setUp.tvPinNote.getVisibility());
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("設定PIN Code", shadowOf(pin).getTitle().toString());

        // An empty PIN gets a toast, and the dialog stays open.
        click(pin.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("請設定PIN Code", ShadowToast.getTextOfLatestToast());
        assertTrue(pin.isShowing());
        editText(pin).setText("1234");
        click(pin.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(pin.isShowing());
        String strPin = UserSingleton.getInstance(context).getUserRsaKeyModel("A00104", "1").getStrPinCode();
        // The stored PIN is not plain: it must decrypt back to 1234 with these FunctionUtil
        // arguments.
        assertEquals("1234", new FunctionUtil().dencryptByAES(strPin, "104", true));
        assertEquals(View.GONE, setUp.tvPinNote.getVisibility());
    }

    // 11
    @Test
    public void unlockWithWebCheckPassword() {
        // A00105's certificate is locked, so the unlock button is shown.
        SetUpActivity setUp = login("A00105", "pw105");
        waitStatus(setUp, "憑證鎖住中");
        click(setUp.btnUnlock);
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        // An empty password gets a toast; a wrong one gets the server's alert.
        click(unlock.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("請輸入網頁檢核密碼", ShadowToast.getTextOfLatestToast());
        editText(unlock).setText("web999");
        click(unlock.getButton(DialogInterface.BUTTON_POSITIVE));
        TestBackend.waitFor(() -> "網頁檢核密碼錯誤".equals(alertMessage()), "wrong password refused");

        click(setUp.btnUnlock);
        unlock = ShadowAlertDialog.getLatestAlertDialog();
        editText(unlock).setText("web105");
        click(unlock.getButton(DialogInterface.BUTTON_POSITIVE));
        TestBackend.waitFor(() -> "憑證已解鎖，請重新設定PIN Code".equals(alertMessage()), "unlocked");
        // A successful unlock sets the server's certificate back to 50. Confirming the alert then
        // opens the PIN dialog.
        assertEquals("50", StubServer.cert("A00105", "1").get("tranStatus"));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("設定PIN Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // 12
    @Test
    public void copyDeviceId() {
        SetUpActivity unbound = login("A00101", "pw101");
        waitStatus(unbound, "申請中");
        // A00101 has no bound device, so there is nothing to copy.
        click(unbound.llDeviceId);
        assertEquals(context.getString(R.string.dash_nothing_to_copy), ShadowToast.getTextOfLatestToast());

        SetUpActivity bound = login("A00102", "pw102");
        waitStatus(bound, "申請中");
        click(bound.llDeviceId);
        assertEquals(context.getString(R.string.dash_copied), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A00102 is bound, so its device id lands on the clipboard as the first item.
        assertEquals(DEVICE_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // 13
    @Test
    public void localCertList() throws Exception {
        SetUpActivity setUp = login("A00104", "pw104");
        waitStatus(setUp, "憑證已遺失");
        LocalCertListActivity list = openLocalCerts(setUp);
        // With no local keys, the list holds one TextView with the empty message.
        assertEquals(1, list.llCards.getChildCount());
        assertEquals(context.getString(R.string.local_cert_empty), ((TextView) list.llCards.getChildAt(0)).getText().toString());
        click(list.btnClose);
        assertTrue(list.isFinishing());

        click(setUp.btnApplyCert);
        waitStatus(setUp, "審核中");
        list = openLocalCerts(setUp);
        pullToRefresh(list.swipeRefresh);
        // The refresh ends after a delay, so the clock is moved forward 400 ms before the spinner
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(list.swipeRefresh.isRefreshing());
        assertEquals(1, list.llCards.getChildCount());
        View card = list.llCards.getChildAt(0);
        assertEquals("台中院區", text(card, R.id.tvBranchName));
        // The single card is for the current branch and this device, with no PIN set yet.
        assertEquals(View.VISIBLE, card.findViewById(R.id.tvCurrentTag).getVisibility());
        assertEquals(context.getString(R.string.local_cert_this_device), text(card, R.id.tvBindDevice));
        assertEquals(context.getString(R.string.local_cert_pin_unset), text(card, R.id.tvPinStatus));
        assertEquals("2025/01/01", text(card, R.id.tvApplyTime));
    }

    // 14
    @Test
    public void logOut() {
        SetUpActivity account = login("A00101", "pw101");
        waitStatus(account, "申請中");
        // Account logout finishes the screen inside the click.
        click(account.btnLogOut);
        assertTrue(account.isFinishing());

        SetUpActivity cloud = login("A00101", null);
        waitStatus(cloud, "申請中");
        UserSingleton userSingleton = UserSingleton.getInstance(context);
        assertTrue(userSingleton.isEntraLogin());
        // No idle yet, so the finishing state can be read before the sign-out answer is delivered.
        cloud.btnLogOut.performClick();
        boolean isFinishingBeforeSignOut = cloud.isFinishing();
        idle();
        // closes only once the MSAL sign-out has answered
        assertFalse(isFinishingBeforeSignOut);
        assertTrue(cloud.isFinishing());
        // After the sign-out answer, cloud login and authorization are both cleared.
        assertFalse(userSingleton.isEntraLogin());
        assertNull(userSingleton.getStrAuthorization());
    }

    // 15
    @Test
    public void mockPreviewCallsNothingReal() {
        // The mock extras make the screen show a built scenario, the locked one here, without
        // calls.
        Intent intent = new Intent(context, SetUpActivity.class)
                .putExtra(SetUpActivity.EXTRA_MOCK_PREVIEW, true)
                .putExtra(SetUpActivity.EXTRA_MOCK_SCENARIO, "鎖住中(60)");
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class, intent).setup().get();
        idle();
        assertStatus(setUp, "憑證鎖住中", R.string.dash_caption_locked);
        assertEquals("王小明", setUp.tvUserNameContent.getText().toString());
        click(setUp.btnUnlock);
        // Actions in preview only give a toast.
        assertEquals("假資料預覽，不執行", ShadowToast.getTextOfLatestToast());

        // A long press on the header opens the scenario menu; choosing an item switches the
        // scenario, here to expired.
        setUp.llHeader.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        assertStatus(setUp, "憑證已過期", R.string.dash_caption_expired);
        click(setUp.btnDeviceBind);
        assertEquals("假資料預覽，不執行", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setUp).getNextStartedActivity());
        click(setUp.btnLogOut);
        assertTrue(setUp.isFinishing());
        // the menu only: a real call would have shown the loading dialog
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Logs in from MainActivity (cloud login when strPassword is null) and opens the dashboard it starts. */
    private SetUpActivity login(String strAccount, String strPassword) {
        // Waits only until the branch adapter exists, not for the version answer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> main.spHosp.getAdapter() != null, "branches");
        // A null password chooses the cloud tab and its login button.
        if (strPassword == null) {
            click(main.tvTabCloud);
            main.etCloudAccount.setText(strAccount);
            click(main.btnCloudLogin);
        } else {
            main.etAccount.setText(strAccount);
            main.etPassword.setText(strPassword);
            click(main.btnLogin);
        }
        // One-element array, so the lambda can hand back the intent it takes from the queue.
        Intent[] next = new Intent[1];
        TestBackend.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, "login");
        // The dashboard is built from the exact intent the login produced.
        return Robolectric.buildActivity(SetUpActivity.class, next[0]).setup().get();
    }

    private LocalCertListActivity openLocalCerts(SetUpActivity setUp) {
        click(setUp.btnLocalCerts);
        // The list screen starts inside the click, so its intent can be read at once.
        Intent intent = shadowOf(setUp).getNextStartedActivity();
        return Robolectric.buildActivity(LocalCertListActivity.class, intent).setup().get();
    }

    /** A certificate list as the server sends it (event 30), encrypted for the logged-in user. */
    private void showCerts(SetUpActivity setUp, String... certs) {
        UserSingleton userSingleton = UserSingleton.getInstance(context);
        // Built JSON carrying the screen's current verify value as token and the given
        // certificates. For example, cert("10", "", "") yields a one-entry mobileCert array.
        String strJson = "{\"token\":\"" + userSingleton.getStrNowVerify() + "\",\"mobileCert\":[" + String.join(",", certs) + "]}";
        // Encrypted with the user id number, so the screen can decrypt it as it would the server's
        // result.
        String strResult = new FunctionUtil().encryptByAES(strJson, userSingleton.getStrUserIdNo(), true);
        // Wrapped as a status 60 BasiceModel; the idle lets the screen handle it before the
        // asserts.
        EventCenter.getInstance().sendMobileCert(new Gson().fromJson("{\"status\":60,\"result\":\"" + strResult + "\"}", BasiceModel.class));
        idle();
    }

    private static String cert(String strStatus, String strDeviceId, String strKey) {
        return cert(strStatus, strDeviceId, strKey, 200);
    }

    private static String cert(String strStatus, String strDeviceId, String strKey, int intDaysLeft) {
        // The end date is today plus intDaysLeft, and the start is 365 days before it, both at
        // midnight. For example, 200 days gives an end at today+200 and a start at today−165.
        LocalDate end = LocalDate.now().plusDays(intDaysLeft);
        return "{\"empNo\":\"A00101\",\"tranStatus\":\"" + strStatus + "\",\"deviceId\":\"" + strDeviceId
                + "\",\"publicKey\":\"" + strKey + "\",\"applyTime\":\"2025-06-01T09:00:00\",\"startDate\":\""
                + end.minusDays(365) + "T00:00:00\",\"endDate\":\"" + end + "T00:00:00\"}";
    }

    /** A key pair this phone made earlier for branch 1. */
    private void saveKey(String strUserId, String strPublicKey) {
        UserRsaKeyModel model = new UserRsaKeyModel();
        model.setStrUserId(strUserId);
        model.setStrHospNo("1");
        // Bound to this device for branch 1, with the private key made from the public one.
        model.setStrDeviceId(DEVICE_ID);
        model.setStrPublicKey(strPublicKey);
        model.setStrPrivateKey("PRIVATE-" + strPublicKey);
        UserSingleton.getInstance(context).saveRSAModelToUserDefault(model);
    }

    private void waitStatus(SetUpActivity setUp, String strStatus) {
        // Polls, for values that arrive from the server.
        TestBackend.waitFor(() -> strStatus.equals(setUp.tvStatusContent.getText().toString()), "status " + strStatus);
    }

    private void assertStatus(SetUpActivity setUp, String strStatus, int intCaption) {
        // Checks at once, for use right after showCerts has idled.
        assertEquals(strStatus, setUp.tvStatusContent.getText().toString());
        assertEquals(context.getString(intCaption), setUp.tvStatusCaption.getText().toString());
    }

    /** P primary, S secondary, D disabled: the bind and apply tiles. */
    private void assertTiles(SetUpActivity setUp, String bind, String apply) {
        assertEquals("bind", bind, tile(setUp.btnDeviceBind, setUp.tvDeviceBind));
        assertEquals("apply", apply, tile(setUp.btnApplyCert, setUp.tvApplyCert));
    }

    private String tile(View tile, TextView tv) {
        // A disabled tile is D; otherwise white text means primary and any other color secondary.
        if (!tile.isEnabled()) return "D";
        return tv.getCurrentTextColor() == ContextCompat.getColor(context, R.color.colorWhite) ? "P" : "S";
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Unlike MainActivityTest's version, it returns the latest message even after dismissal,
        // and String.valueOf gives "null" for a dialog without a message.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static EditText editText(Dialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first: returns the first EditText found, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View parent, int intId) {
        return ((TextView) parent.findViewById(intId)).getText().toString();
    }

    /** What the pull gesture does: the spinner shows and the screen's listener runs. */
    static void pullToRefresh(SwipeRefreshLayout swipeRefresh) throws Exception {
        // The listener is private, so it is read by reflection. The spinner is set first because
        // calling the listener directly does not show it.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        swipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(swipeRefresh)).onRefresh();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
