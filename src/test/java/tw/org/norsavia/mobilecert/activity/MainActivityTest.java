/*
 * Robolectric tests drive MainActivity from a fresh start. Each start counts as ready only once
 * both the version event and the branch-list event have reached onEvent. The tests then check
 * branch choice, the update offer and its download, account and cloud login, remembered
 * credentials, the two login tabs, the mail intent, error toasts and the encrypted RSA key list
 * kept in preferences. Each UI action is followed by draining the main looper, so posted UI work
 * has run before the asserts. TestBackend.waitFor polls for answers that finish off the main
 * thread. restartApp is shared by setUp and by tests that simulate a relaunch; it clears the
 * recorded event types and registers the test on the default EventBus.
 */
package tw.org.norsavia.mobilecert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;
import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.TestBackend;
import tw.org.norsavia.mobilecert.UserSingleton;
import tw.org.norsavia.mobilecert.eventbus.EventCenter;
import tw.org.norsavia.mobilecert.model.UserRsaKeyModel;
import tw.org.norsavia.mobilecert.util.DownloadUtil;
import tw.org.norsavia.mobilecert.util.FunctionUtil;
import tw.org.norsavia.mobilecert.util.tools.LoadingDialogManager;

/**
 * The login screen against the stand-in server, and the saved login and RSA key list
 * round trip through FunctionUtil.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Event type values seen since the last restartApp. They are cleared there, so a later
     * startMain cannot pass on answers from an earlier start.
     */
    private final List<Integer> intTypes = new ArrayList<>();

    /**
     * Runs restartApp before every test, so each test starts with a reset backend and an empty
     * event record.
     */
    @Before
    public void setUp() {
        restartApp();
    }

    /** The app's events as they reach the screen, to know when the start's two answers are in. */
    @Subscribe
    public void onEvent(Map<String, Object> event) {
        // The cast needs "type" to be an Integer: a missing key adds null, while any other type
        // throws ClassCastException inside the subscriber.
        intTypes.add((Integer) event.get("type"));
    }

    @Test
    public void startShowsVersionAndBranchListAndKeepsChosenBranch() {
        // startMain returns only after both answers are in, so the adapter and UserSingleton
        // already hold the branch list when the asserts run.
        MainActivity activity = startMain();
        UserSingleton userSingleton = UserSingleton.getInstance(activity);

        assertEquals("版本 1.0", activity.tvVersion.getText().toString());
        assertEquals(2, activity.spHosp.getAdapter().getCount());
        // Renders row 1 through the adapter itself, so the label shown in the spinner row is
        // checked, not just the data.
        View row = activity.spHosp.getAdapter().getView(1, null, activity.spHosp);
        assertEquals("台北院區", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(2, userSingleton.getBranchInfoList().size());
        // Before any user choice, the singleton holds the branch at index 0.
        assertEquals("台中院區", userSingleton.getStrSelectHospital());

        // setSelection only posts the change; the idle that follows lets the spinner's selection
        // listener update the branch name, number and base URL in UserSingleton.
        activity.spHosp.setSelection(1);
        idle();
        assertEquals("台北院區", userSingleton.getStrSelectHospital());
        assertEquals("2", userSingleton.getStrSelectBranchNo());
        assertEquals("https://appquery.example/", userSingleton.getStrBaseDomainUrl());
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndOpenedForInstalling() throws Exception {
        // A version code of "2" is set before the screen starts, so the check made at start sees a
        // newer version and shows the update alert. External storage is marked mounted so the
        // download has somewhere to write.
        StubServer.setVersionCode("2");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = startMain();
        assertEquals("有新版本 1.0，是否立即更新？", alertMessage());

        // Accepts the offer. The idle lets the click handler show the loading dialog before it is
        // fetched as the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The ProgressBar reference is kept because the dialog is closed by the time the progress
        // is checked.
        ProgressBar progressBar = find(loading.getWindow().getDecorView(), ProgressBar.class);
        // The download finishes off the main thread, so the test polls. Peek leaves the intent
        // queued, so getNextStartedActivity below still returns it.
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, "the installer");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://tw.org.norsavia.mobilecert.fileprovider/download/mobilecert.apk", intent.getData().toString());
        // The read grant must be set as a bit in the flags, or the installer could not open the
        // content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // By the time the installer was started, progress had reached 100 and the loading dialog
        // was dismissed.
        assertEquals(100, progressBar.getProgress());
        assertFalse(loading.isShowing());
        File file = new File(Environment.getExternalStorageDirectory(), "Download/mobilecert.apk");
        // The start of the saved file's text shows that the served body, not an error page, was
        // written under Download.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("Stand-in for the app's update package"));

        //載入框未關閉又再顯示進度條：仍顯示進度
        LoadingDialogManager manager = new LoadingDialogManager(activity);
        manager.show("Loading...");
        // Calls showProgressbar twice while the dialog stays open. The first TextView found
        // depth-first in the dialog must then show the percent set afterwards, so 40 reads "40%".
        manager.showProgressbar();
        manager.showProgressbar();
        manager.setProgress(40);
        assertEquals("40%", find(manager.dialog.getWindow().getDecorView(), TextView.class).getText().toString());
    }

    @Test
    public void versionNotNewerOffersNothingAndFailedDownloadSaysSo() throws Exception {
        startMain();
        // The default version code is not newer, so no alert is showing and alertMessage gives
        // null.
        assertNull(alertMessage());

        //外部儲存的 Download 是檔案而非資料夾：寫不進去
        restartApp();
        StubServer.setVersionCode("2");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // createNewFile returns true only if nothing named Download existed. A plain file now
        // takes that name, so no folder can be created there.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download").createNewFile());
        acceptUpdateAndExpectFailure();

        //外部儲存本身是檔案：建不了 Download 資料夾也說失敗
        restartApp();
        StubServer.setVersionCode("2");
        // The storage root itself becomes a regular temp file, so no Download folder can be made
        // under it.
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", null).toPath());
        acceptUpdateAndExpectFailure();

        //伺服器回 404：錯誤頁不算下載成功
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("storage"));
        // A thread-safe list, because the test thread polls it while the listener callbacks may
        // run on another thread.
        List<String> results = new CopyOnWriteArrayList<>();
        DownloadUtil.get().download("https://appquery.example/app/mobilecert/missing.apk", "Download", new DownloadUtil.OnDownloadListener() {
            public void onDownloadSuccess(File file) {
                results.add("success");
            }

            public void onDownloading(int progress) {
            }

            public void onDownloadFailed() {
                results.add("failed");
            }
        });
        TestBackend.waitFor(() -> !results.isEmpty(), "the download's answer");
        // "[failed]" means exactly one callback arrived and it was the failure; an error page
        // reported as a success would show up as "success".
        assertEquals("[failed]", results.toString());
    }

    @Test
    public void accountLoginKeepsUserAndOpensSetUp() {
        MainActivity activity = startMain();
        activity.etAccount.setText("A00101");
        activity.etPassword.setText("pw101");
        click(activity.btnLogin);
        // Login answers asynchronously, so this waits for the started SetUpActivity intent and
        // takes it.
        Intent intent = waitForStarted(activity);

        UserSingleton userSingleton = UserSingleton.getInstance(activity);
        assertEquals(SetUpActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("陳怡君", userSingleton.getStrUserName());
        assertEquals("範例醫院台中院區", userSingleton.getStrOrgName());
        assertFalse(userSingleton.getStrAuthorization().isEmpty());
        assertFalse(userSingleton.isEntraLogin());
        // 0 is the account-login type; tabsShowLastLoginTypeAndSwitchViews shows that type 1 opens
        // on the cloud tab.
        assertEquals(0, userSingleton.getIntLastLoginType());
        // swSave was never switched on, so no login is stored.
        assertNull(userSingleton.getSavedLoginUserData());
        //儀表板用保存的 token 與驗證值取得憑證
        assertDashboardShows(intent, "內科部");
    }

    @Test
    public void accountLoginRefusesEmptyFieldsAndWrongPassword() {
        MainActivity activity = startMain();
        // Both fields are empty here. The second try has only the account filled and must give the
        // same toast.
        click(activity.btnLogin);
        assertEquals("請輸入帳號及密碼", ShadowToast.getTextOfLatestToast());
        activity.etAccount.setText("A00101");
        // Clears the recorded toast, so the next assert cannot pass on the first one.
        ShadowToast.reset();
        click(activity.btnLogin);
        assertEquals("請輸入帳號及密碼", ShadowToast.getTextOfLatestToast());

        activity.etPassword.setText("pw102");
        click(activity.btnLogin);
        // pw102 is not A00101's password. The server's refusal appears as an alert, which the test
        // polls for.
        TestBackend.waitFor(() -> "帳號或密碼錯誤".equals(alertMessage()), "the server's message");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refusal leaves no authorization in the singleton and starts no screen.
        assertNull(UserSingleton.getInstance(activity).getStrAuthorization());
    }

    @Test
    public void rememberedLoginFillsRestartedScreenUntilCleared() {
        MainActivity activity = startMain();
        activity.etAccount.setText("A00102");
        activity.etPassword.setText("pw102");
        // Switching swSave on before login is what makes the credentials get stored.
        click(activity.swSave);
        click(activity.btnLogin);
        waitForStarted(activity);
        SharedPreferences preferences = activity.getSharedPreferences("UserRsa", Context.MODE_PRIVATE);
        String strStored = preferences.getString("PW", "");
        // The stored value must not contain the plain password, but FunctionUtil's dencryptByAES
        // turns it back into the password.
        assertFalse(strStored.contains("pw102"));
        assertEquals("pw102", new FunctionUtil().dencryptByAES(strStored, "", false));

        // The relaunch keeps preferences, so the new screen fills both fields and the switch from
        // what was stored.
        restartApp();
        activity = startMain();
        assertEquals("A00102", activity.etAccount.getText().toString());
        assertEquals("pw102", activity.etPassword.getText().toString());
        assertTrue(activity.swSave.isChecked());

        // Switching remember off and logging in again removes the stored login; after the next
        // relaunch, both fields are empty and the switch is off.
        click(activity.swSave);
        click(activity.btnLogin);
        waitForStarted(activity);
        restartApp();
        activity = startMain();
        assertEquals("", activity.etAccount.getText().toString());
        assertEquals("", activity.etPassword.getText().toString());
        assertFalse(activity.swSave.isChecked());
    }

    @Test
    public void cloudLoginKeepsEntraLoginAndOpensSetUp() {
        MainActivity activity = startMain();
        // Switches to the cloud form and turns on remember, so the account is kept after login.
        click(activity.tvTabCloud);
        activity.etCloudAccount.setText("A00102");
        click(activity.swCloudRemember);
        click(activity.btnCloudLogin);
        Intent intent = waitForStarted(activity);

        UserSingleton userSingleton = UserSingleton.getInstance(activity);
        // The expected token is "stub." plus the URL-safe Base64 of the identity without padding,
        // so the asserted value is exact and deterministic.
        String strToken = "stub." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString("000102@tool.hospital.example".getBytes(StandardCharsets.UTF_8));
        assertEquals(SetUpActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Bearer " + strToken, userSingleton.getStrAuthorization());
        assertEquals("林志明", userSingleton.getStrUserName());
        assertTrue(userSingleton.isEntraLogin());
        // Cloud login also sets routing mode and the remember flag, and keeps the account typed.
        assertTrue(userSingleton.isEntraRoutingMode());
        assertTrue(userSingleton.isCloudLoginRemember());
        assertEquals("A00102", userSingleton.getStrCloudLoginAccount());
        //儀表板走 mobileCertPhone 路徑，以雲端 token 取得憑證
        assertDashboardShows(intent, "外科部");
    }

    @Test
    public void cloudLoginRefusesEmptyAccountAndAccountsTheServerRefuses() {
        MainActivity activity = startMain();
        click(activity.tvTabCloud);
        // An empty account is refused with a toast before any request is made.
        click(activity.btnCloudLogin);
        assertEquals("請輸入帳號", ShadowToast.getTextOfLatestToast());

        //A00109 不可雲端登入：Graph 拒絕
        activity.etCloudAccount.setText("A00109");
        click(activity.btnCloudLogin);
        TestBackend.waitFor(() -> "Graph API error: 401".equals(alertMessage()), "the Graph refusal");
        // Closes the Graph alert, so the next wait can only match an alert from the next attempt.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        //A00101 不屬於台北院區：CheckCaaumedUser 拒絕
        activity.spHosp.setSelection(1);
        activity.etCloudAccount.setText("A00101");
        click(activity.btnCloudLogin);
        TestBackend.waitFor(() -> "此帳號無雲端登入權限".equals(alertMessage()), "the server's refusal");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Both refusals leave the last login type at the account value 0.
        assertEquals(0, UserSingleton.getInstance(activity).getIntLastLoginType());
    }

    @Test
    public void tabsShowLastLoginTypeAndSwitchViews() {
        UserSingleton userSingleton = UserSingleton.getInstance(RuntimeEnvironment.getApplication());
        // Set before the screen starts, so onCreate reads type 1 and the remembered cloud account.
        userSingleton.setIntLastLoginType(1);
        userSingleton.setCloudLoginRemember(true, "A00104");
        MainActivity activity = startMain();
        // Type 1 opens on the cloud tab, with the account group hidden and the cloud login button
        // shown.
        assertEquals(View.GONE, activity.groupAccount.getVisibility());
        assertEquals(View.VISIBLE, activity.btnCloudLogin.getVisibility());
        assertEquals("A00104", activity.etCloudAccount.getText().toString());
        assertTrue(activity.swCloudRemember.isChecked());

        // Each tab click swaps which inputs and buttons are visible; the click helper idles, so
        // the change is visible at once.
        click(activity.tvTabAccount);
        assertEquals(View.VISIBLE, activity.groupAccount.getVisibility());
        assertEquals(View.VISIBLE, activity.etAccount.getVisibility());
        assertEquals(View.GONE, activity.etCloudAccount.getVisibility());

        click(activity.tvTabCloud);
        assertEquals(View.GONE, activity.btnLogin.getVisibility());
        assertEquals(View.VISIBLE, activity.etCloudAccount.getVisibility());
    }

    @Test
    public void sendEmailOpensMailAppWithDeviceId() {
        MainActivity activity = startMain();
        click(activity.btnSendEmail);
        // The mail intent is started inside the click handler, so it can be read right after the
        // click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:", intent.getData().toString());
        // The body must carry the device id.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains(TestBackend.DEVICE_ID));
    }

    @Test
    public void errorEventShowsItsText() {
        startMain();
        // Sent through EventCenter with no idle before the assert, so the screen must show the
        // toast during delivery.
        EventCenter.getInstance().sendErrorEvent("網路連線異常");
        assertEquals("網路連線異常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rsaKeyListIsStoredEncryptedAndReadBackAfterRestart() {
        UserSingleton userSingleton = UserSingleton.getInstance(RuntimeEnvironment.getApplication());
        // Saves three models where branch 1 appears twice; the later save replaces the earlier
        // one, leaving 2 entries: branch 1 with PRIVATE-1B and branch 2 with PRIVATE-2.
        userSingleton.saveRSAModelToUserDefault(rsaKeyModel("1", "PRIVATE-1"));
        userSingleton.saveRSAModelToUserDefault(rsaKeyModel("2", "PRIVATE-2"));
        userSingleton.saveRSAModelToUserDefault(rsaKeyModel("1", "PRIVATE-1B"));
        String strStored = RuntimeEnvironment.getApplication().getSharedPreferences("UserRsa", Context.MODE_PRIVATE)
                .getString("UserRsaAllString", "");
        // No private key text may appear in the stored string under UserRsaAllString.
        assertFalse(strStored.contains("PRIVATE"));

        restartApp();
        // The singleton is fetched again after the relaunch, so the list must come back from the
        // stored string.
        userSingleton = UserSingleton.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(2, userSingleton.getSharedPrefRSASaveValue().size());
        assertEquals("PRIVATE-1B", userSingleton.getUserRsaKeyModel("A00101", "1").getStrPrivateKey());
        assertEquals("PRIVATE-2", userSingleton.getUserRsaKeyModel("A00101", "2").getStrPrivateKey());
    }

    /** A restarted app: singletons dropped, the server reset, preferences kept. */
    private void restartApp() {
        TestBackend.reset();
        // Cleared before registering, so startMain waits for the answers of this start alone.
        intTypes.clear();
        EventBus.getDefault().register(this);
    }

    private MainActivity startMain() {
        // setup() drives the activity through create, start and resume; the wait then covers the
        // two answers requested at start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> intTypes.contains(EventCenter.APP_VERSION) && intTypes.contains(EventCenter.BRANCH_INFOS),
                "the version and branch list");
        return activity;
    }

    /** Starts the screen, accepts the offered update and waits for the download failure. */
    private void acceptUpdateAndExpectFailure() {
        MainActivity activity = startMain();
        // The caller set a newer version code, so the latest alert is the update offer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The failure message alert is expected instead of an installer intent.
        TestBackend.waitFor(() -> "下載失敗，請稍後再試".equals(alertMessage()), "the download failure");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Intent waitForStarted(MainActivity activity) {
        // Peek keeps the intent queued while polling; the get below then takes it off the queue.
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, "SetUpActivity");
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertDashboardShows(Intent intent, String strDepart) {
        // Opens the dashboard with the intent login produced, then polls until the department read
        // from the certificate appears.
        SetUpActivity setUpActivity = Robolectric.buildActivity(SetUpActivity.class, intent).setup().get();
        TextView tvDepart = setUpActivity.findViewById(R.id.tvDepart);
        TestBackend.waitFor(() -> strDepart.equals(tvDepart.getText().toString()), "the certificate on the dashboard");
    }

    private static UserRsaKeyModel rsaKeyModel(String strHospNo, String strPrivateKey) {
        UserRsaKeyModel model = new UserRsaKeyModel();
        // Every model belongs to A00101 and differs only in branch and key, so branches are the
        // only thing telling entries apart.
        model.setStrUserId("A00101");
        model.setStrHospNo(strHospNo);
        model.setStrPrivateKey(strPrivateKey);
        return model;
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog or the latest one was dismissed, so a closed alert
        // no longer counts.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Depth-first search: the view itself first, then children in order. It returns the first
     * match, or null if none is found.
     */
    private static <T extends View> T find(View view, Class<T> clazz) {
        if (clazz.isInstance(view)) return clazz.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), clazz);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View view) {
        // performClick runs the listener synchronously; the idle then runs anything it posted to
        // the main looper.
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
