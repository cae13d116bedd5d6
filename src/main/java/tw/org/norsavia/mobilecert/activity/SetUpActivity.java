/*
 * Runs the mobile-certificate dashboard: it loads the user's certificates, picks the one that
 * applies to this device, shows its state, and drives device binding, certificate application,
 * unlocking and PIN setup. init binds the layout and fills placeholders, then either applies a
 * mock scenario or calls getMobileCert, whose reply arrives as an EventBus map in onSuccessEvent.
 * checkCertInfo chooses a certificate and a status code. They are stored in nowMobileCert and
 * strCurrentStatusCode, and every refresher (badge, identity card, detail card, tiles, PIN note,
 * expiry reminders) reads only those two fields, so both must be set before the refreshers run.
 * Binding goes through the QR result launcher and BindAlertFragment, applying uploads a newly
 * generated RSA public key, and unlocking sends a hashed password; each server reply comes back
 * through onSuccessEvent.
 */
package tw.org.norsavia.mobilecert.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.JsonObject;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.RSACipher;
import tw.org.norsavia.mobilecert.connect.SetUpConnect;
import tw.org.norsavia.mobilecert.eventbus.EventCenter;
import tw.org.norsavia.mobilecert.model.BasiceModel;
import tw.org.norsavia.mobilecert.model.CertBindInfoModel;
import tw.org.norsavia.mobilecert.model.MobileCertModel;
import tw.org.norsavia.mobilecert.model.QRCodeModel;
import tw.org.norsavia.mobilecert.model.UserRsaKeyModel;
import tw.org.norsavia.mobilecert.util.Callback;
import tw.org.norsavia.mobilecert.util.CertNotificationManager;
import tw.org.norsavia.mobilecert.util.FunctionUtil;
import tw.org.norsavia.mobilecert.util.MSALAuthManager;
import tw.org.norsavia.mobilecert.util.PasswordEyeUtil;

/**
 * userSingleton, gson, showAlertDialog and getCertVerifyInfo are used here without being declared,
 * so they are inherited from CustomBaseActivity; init overrides its screen-building hook.
 */
public class SetUpActivity extends CustomBaseActivity {

    /**
     * These views are injected by ButterKnife from the listed ids; init calls setView before any
     * method touches them.
     */
    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.tvChipHospital)
    TextView tvChipHospital;
    @BindView(R.id.tvAvatar)
    TextView tvAvatar;
    @BindView(R.id.tvUserNameContent)
    TextView tvUserNameContent;
    @BindView(R.id.tvDepart)
    TextView tvDepart;
    @BindView(R.id.tvUserIdContent)
    TextView tvUserIdContent;
    @BindView(R.id.llStatusBadge)
    LinearLayout llStatusBadge;
    @BindView(R.id.imgStatusBadge)
    ImageView imgStatusBadge;
    @BindView(R.id.tvStatusContent)
    TextView tvStatusContent;
    @BindView(R.id.tvStatusCaption)
    TextView tvStatusCaption;
    @BindView(R.id.tvValidityValue)
    TextView tvValidityValue;
    @BindView(R.id.tvExpiryNote)
    TextView tvExpiryNote;
    @BindView(R.id.tvDeviceIdValue)
    TextView tvDeviceIdValue;
    @BindView(R.id.tvBindDeviceValue)
    TextView tvBindDeviceValue;
    @BindView(R.id.tvPinNote)
    TextView tvPinNote;
    @BindView(R.id.llDeviceId)
    LinearLayout llDeviceId;
    /**
     * The unlock tile is only made visible while the status code is "60"; applyCertStatusUI
     * toggles it and setupDashboard starts it hidden.
     */
    @BindView(R.id.btnUnlock)
    LinearLayout btnUnlock;
    @BindView(R.id.btnDeviceBind)
    LinearLayout btnDeviceBind;
    @BindView(R.id.btnApplyCert)
    LinearLayout btnApplyCert;
    @BindView(R.id.btnLocalCerts)
    LinearLayout btnLocalCerts;
    @BindView(R.id.btnLogOut)
    LinearLayout btnLogOut;
    @BindView(R.id.tvHeaderSubtitle)
    TextView tvHeaderSubtitle;
    @BindView(R.id.imgUnlock)
    ImageView imgUnlock;
    @BindView(R.id.tvUnlock)
    TextView tvUnlock;
    @BindView(R.id.imgDeviceBind)
    ImageView imgDeviceBind;
    @BindView(R.id.tvDeviceBind)
    TextView tvDeviceBind;
    @BindView(R.id.imgApplyCert)
    ImageView imgApplyCert;
    @BindView(R.id.tvApplyCert)
    TextView tvApplyCert;
    @BindView(R.id.llHeader)
    LinearLayout llHeader;

    private Context mContext;
    /**
     * Starts as an empty certificate so the refreshers called from setupDashboard have an object
     * to read before server data arrives; safeString guards every field read from it.
     */
    private MobileCertModel.MobileCert nowMobileCert = new MobileCertModel.MobileCert();
    private SetUpConnect setUpConnect;
    /**
     * Set only after a QR payload decodes; clickBtnApplyCert then prefers its apply time over the
     * one on nowMobileCert.
     */
    private QRCodeModel qrCodeModel;

    /**
     * These two flags mirror whether the bind and apply tiles accept taps; changeBtnStatus writes
     * them and restyles, and onViewClicked ignores taps while a flag is false, so a request
     * already in flight is not sent twice.
     */
    private boolean isDeviceBindEnabled = true;
    private boolean isApplyCertEnabled = true;
    /**
     * Holds a server code ("10", "50", "60", "80") or one of the local constants below, or "" for
     * no data; only applyCertStatusUI assigns it.
     */
    private String strCurrentStatusCode = "";
    /**
     * Full device id kept for the clipboard; null whenever the current certificate has no device
     * id, which makes the copy action show the nothing-to-copy toast.
     */
    private String strDeviceIdFull = null;
    private String TAG = "SetUpActivity";

    // 狀態代碼：50 正常、10 申請中、60 憑證鎖住中、70／71 作廢處理中、75 處理中、80 已廢止；
    // 以下為本機判定的異常狀況（憑證遺失／不符／過期）及處理中狀態。
    private static final String CERT_STATUS_LOST = "LOST";
    /**
     * These codes are chosen in this class from local key checks and server codes; they only
     * select badge styling, tile logic and whether reminders are kept.
     */
    private static final String CERT_STATUS_KEYDIFF = "KEYDIFF";
    private static final String CERT_STATUS_EXPIRED = "EXPIRED";
    private static final String CERT_STATUS_REVOKING = "REVOKING";
    private static final String CERT_STATUS_PENDING = "PENDING";

    // ===== 測試用情境預覽（假資料，僅供 UI 檢視） =====
    public static final String EXTRA_MOCK_PREVIEW = "mockPreview";
    /**
     * Intent extras for the UI preview: a boolean switch and a scenario name that must equal an
     * entry of MOCK_SCENARIOS exactly, or applyMockScenario falls to its no-data default.
     */
    public static final String EXTRA_MOCK_SCENARIO = "MockScenario";
    /**
     * When true, network actions, logout side effects and reminder scheduling are all skipped.
     */
    private boolean isMockPreview = false;
    /**
     * Each string is both a menu item in showMockMenu and a case label in applyMockScenario, so
     * renaming one requires renaming the other.
     */
    private static final String[] MOCK_SCENARIOS = {
            "正常(50)",
            "正常＋即將到期＋未設PIN",
            "申請中—未綁定裝置",
            "申請中—已綁定未申請",
            "審核中—已送件",
            "鎖住中(60)",
            "憑證已遺失",
            "憑證不符",
            "憑證已過期",
            "作廢處理中(70/71)",
            "處理中(75)",
            "已廢止(80)",
            "尚無資料"
    };

    @Override
    public void init() {
        // Must run before any view access below, since every later step writes to bound views.
        setView(R.layout.activity_setup);
        mContext = this;
        setUpConnect = new SetUpConnect(SetUpActivity.this);

        // Placeholders are drawn first so the screen is consistent while the request or the
        // scenario is being applied.
        setupDashboard();
        isMockPreview = getIntent().getBooleanExtra(EXTRA_MOCK_PREVIEW, false);
        if (isMockPreview) {
            setupMockGesture();
            String strScenario = getIntent().getStringExtra(EXTRA_MOCK_SCENARIO);
            // A preview launched without a scenario name shows the first, normal scenario.
            applyMockScenario(strScenario != null ? strScenario : MOCK_SCENARIOS[0]);
        } else {
            // The reply is handled asynchronously in onSuccessEvent as a SETUP_MOBILE_CERT event.
            getMobileCert();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause; EventBus throws if the same
        // subscriber is registered twice, so the pair must stay symmetric.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void setupDashboard() {
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.cmuh_brand_blue));
        // In preview mode the spinner is stopped at once; in real mode it keeps spinning until
        // onSuccessEvent receives an error or certificate event.
        swipeRefresh.setOnRefreshListener(() -> {
            if (isMockPreview) {
                swipeRefresh.setRefreshing(false);
                return;
            }
            getMobileCert();
        });

        // 右上角晶片：院區名稱；副標題：登入者的機構名
        String hospName = safeString(userSingleton.getStrSelectHospital());
        // Falls back to a fixed hospital-area label when no hospital name is stored.
        tvChipHospital.setText(hospName.isEmpty() ? "院區" : hospName);
        String orgName = safeString(userSingleton.getStrOrgName());
        tvHeaderSubtitle.setText(orgName.isEmpty() ? getString(R.string.main_hospital_name) : orgName);

        // 先以無資料狀態呈現，待伺服器資料回來後再更新
        setStatusBadgeForCode("", getString(R.string.dash_no_data));
        tvValidityValue.setText(R.string.dash_no_data);
        tvDeviceIdValue.setText(R.string.dash_no_data);
        tvBindDeviceValue.setText(R.string.dash_no_data);
        tvExpiryNote.setVisibility(View.GONE);
        tvPinNote.setVisibility(View.GONE);
        btnUnlock.setVisibility(View.GONE);

        // Identity can already show the logged-in user's name and id from userSingleton; tiles are
        // styled with status "" so bind and apply are active but not primary.
        refreshIdentityCard();
        applyTileStyles();
    }

    @OnClick({R.id.btnDeviceBind, R.id.btnApplyCert, R.id.llDeviceId, R.id.btnUnlock,
            R.id.btnLocalCerts, R.id.btnLogOut})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnDeviceBind:
                // A tile disabled by changeBtnStatus ignores taps even if Android still delivers
                // the click.
                if (!isDeviceBindEnabled) {
                    return;
                }
                if (isMockPreview) { // 假資料預覽不執行真實動作
                    Toast.makeText(this, "假資料預覽，不執行", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled before launching the scanner; the launcher callback re-enables it on an
                // empty result, cancel or a failed decode.
                changeBtnStatus(btnDeviceBind, false);
                // The Boolean input is ignored by ResultContract.createIntent.
                launcher.launch(true);
                break;
            case R.id.btnApplyCert:
                if (!isApplyCertEnabled) {
                    return;
                }
                if (isMockPreview) {
                    Toast.makeText(this, "假資料預覽，不執行", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Re-enabled by clickBtnApplyCert when no device is bound, or by the
                // SETUP_PUBLICKEY handler when the server refuses.
                changeBtnStatus(btnApplyCert, false);
                clickBtnApplyCert();
                break;
            case R.id.llDeviceId:
                // Copying and the local certificate list are allowed in preview mode as well,
                // since neither calls the server.
                handleCopyDeviceId();
                break;
            case R.id.btnUnlock:
                if (isMockPreview) {
                    Toast.makeText(this, "假資料預覽，不執行", Toast.LENGTH_SHORT).show();
                    return;
                }
                showUnlockAlert();
                break;
            case R.id.btnLocalCerts:
                startActivity(new Intent(SetUpActivity.this, LocalCertListActivity.class));
                break;
            case R.id.btnLogOut:
                clickBtnLogOut();
                break;
        }
    }

    private void clickBtnLogOut() {
        if (isMockPreview) { // 純 UI 預覽：直接退出，不清真實登入狀態
            finish();
            return;
        }
        // For this sign-in type the sign-out is asynchronous; login flags are cleared in its
        // callback and finish is posted through runOnUiThread so it runs on the main thread
        // whichever thread the callback uses.
        if (userSingleton.isEntraLogin()) {
            final MSALAuthManager authManager = MSALAuthManager.getInstance();
            authManager.signOutAndClearWebData(new MSALAuthManager.OnSignOutCallback() {
                @Override
                public void onFinish() {
                    userSingleton.setEntraLogin(false);
                    userSingleton.setStrAuthorization(null);
                    runOnUiThread(() -> finish());
                }
            });
            return;
        }
        // Other logins just close the screen without touching stored login state.
        finish();
    }

    @Subscribe
    public void onSuccessEvent(Map<String, Object> event) {
        // Events are maps whose "type" is an int from EventCenter and whose "data" is the payload;
        // each branch casts "data" to the type it expects.
        if ((int) event.get("type") == EventCenter.ERROR_MESSAGE) {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(this, (String) event.get("data"), Toast.LENGTH_LONG).show();
        } else if ((int) event.get("type") == EventCenter.SETUP_MOBILE_CERT) {
            swipeRefresh.setRefreshing(false);
            BasiceModel basiceModel = (BasiceModel) event.get("data");
            if (basiceModel == null) {
                showAlertDialog(getString(R.string.alert_title_error), "資料抓取異常，請重新登入在試一次(getMobileCert)", true);
                return;
            }
            // BasiceModel status 60 marks a successful call here and has nothing to do with
            // certificate status "60"; any other value shows the server text from strResult.
            if (basiceModel.getIntStatus() != 60) {  //實際內容在strResult
                showAlertDialog(getString(R.string.alert_title_error), basiceModel.getStrResult(), false);
                return;
            }
            String strEncodeText = basiceModel.getStrResult();
            // The payload is AES-decrypted with the user's id number as key, and the verify value
            // it carries is stored so the next getCertVerifyInfo call uses it.
            String strDecodeText = new FunctionUtil().dencryptByAES(strEncodeText, userSingleton.getStrUserIdNo(), true);
            MobileCertModel mobileCertModel = gson.fromJson(strDecodeText, MobileCertModel.class);
            userSingleton.setStrNowVerify(mobileCertModel.getStrVerifyValue());
            //再來比對裝置ID
            checkCertInfo(mobileCertModel);
        } else if ((int) event.get("type") == EventCenter.SETUP_PUBLICKEY) {
            BasiceModel basiceModel = (BasiceModel) event.get("data");
            if (basiceModel == null) {
                showAlertDialog(getString(R.string.alert_title_error), "資料抓取異常，請重新登入在試一次(BindPublicKey)", true);
                return;
            }
            if (basiceModel.getIntStatus() != 60) {  //實際內容在strResult
                showAlertDialog(getString(R.string.alert_title_error), basiceModel.getStrResult(), false);
                changeBtnStatus(btnApplyCert, true);
                return;
            }
            String strEncodeText = basiceModel.getStrResult();
            String strDecodeText = new FunctionUtil().dencryptByAES(strEncodeText, userSingleton.getStrUserIdNo(), true);
            JsonObject jsonObject = gson.fromJson(strDecodeText, JsonObject.class);
            // Calling toString on a Gson string element keeps its quotes, so they are stripped
            // before the token is stored.
            String resultToken = jsonObject.get("token").toString();
            resultToken = resultToken.replace("\"", "");
            String resultCode = jsonObject.get("modifyResult").toString();

            // The token is stored before the result is checked, so the verify value is refreshed
            // even when binding fails.
            userSingleton.setStrNowVerify(resultToken);
            if (resultCode.equals("1")) {
                Toast.makeText(SetUpActivity.this, "憑證申請成功", Toast.LENGTH_LONG).show();
                // On success the apply tile stays disabled and the certificate list is reloaded,
                // and checkCertInfo then derives the new state.
                changeBtnStatus(btnApplyCert, false);
                getMobileCert();
            } else {
                showAlertDialog(getString(R.string.alert_title_remind), "憑證綁定失敗", false);
                changeBtnStatus(btnApplyCert, true);
            }
        } else if ((int) event.get("type") == EventCenter.SETUP_UNLOCK) {
            // Unlock replies use strMessage for both error and success text; on success,
            // confirming the dialog opens the PIN dialog.
            BasiceModel basiceModel = (BasiceModel) event.get("data");
            if (basiceModel == null) {
                showAlertDialog(getString(R.string.alert_title_error), "", false);
                return;
            }
            if (basiceModel.getIntStatus() != 60) {
                showAlertDialog(getString(R.string.alert_title_error), basiceModel.getStrMessage(), false);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(SetUpActivity.this);
            builder.setTitle("提示");
            builder.setMessage(basiceModel.getStrMessage());
            builder.setPositiveButton(getString(R.string.alert_btn_enter), (dialog, which) -> setPINCodeByAlert());
            builder.show();
        }
    }

    private void checkCertInfo(MobileCertModel mobileCertModel) {
        // A null list falls to the final else, which asks the user to log in again.
        if (mobileCertModel.getMobileCertList() != null) {
            // Keeps certificates bound to this device plus unbound ones still applying ("10"),
            // then orders them by MobileCert's natural ordering, which decides which one counts as
            // first for each status.
            List<MobileCertModel.MobileCert> localCertList = getServerCertListByDeviceId(mobileCertModel.getMobileCertList());
            Collections.sort(localCertList);

            // With nothing left the method stops, leaving nowMobileCert and the status code as
            // they were.
            if (localCertList.size() == 0) {
                showAlertDialog(getString(R.string.alert_title_error), "裝置尚未申請憑證，請洽醫事室", true);
                return;
            }

            //先判斷是否有"50"使用中狀態，且有任一張憑證內公鑰值與本機儲存符合
            if (isHaveEnableCert(localCertList, "50") != null) {
                // Local keys are looked up per user id and selected branch.
                UserRsaKeyModel nowUserRsaKeyModel = userSingleton.getUserRsaKeyModel(userSingleton.getStrUserId(), userSingleton.getStrSelectBranchNo());
                String nowPublicKey = nowUserRsaKeyModel == null ? "" : safeString(nowUserRsaKeyModel.getStrPublicKey());
                String nowPrivateKey = nowUserRsaKeyModel == null ? "" : safeString(nowUserRsaKeyModel.getStrPrivateKey());

                // 50 有效憑證可能不只一張，需取公鑰與本機儲存相符者，
                // 不能只看第一張：若第一張公鑰比對不上、後面那張才符合時會被誤判為「憑證不符」。
                List<MobileCertModel.MobileCert> cert50List = certsIn(localCertList, "50");
                MobileCertModel.MobileCert match50 = null;
                // An empty local public key skips matching, so match50 stays null and the LOST
                // branch below applies.
                if (!nowPublicKey.isEmpty()) {
                    for (MobileCertModel.MobileCert c : cert50List) {
                        if (safeString(c.getStrPublicKey()).equals(nowPublicKey)) {
                            match50 = c;
                            break;
                        }
                    }
                }

                // 有效憑證狀態判定：只有伺服器回 50 才走這裡
                String certSubStatus = null; // LOST / KEYDIFF / EXPIRED
                String certSubMessage = null;
                // LOST is tested before KEYDIFF, so missing local keys report lost even when no
                // server key would match. get(0) cannot fail because a "50" certificate was just
                // found.
                if (nowUserRsaKeyModel == null || nowPrivateKey.isEmpty() || nowPublicKey.isEmpty()) {
                    // 本機無金鑰 → 憑證遺失（可重新申請）
                    certSubStatus = CERT_STATUS_LOST;
                    certSubMessage = "憑證已遺失";
                    if (match50 == null) {
                        match50 = cert50List.get(0);
                    }
                } else if (match50 == null) {
                    // 本機公鑰無法對應伺服器任一張 50 有效憑證 → 憑證不符（可重新申請）
                    certSubStatus = CERT_STATUS_KEYDIFF;
                    certSubMessage = "憑證不符";
                    match50 = cert50List.get(0);
                } else if (isCertExpired(match50)) {
                    // 比對一致但已超過有效期間 → 憑證已過期
                    certSubStatus = CERT_STATUS_EXPIRED;
                    certSubMessage = "憑證已過期";
                } else {
                    // Only this normal case falls through to the shared tail below; each unusable
                    // case returns after showUnusableCert has refreshed the screen.
                    nowMobileCert = match50;
                    applyCertStatusUI("正常", "50");
                }

                if (certSubStatus != null) {
                    showUnusableCert(match50, certSubMessage, certSubStatus, true);
                    return;
                }
            } else {
                // A locked certificate continues into the shared tail after the alert, so the
                // bind, apply and PIN checks still run for it.
                MobileCertModel.MobileCert nowCertModel = isHaveEnableCert(localCertList, "60");
                if (nowCertModel != null) {
                    nowMobileCert = nowCertModel;
                    applyCertStatusUI("憑證鎖住中", "60");
                    showAlertDialog(getString(R.string.alert_title_error), "憑證上鎖，請聯繫醫事室進行解鎖" , false);
                } else {
                    // All candidates are looked up first and then chosen in if-order; if none
                    // matches, nowMobileCert and the status code keep their previous values and
                    // the tail still runs.
                    nowCertModel = isHaveEnableCert(localCertList, "10");
                    MobileCertModel.MobileCert cert8X = firstCertIn(localCertList, Arrays.asList("80", "81", "82"));
                    MobileCertModel.MobileCert cert7X = firstCertIn(localCertList, Arrays.asList("70", "71"));
                    MobileCertModel.MobileCert cert75 = firstCertIn(localCertList, Collections.singletonList("75"));
                    if (nowCertModel != null) {
                        nowMobileCert = nowCertModel;
                        applyCertStatusUI("申請中", "10");
                    } else if (cert7X != null) {
                        // 作廢處理中（70/71）：不可申請
                        showUnusableCert(cert7X, "作廢處理中", CERT_STATUS_REVOKING, false);
                        return;
                    } else if (cert75 != null) {
                        // 處理中（75）：不可申請
                        showUnusableCert(cert75, "處理中", CERT_STATUS_PENDING, false);
                        return;
                    } else if (cert8X != null) {
                        // Codes 81 and 82 are also shown under "80" so they get the revoked badge.
                        nowMobileCert = cert8X;
                        applyCertStatusUI("已廢止", "80");
                        // The stored key pair for this user and branch is deleted, so
                        // updatePinNote and later checks see no local key.
                        userSingleton.removeRSAToUserByHospno(userSingleton.getStrUserId(), userSingleton.getStrSelectBranchNo());
                        showAlertDialog(getString(R.string.alert_title_error), "憑證已廢止，請重新申請憑證", true);
                    }
                }
            }


            // A certificate that already has a device id disables the bind tile.
            if (!safeString(nowMobileCert.getStrDeviceId()).isEmpty()) {
                changeBtnStatus(btnDeviceBind, false);

                //如果已綁定裝置但公鑰為空，提示直接申請憑證
                if ("10".equals(nowMobileCert.getStrTranStatus()) && safeString(nowMobileCert.getStrPublicKey()).isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SetUpActivity.this);
                    builder.setTitle(getString(R.string.alert_title_remind));
                    builder.setMessage("尚未申請憑證，點選確定可直接申請憑證");
                    builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls the apply path directly, bypassing onViewClicked, so the
                            // apply-enabled flag is neither checked nor cleared here.
                            clickBtnApplyCert();
                        }
                    });
                    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }
            //	如果已上傳公鑰就可跳過申請，再來檢查PIN Code
            if (!safeString(nowMobileCert.getStrPublicKey()).isEmpty()) {
                changeBtnStatus(btnApplyCert, false);
                UserRsaKeyModel model = userSingleton.getUserRsaKeyModel(userSingleton.getStrUserId(), userSingleton.getStrSelectBranchNo());
                if (model != null) {
                    if (model.getStrPinCode() == null || model.getStrPinCode().equals("")) {
                        setPINCodeByAlert();
                    }
                }
            }

            // 同步儀表板狀態（身份資訊、狀態、裝置 ID）
            refreshIdentityCard();
            refreshStatusCardDetails();
            applyTileStyles();
            updatePinNote();
            // 依憑證到期日重新排程到期提醒通知（僅 50／60 狀態會排程，其餘狀態取消）
            syncExpiryNotifications();
        }else {
            //重新登入
            showAlertDialog(getString(R.string.alert_title_error), "資料抓取異常，請重新登入", true);
        }
    }

    /** 無法使用的憑證統一呈現：載入憑證、依條件開關綁定與申請按鈕、更新狀態與提醒通知 */
    private void showUnusableCert(MobileCertModel.MobileCert cert, String message, String statusCode, boolean canApply) {
        // LOST, KEYDIFF and EXPIRED pass canApply true, which enables both tiles; revoking and
        // pending pass false. The status code is never "50" or "60" here, so the sync call cancels
        // reminders.
        this.nowMobileCert = cert;
        changeBtnStatus(btnDeviceBind, canApply);
        changeBtnStatus(btnApplyCert, canApply);
        applyCertStatusUI(message, statusCode);
        syncExpiryNotifications();
    }

    /**
     * 依憑證到期日重新排程到期提醒通知（CertNotificationManager）。
     * 僅「正常」(50)／「憑證鎖住中」(60) 狀態會排通知；其餘狀態取消。假資料預覽模式不排程。
     */
    private void syncExpiryNotifications() {
        if (isMockPreview) {
            return;
        }
        String branchNo = safeString(userSingleton.getStrSelectBranchNo());
        // Without a selected branch, reminders are neither scheduled nor cancelled.
        if (branchNo.isEmpty()) {
            return;
        }
        CertNotificationManager mgr = CertNotificationManager.getInstance(this);
        boolean reminderEligible = "50".equals(strCurrentStatusCode) || "60".equals(strCurrentStatusCode);
        if (reminderEligible) {
            // The raw end-date string is handed over as-is; any parsing is left to
            // CertNotificationManager.
            mgr.rescheduleReminders(branchNo, userSingleton.getStrSelectHospital(),
                    nowMobileCert.getStrEndDate());
        } else {
            mgr.cancelReminders(branchNo);
        }
    }

    /** 更新狀態膠囊、身份資訊、卡片細節與功能列狀態 */
    private void applyCertStatusUI(String label, String code) {
        // A null code is stored as "", which the refreshers treat as no data.
        strCurrentStatusCode = code == null ? "" : code;
        // 60 固定顯示「憑證鎖住中」；10 且已綁定裝置、已上傳公鑰時顯示為「審核中」；其餘維持原文字。
        String displayLabel = label;
        if ("60".equals(code)) {
            displayLabel = "憑證鎖住中";
        } else if ("10".equals(code) && nowCertDeviceBound() && nowCertPublicKeyUploaded()) {
            displayLabel = "審核中";
        }
        // The badge is set before the refreshers, which read strCurrentStatusCode that was just
        // assigned.
        setStatusBadgeForCode(code, displayLabel);
        btnUnlock.setVisibility("60".equals(code) ? View.VISIBLE : View.GONE);
        refreshIdentityCard();
        refreshStatusCardDetails();
        applyTileStyles();
    }

    /** 依狀態代碼套用膠囊配色、圖示與文字 */
    private void setStatusBadgeForCode(String code, String label) {
        // Codes without a branch, such as "" or "81", get the grey question-mark style and the
        // no-certificate caption.
        int bgColor;
        int fgColor;
        int iconRes;
        String defaultCaption;
        if ("50".equals(code)) {
            defaultCaption = getString(R.string.dash_caption_ok);
            fgColor = R.color.badge_ok_fg;
            bgColor = R.color.badge_ok_bg;
            iconRes = R.drawable.ic_badge_check;
        } else if ("10".equals(code)) {
            // 申請中依進度區分說明：未綁定裝置／已綁定未上傳公鑰／已送件
            fgColor = R.color.badge_applying_fg;
            bgColor = R.color.badge_applying_bg;
            iconRes = R.drawable.ic_badge_hourglass;
            boolean bound = nowCertDeviceBound();
            boolean keyed = nowCertPublicKeyUploaded();
            if (!bound) {
                defaultCaption = getString(R.string.dash_caption_applying_unbound);
            } else if (!keyed) {
                defaultCaption = getString(R.string.dash_caption_applying_bound);
            } else {
                defaultCaption = getString(R.string.dash_caption_applying_submitted);
            }
        } else if ("60".equals(code)) {
            defaultCaption = getString(R.string.dash_caption_locked);
            fgColor = R.color.badge_locked_fg;
            bgColor = R.color.badge_locked_bg;
            iconRes = R.drawable.ic_badge_lock;
        } else if ("80".equals(code)) {
            defaultCaption = getString(R.string.dash_caption_revoked);
            fgColor = R.color.badge_revoked_fg;
            bgColor = R.color.badge_revoked_bg;
            iconRes = R.drawable.ic_badge_xmark;
        } else if (CERT_STATUS_LOST.equals(code)) {
            defaultCaption = getString(R.string.dash_caption_lost);
            fgColor = R.color.badge_revoked_fg;
            bgColor = R.color.badge_revoked_bg;
            iconRes = R.drawable.ic_badge_warning;
        } else if (CERT_STATUS_KEYDIFF.equals(code)) {
            defaultCaption = getString(R.string.dash_caption_keydiff);
            fgColor = R.color.badge_revoked_fg;
            bgColor = R.color.badge_revoked_bg;
            iconRes = R.drawable.ic_badge_shield;
        } else if (CERT_STATUS_EXPIRED.equals(code)) {
            defaultCaption = getString(R.string.dash_caption_expired);
            fgColor = R.color.badge_revoked_fg;
            bgColor = R.color.badge_revoked_bg;
            iconRes = R.drawable.ic_badge_warning;
        } else if (CERT_STATUS_REVOKING.equals(code)) {
            // 70/71 作廢處理中：沿用鎖定配色
            defaultCaption = getString(R.string.dash_caption_revoking);
            fgColor = R.color.badge_locked_fg;
            bgColor = R.color.badge_locked_bg;
            iconRes = R.drawable.ic_badge_hourglass;
        } else if (CERT_STATUS_PENDING.equals(code)) {
            // 75 處理中：沿用鎖定配色
            defaultCaption = getString(R.string.dash_caption_pending);
            fgColor = R.color.badge_locked_fg;
            bgColor = R.color.badge_locked_bg;
            iconRes = R.drawable.ic_badge_hourglass;
        } else {
            defaultCaption = getString(R.string.dash_no_cert_data);
            fgColor = R.color.badge_none_fg;
            bgColor = R.color.badge_none_bg;
            iconRes = R.drawable.ic_badge_question;
        }

        int fgArgb = ContextCompat.getColor(this, fgColor);
        // mutate() gives this view its own copy of the background, so recolouring does not change
        // other views that share the drawable; the cast requires the badge background to be a
        // GradientDrawable shape.
        GradientDrawable bg = (GradientDrawable) llStatusBadge.getBackground().mutate();
        bg.setColor(ContextCompat.getColor(this, bgColor));
        imgStatusBadge.setImageResource(iconRes);
        imgStatusBadge.setColorFilter(fgArgb);
        tvStatusContent.setTextColor(fgArgb);
        // An empty label falls back to the no-data text, while the caption still follows the code.
        tvStatusContent.setText((label == null || label.isEmpty()) ? getString(R.string.dash_no_data) : label);
        tvStatusCaption.setText(defaultCaption);
    }

    /** 身份資訊卡：姓名／科別／使用者 ID */
    private void refreshIdentityCard() {
        // 姓名：優先用登入者姓名 (strUserName)，再退憑證資料；俱無才「尚無資料」
        String name = safeString(userSingleton.getStrUserName());
        if (name.isEmpty()) {
            name = safeString(nowMobileCert.getStrEmpName());
        }
        if (name.isEmpty()) {
            name = safeString(nowMobileCert.getStrChineseName());
        }
        if (name.isEmpty()) {
            name = getString(R.string.dash_no_data);
        }
        tvUserNameContent.setText(name);
        // The avatar is the first character of the name, for example "王" for "王小明"; the
        // placeholder name gives the fixed character "用".
        String avatarText = (name.isEmpty() || name.equals(getString(R.string.dash_no_data))) ? "用" : name.substring(0, 1);
        tvAvatar.setText(avatarText);

        // 科別
        String depart = safeString(nowMobileCert.getStrDepartNo());
        // The department line is hidden when the certificate has no department.
        tvDepart.setText(depart);
        tvDepart.setVisibility(depart.isEmpty() ? View.GONE : View.VISIBLE);

        // 使用者 ID：strUserId 優先，其次 strUserIdNo，再退憑證員編；俱無才「尚無資料」
        String userId = safeString(userSingleton.getStrUserId());
        if (userId.isEmpty()) {
            userId = safeString(userSingleton.getStrUserIdNo());
        }
        if (userId.isEmpty()) {
            userId = safeString(nowMobileCert.getStrEmpNo());
        }
        if (userId.isEmpty()) {
            userId = getString(R.string.dash_no_data);
        }
        tvUserIdContent.setText(userId);
    }

    /** 憑證有效期間／裝置 ID／裝置名稱；無資料時顯示占位文字 */
    private void refreshStatusCardDetails() {
        // 申請中（10）的憑證尚未生效，缺日期時顯示「未生效」，其餘顯示「尚無資料」
        String placeholder = "10".equals(strCurrentStatusCode)
                ? getString(R.string.dash_not_effective)
                : getString(R.string.dash_no_data);
        // 憑證有效期間：將伺服器回傳的起迄日期正規化為 yyyy/MM/dd 後合併顯示（2999 占位日期視為無資料）
        String start = formatDate(nowMobileCert.getStrStartDate());
        String end = formatDate(nowMobileCert.getStrEndDate());
        // Values such as yyyy-MM-ddTHH:mm:ss become yyyy/MM/dd; if only one end is missing, only
        // that side shows the placeholder.
        if (start == null && end == null) {
            tvValidityValue.setText(placeholder);
        } else {
            tvValidityValue.setText((start == null ? placeholder : start) + " ～ "
                    + (end == null ? placeholder : end));
        }

        // PIN 提示由 updatePinNote() 依條件顯示
        tvPinNote.setVisibility(View.GONE);
        tvExpiryNote.setVisibility(View.GONE);

        // 30 天內到期顯示提醒（日期解析失敗或缺值則略過不顯示）
        Date endDate = dateFromRaw(nowMobileCert.getStrEndDate());
        if (endDate != null) {
            long timeLeft = endDate.getTime() - new Date().getTime();
            // 30 days is 30×24×60×60×1000 = 2,592,000,000 ms, which exceeds the int range, hence
            // the long literal; end dates already past give timeLeft ≤ 0 and show no note.
            if (timeLeft > 0 && timeLeft <= 30L * 24 * 60 * 60 * 1000) {
                tvExpiryNote.setVisibility(View.VISIBLE);
            }
        }

        // 裝置 ID：保存完整值供點選複製
        String deviceId = safeString(nowMobileCert.getStrDeviceId());
        if (!deviceId.isEmpty()) {
            // The full id is kept separately from the text view so the copy action does not depend
            // on what the view shows.
            strDeviceIdFull = deviceId;
            tvDeviceIdValue.setText(deviceId);
        } else {
            strDeviceIdFull = null;
            tvDeviceIdValue.setText(R.string.dash_no_data);
        }

        String deviceDesc = safeString(nowMobileCert.getStrDeviceDesc());
        // An empty device description shows its own placeholder string, not the generic no-data
        // text.
        tvBindDeviceValue.setText(deviceDesc.isEmpty() ? getString(R.string.dash_no_device_desc) : deviceDesc);
    }

    /**
     * 僅在正常（50）或申請中（10）時，且本機已有公鑰但尚未設定 PIN，才顯示 PIN 提示；其他狀態隱藏。
     */
    private void updatePinNote() {
        boolean eligible = "50".equals(strCurrentStatusCode) || "10".equals(strCurrentStatusCode);
        if (!eligible) {
            tvPinNote.setVisibility(View.GONE);
            return;
        }
        UserRsaKeyModel model = userSingleton.getUserRsaKeyModel(userSingleton.getStrUserId(),
                userSingleton.getStrSelectBranchNo());
        // Reads the local key record, not the server certificate; a missing record hides the note.
        boolean hasPublicKey = model != null && !safeString(model.getStrPublicKey()).isEmpty();
        String pin = model == null ? "" : safeString(model.getStrPinCode());
        tvPinNote.setVisibility(hasPublicKey && pin.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * 依狀態代碼設定功能列是否可按與主要樣式：
     * - 憑證解鎖：鎖住中 (60) 時為主要樣式
     * - 綁定裝置：申請中 (10) 且尚未綁定裝置時為主要樣式
     * - 申請憑證：申請中 (10) 且已綁定裝置，或憑證遺失／不符／過期時為主要樣式
     */
    private void applyTileStyles() {
        // The unlock tile is always active and is primary only when locked; its visibility is
        // handled in applyCertStatusUI.
        boolean isLocked = "60".equals(strCurrentStatusCode);
        boolean applyPossible = "10".equals(strCurrentStatusCode);

        // 憑證解鎖：鎖住中為主要動作
        styleTile(btnUnlock, imgUnlock, tvUnlock, true, isLocked);

        // For example, status "10" with a bound device and the flag still true gives a primary
        // apply tile, while status "50", where the flag was cleared, gives the disabled style.
        boolean applyEnabled = isApplyCertEnabled && ((applyPossible && nowCertDeviceBound())
                || CERT_STATUS_LOST.equals(strCurrentStatusCode)
                || CERT_STATUS_KEYDIFF.equals(strCurrentStatusCode)
                || CERT_STATUS_EXPIRED.equals(strCurrentStatusCode));

        // Binding is primary only while applying and before any device id is recorded.
        boolean bindEnabled = isDeviceBindEnabled && applyPossible && !nowCertDeviceBound();

        styleTile(btnDeviceBind, imgDeviceBind, tvDeviceBind, isDeviceBindEnabled, bindEnabled);
        styleTile(btnApplyCert, imgApplyCert, tvApplyCert, isApplyCertEnabled, applyEnabled);
    }

    /** 依停用／主要／二級樣式著色單一功能列，並設定是否可按 */
    private void styleTile(LinearLayout tile, ImageView img, TextView tv, boolean active, boolean primary) {
        int color;
        if (!active) {
            tile.setBackgroundResource(R.drawable.bg_dash_tile_disabled);
            color = ContextCompat.getColor(this, R.color.dash_tile_disabled_fg);
        } else if (primary) {
            tile.setBackgroundResource(R.drawable.bg_dash_tile_primary);
            color = ContextCompat.getColor(this, R.color.colorWhite);
        } else {
            tile.setBackgroundResource(R.drawable.bg_dash_tile_secondary);
            color = ContextCompat.getColor(this, R.color.cmuh_brand_blue);
        }
        img.setColorFilter(color);
        tv.setTextColor(color);
        // The disabled state is set on the tile as well, besides the flag checks in onViewClicked.
        tile.setEnabled(active);
    }

    private void changeBtnStatus(View view, boolean isEnable) {
        // Compares by reference against the two bound tiles; any other view only triggers a
        // restyle.
        if (view == btnDeviceBind) {
            isDeviceBindEnabled = isEnable;
        } else if (view == btnApplyCert) {
            isApplyCertEnabled = isEnable;
        }
        applyTileStyles();
    }

    private void handleCopyDeviceId() {
        if (strDeviceIdFull == null || strDeviceIdFull.isEmpty()) {
            Toast.makeText(this, R.string.dash_nothing_to_copy, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label "deviceId" is shown only by clipboard UIs; the text is the full id.
        clipboard.setPrimaryClip(ClipData.newPlainText("deviceId", strDeviceIdFull));
        Toast.makeText(this, R.string.dash_copied, Toast.LENGTH_SHORT).show();
    }

    /** 目前這張憑證是否已綁定裝置 */
    private boolean nowCertDeviceBound() {
        return !safeString(nowMobileCert.getStrDeviceId()).isEmpty();
    }

    /** 目前這張憑證是否已上傳公鑰 */
    private boolean nowCertPublicKeyUploaded() {
        return !safeString(nowMobileCert.getStrPublicKey()).isEmpty();
    }

    private String nonEmpty(String value, String fallback) {
        return (value == null || value.isEmpty()) ? fallback : value;
    }

    /** 將伺服器回傳的日期（yyyy-MM-dd，可能另帶 T 時間）正規化為 yyyy/MM/dd；無有效日期回 null */
    private String formatDate(String raw) {
        Date date = dateFromRaw(raw);
        if (date == null) return null;
        // Locale.US keeps ASCII digits in the output whatever the device locale.
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date);
    }

    /**
     * 把伺服器回傳的日期字串解析成 Date；無有效日期（null／空白／2999 占位）回 null。
     * 去除 T 之後的時間部分，最多取前 10 碼，再以 yyyy-MM-dd 解析。
     */
    private Date dateFromRaw(String raw) {
        String s = safeString(raw);
        if (s.isEmpty() || s.startsWith("2999")) return null;
        // "yyyy-MM-ddTHH:mm:ss" is cut at T, and strings without T are cut to 10 characters; the
        // result is parsed as midnight in the default time zone.
        int t = s.indexOf("T");
        if (t != -1) s = s.substring(0, t);
        if (s.length() > 10) s = s.substring(0, 10);
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** 有效期間結束日早於今天即「憑證已過期」（依曆日比對）。日期缺值或無法解析回 false。 */
    private boolean isCertExpired(MobileCertModel.MobileCert cert) {
        Date endDate = dateFromRaw(cert.getStrEndDate());
        if (endDate == null) return false;
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        Calendar today = Calendar.getInstance();
        // Both calendars are set to midnight, so only the day counts: an end date of today is not
        // expired, while yesterday's is.
        for (Calendar c : new Calendar[]{end, today}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return today.after(end);
    }

    private void clickBtnApplyCert() {
        // Applying requires a bound device; the tile is re-enabled so the user can retry after
        // binding.
        if (safeString(nowMobileCert.getStrDeviceId()).equals("")) {
            showAlertDialog(getString(R.string.alert_title_remind), "請先點選裝置綁定", false);
            changeBtnStatus(btnApplyCert, true);
            return;
        }
        // An apply time taken from a QR scanned in this session wins over the one stored on the
        // certificate.
        String strEncodeModel = getEnCertBindInfoModel(qrCodeModel != null ? qrCodeModel.getStrApplyTime() : nowMobileCert.getStrApplyTime(), true, null);
        String strVerify = getCertVerifyInfo(userSingleton.getStrNowVerify());

        // The reply arrives as a SETUP_PUBLICKEY event in onSuccessEvent.
        setUpConnect.applyCertPublicKey(strVerify, strEncodeModel, userSingleton.getStrAuthorization());
    }

    private String getEnCertBindInfoModel(String strApplyTime, Boolean isGetPublicKey, String strHashPassword) {
        CertBindInfoModel certBindInfoModel = new CertBindInfoModel();
        certBindInfoModel.setStrEmpNo(userSingleton.getStrUserIdNo());
        certBindInfoModel.setStrDeviceId(FunctionUtil.getDeviceId(SetUpActivity.this));
        certBindInfoModel.setStrApplyTime(strApplyTime);
        // Requesting a public key also creates and stores a new local key pair through
        // getRSAPublicKey, so this flag has a side effect.
        if (isGetPublicKey) {
            certBindInfoModel.setStrPublicKey(getRSAPublicKey(strApplyTime));
        }
        certBindInfoModel.setStrBranchNo(userSingleton.getStrSelectBranchNo());
        // Apply passes null for the hash; unlock passes the SHA result of the entered password.
        certBindInfoModel.setStrHashPassword(strHashPassword);
        // The model is serialised to JSON and AES-encrypted with the user's id number as key.
        return new FunctionUtil().encryptByAES(gson.toJson(certBindInfoModel), userSingleton.getStrUserIdNo(), false);
    }

    private String getRSAPublicKey(String strApplyTime) {
        RSACipher rsaCipher;
        try {
            rsaCipher = new RSACipher();
            // Each call creates a new key pair, which is stored through saveRSAModelToUserDefault
            // before the upload is sent, so the local pair exists even if the server later refuses
            // it.
            String publicBase64 = rsaCipher.getPublicKey("base64");

            UserRsaKeyModel saveModel = new UserRsaKeyModel();
            saveModel.setStrUserId(userSingleton.getStrUserId());
            saveModel.setDateCreateTime(new Date());
            saveModel.setStrApplyTime(strApplyTime);
            saveModel.setStrPublicKey(publicBase64);
            saveModel.setStrPrivateKey(rsaCipher.getPrivateKeyByBase64());
            saveModel.setStrDeviceId(FunctionUtil.getDeviceId(SetUpActivity.this));
            saveModel.setStrHospNo(userSingleton.getStrSelectBranchNo());

            userSingleton.saveRSAModelToUserDefault(saveModel);

            return publicBase64;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // If any of the caught crypto exceptions occurs, the public key sent in the request is an
        // empty string.
        return "";
    }

    /** 設定 PIN Code：加密後存入本機金鑰資料 */
    private void setPINCodeByAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SetUpActivity.this);
        final EditText editText = new EditText(mContext);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setHint("PIN Code");
        PasswordEyeUtil.attach(editText);
        builder.setView(editText);
        builder.setTitle("設定PIN Code");
        builder.setMessage("行動憑證 PIN Code 密碼設定");
        builder.setPositiveButton("確定", null);
        // Back and outside taps cannot dismiss the dialog, so the user has to enter a PIN.
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // 自行處理確定鍵，未輸入時不關閉對話框
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((v) -> {
            if (editText.getText().toString().trim().length() == 0) {
                Toast.makeText(mContext, "請設定PIN Code", Toast.LENGTH_LONG).show();
                return;
            }
            UserRsaKeyModel model = userSingleton.getUserRsaKeyModel(userSingleton.getStrUserId(),
                    userSingleton.getStrSelectBranchNo());
            // Without a local key record the PIN is not stored, but the dialog still closes.
            if (model != null) {
                // The trimmed PIN is stored AES-encrypted with the user's id number, inside the
                // same record as the key pair.
                model.setStrPinCode(new FunctionUtil().encryptByAES(editText.getText().toString().trim(),
                        userSingleton.getStrUserIdNo(), true));
                userSingleton.saveRSAModelToUserDefault(model);
                changeBtnStatus(btnApplyCert, false);
            }
            alertDialog.dismiss();
            // Re-evaluated after saving so the PIN reminder disappears once a PIN exists.
            updatePinNote();
        });
    }

    class ResultContract extends ActivityResultContract<Boolean, String> {
        @Override
        public Intent createIntent(Context context, Boolean input) {
            // The Boolean input is unused; the scanner activity is always opened the same way.
            return new Intent(mContext, QRCodeActivity.class);
        }

        @Override
        public String parseResult(int resultCode, Intent intent) {
            // A result without extras maps to "cancel"; extras without a "Result" key give null,
            // which the callback treats as an invalid QR code.
            if (intent == null || intent.getExtras() == null) return "cancel";
            else return intent.getExtras().getString("Result");
        }
    }

    /**
     * Registered as a field initializer, so it runs during construction, before the activity is
     * started, as registerForActivityResult requires.
     */
    ActivityResultLauncher launcher = registerForActivityResult(new ResultContract(), new ActivityResultCallback<String>() {
        @Override
        public void onActivityResult(String result) {
            if (result == null || result.equals("")) {
                showAlertDialog(getString(R.string.alert_title_error), "請確認QRCode是否正確", false);
                changeBtnStatus(btnDeviceBind, true);
            } else {
                if (result.equals("cancel")) {
                    changeBtnStatus(btnDeviceBind, true);
                } else {
                    // The scanned text is AES-decrypted with the user's id number; an empty result
                    // is reported as a parse failure.
                    result = new FunctionUtil().dencryptByAES(result, userSingleton.getStrUserIdNo(), true);
                    Log.e(TAG, "QRCode：" + result);

                    if (result == null || result.equals("")) {
                        showAlertDialog(getString(R.string.alert_title_error), "QRCode解析失敗", false);
                        changeBtnStatus(btnDeviceBind, true);
                    } else {
                        // Kept so a later apply uses the QR's apply time.
                        qrCodeModel = gson.fromJson(result, QRCodeModel.class);

                        // BindAlertFragment carries out the binding; "Cancel" re-enables the tile,
                        // and any other answer reloads the certificate list to pick up the new
                        // binding.
                        showBindAlertDialog(result, strBindResult -> {
                            Log.e("Bind", "BindBack:" + strBindResult);
                            if (strBindResult.equals("Cancel")) {
                                Toast.makeText(mContext, "綁定取消，請重新再試一次", Toast.LENGTH_LONG).show();
                                changeBtnStatus(btnDeviceBind, true);
                            } else {
                                getMobileCert();
                            }
                        });
                    }
                }
            }
        }
    });

    public void showBindAlertDialog(String dataString, Callback<String> callback) {
        // Shown under the tag "BindAlert" through the support fragment manager.
        BindAlertFragment f = BindAlertFragment.newInstance(SetUpActivity.this, dataString, callback);
        f.show(getSupportFragmentManager(), "BindAlert");
    }

    /**
     * 解鎖流程：輸入網頁檢核密碼後呼叫憑證密碼確認 API。
     */
    private void showUnlockAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SetUpActivity.this);
        final EditText editText = new EditText(mContext);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setHint("網頁檢核密碼");
        PasswordEyeUtil.attach(editText);
        builder.setView(editText);
        builder.setTitle("憑證解鎖");
        builder.setMessage("行動憑證解鎖驗證");
        builder.setPositiveButton(getString(R.string.alert_btn_enter), null);
        builder.setNegativeButton(getString(R.string.alert_btn_cancel), null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((v) -> {
            if (editText.getText().toString().trim().isEmpty()) {
                Toast.makeText(mContext, "請輸入網頁檢核密碼", Toast.LENGTH_LONG).show();
                return;
            }
            // The dialog closes before the request; the trimmed password is hashed with
            // BindAlertFragment.shaEncrypt and no new key is generated, and the reply comes back
            // as SETUP_UNLOCK.
            alertDialog.dismiss();
            String strEncodeModel = getEnCertBindInfoModel(nowMobileCert.getStrApplyTime(), false,
                    BindAlertFragment.shaEncrypt(editText.getText().toString().trim()));
            String strVerify = getCertVerifyInfo(userSingleton.getStrNowVerify());
            setUpConnect.checkCertPassword(strVerify, strEncodeModel, userSingleton.getStrAuthorization());
        });
    }

    /**
     * 依據本機裝置ID篩選Server取回憑證資料
     */
    private List<MobileCertModel.MobileCert> getServerCertListByDeviceId(List<MobileCertModel.MobileCert> serverCerts) {
        List<MobileCertModel.MobileCert> result = new ArrayList<>();
        for (int i = 0; i < serverCerts.size(); i++) {
            MobileCertModel.MobileCert model = serverCerts.get(i);
            // safeString is applied only to the server value; a certificate bound to another
            // device is dropped whatever its status.
            if (safeString(model.getStrDeviceId()).equals(FunctionUtil.getDeviceId(SetUpActivity.this))) { //先撈已綁與本機裝置相同
                result.add(model);
            } else if (safeString(model.getStrDeviceId()).isEmpty() && "10".equals(model.getStrTranStatus())) {//裝置ID無值，憑證申請中
                result.add(model);
            }
        }

        return result;
    }

    /**
     * 取第一張符合指定狀態的憑證；無則回 null
     */
    private MobileCertModel.MobileCert isHaveEnableCert(List<MobileCertModel.MobileCert> serverCerts, String status) {
        for (int i = 0; i < serverCerts.size(); i++) {
            MobileCertModel.MobileCert model = serverCerts.get(i);

            // An exact match against the server status, so a null status never matches.
            if (status.equals(model.getStrTranStatus())) {
                return model;
            }
        }
        return null;
    }

    /** 篩出指定狀態的所有憑證 */
    private List<MobileCertModel.MobileCert> certsIn(List<MobileCertModel.MobileCert> serverCerts, String status) {
        List<MobileCertModel.MobileCert> result = new ArrayList<>();
        for (MobileCertModel.MobileCert model : serverCerts) {
            // Null statuses become "" and so never equal a real code.
            if (status.equals(safeString(model.getStrTranStatus()))) {
                result.add(model);
            }
        }
        return result;
    }

    /** 取狀態代碼屬於指定清單的第一張憑證；無則回 null */
    private MobileCertModel.MobileCert firstCertIn(List<MobileCertModel.MobileCert> serverCerts, List<String> statusCodes) {
        for (MobileCertModel.MobileCert model : serverCerts) {
            // Returns in list order, so the earlier sort decides which matching certificate is
            // used.
            if (statusCodes.contains(safeString(model.getStrTranStatus()))) {
                return model;
            }
        }
        return null;
    }

    private void getMobileCert() {
        // The verify value is built from the latest token stored by onSuccessEvent, and the reply
        // arrives as SETUP_MOBILE_CERT.
        String strVerify = getCertVerifyInfo(userSingleton.getStrNowVerify());
        setUpConnect.getMobileCert(strVerify, userSingleton.getStrAuthorization());
    }

    // ===== 測試用情境預覽（UI 檢視，不影響真實資料） =====

    /** 在 Header 上掛長按入口，開啟情境選單 */
    private void setupMockGesture() {
        // Returning true consumes the long press so no click fires afterwards.
        llHeader.setOnLongClickListener(v -> {
            showMockMenu();
            return true;
        });
    }

    private void showMockMenu() {
        // The selected index maps straight back into MOCK_SCENARIOS.
        new AlertDialog.Builder(this)
                .setTitle("測試情境（假資料）— 僅供 UI 檢視，不影響真實資料")
                .setItems(MOCK_SCENARIOS, (dialog, which) -> applyMockScenario(MOCK_SCENARIOS[which]))
                .setNegativeButton(getString(R.string.alert_btn_cancel), null)
                .show();
    }

    /** 產生相對今天 offsetDays 天的 yyyy-MM-dd 字串 */
    private String mockDateString(int offsetDays) {
        Calendar c = Calendar.getInstance();
        // For example, an offset of -10 gives the date ten days before today in yyyy-MM-dd form.
        c.add(Calendar.DATE, offsetDays);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * 建假憑證。公鑰「有」時給固定占位字串「MOCK_PUBLIC_KEY_BASE64」，「無」時為空字串（僅供 UI 檢視）。
     *
     * @param daysUntilEnd 有效期間結束日＝今天＋此值（負值代表已過期；null 代表無資料）
     */
    private MobileCertModel.MobileCert mockCert(String status, boolean bound, boolean keyed, Integer daysUntilEnd,
                                                boolean otherDevice) {
        MobileCertModel.MobileCert m = new MobileCertModel.MobileCert();
        m.setStrEmpName("王小明");
        m.setStrEmpNo("123456");
        m.setStrDepartNo("資訊室");
        m.setStrChineseName("資訊室");
        m.setStrTranStatus(status);
        // 裝置 ID：綁定＝本機裝置、未綁＝空、其他裝置＝他機
        if (otherDevice) {
            m.setStrDeviceId("MOCK-OTHER-DEVICE-9999-ZZZZ");
            m.setStrDeviceDesc("DC2,Pixel 6,Android 14");
        } else {
            // A bound mock certificate uses this device's real id, so copying and the detail card
            // show genuine values.
            m.setStrDeviceId(bound ? FunctionUtil.getDeviceId(this) : "");
            m.setStrDeviceDesc(bound ? "DC2," + Build.DEVICE + "," + Build.MANUFACTURER + "," + Build.VERSION.SDK_INT : "");
        }
        m.setStrPublicKey(keyed ? "MOCK_PUBLIC_KEY_BASE64" : "");
        m.setStrApplyTime("2026-06-01T09:00:00");
        if (daysUntilEnd == null) {
            // 無資料：2999 占位日期，等同尚無資料
            m.setStrStartDate("2999-12-31");
            m.setStrEndDate("2999-12-31");
        } else {
            // 起日＝到期日前推一年；到期日＝今天＋daysUntilEnd 天（正值=有效期內、負值=已過期）
            m.setStrStartDate(mockDateString(daysUntilEnd - 365));
            m.setStrEndDate(mockDateString(daysUntilEnd));
        }
        return m;
    }

    /** 依情境餵假資料：身份一律王小明；憑證狀態／有效期／裝置依情境變 */
    private void applyMockScenario(String scenario) {
        // These values are written into userSingleton and stay there after the preview.
        userSingleton.setStrUserName("王小明");
        userSingleton.setStrUserId("D123456");
        tvPinNote.setVisibility(View.GONE);

        switch (scenario) {
            case "正常(50)":
                nowMobileCert = mockCert("50", true, true, 300, false);
                // Flags are set before applyCertStatusUI so its tile styling reflects them.
                changeBtnStatus(btnDeviceBind, false);
                changeBtnStatus(btnApplyCert, false);
                applyCertStatusUI("正常", "50");
                break;
            case "正常＋即將到期＋未設PIN":
                nowMobileCert = mockCert("50", true, true, 15, false);
                changeBtnStatus(btnDeviceBind, false);
                changeBtnStatus(btnApplyCert, false);
                applyCertStatusUI("正常", "50");
                // Must come after applyCertStatusUI, because refreshStatusCardDetails hides the
                // PIN note on every refresh.
                tvPinNote.setVisibility(View.VISIBLE);  // 模擬未設 PIN 的提示
                break;
            case "申請中—未綁定裝置":
                nowMobileCert = mockCert("10", false, false, null, false);
                changeBtnStatus(btnDeviceBind, true);
                changeBtnStatus(btnApplyCert, true);
                applyCertStatusUI("申請中", "10");
                break;
            case "申請中—已綁定未申請":
                nowMobileCert = mockCert("10", true, false, null, false);
                changeBtnStatus(btnDeviceBind, false);
                changeBtnStatus(btnApplyCert, true);
                applyCertStatusUI("申請中", "10");
                break;
            case "審核中—已送件":
                // 已綁定且有公鑰(10) → 顯示「審核中」
                nowMobileCert = mockCert("10", true, true, null, false);
                changeBtnStatus(btnDeviceBind, false);
                changeBtnStatus(btnApplyCert, false);
                applyCertStatusUI("申請中", "10");
                break;
            case "鎖住中(60)":
                nowMobileCert = mockCert("60", true, true, 200, false);
                changeBtnStatus(btnDeviceBind, false);
                changeBtnStatus(btnApplyCert, false);
                applyCertStatusUI("憑證鎖住中", "60");
                break;
            case "憑證已遺失":
                // LOST：可申請
                showUnusableCert(mockCert("50", true, true, 120, false), "憑證已遺失", CERT_STATUS_LOST, true);
                break;
            case "憑證不符":
                // KEYDIFF：可申請
                showUnusableCert(mockCert("50", true, true, 120, false), "憑證不符", CERT_STATUS_KEYDIFF, true);
                break;
            case "憑證已過期":
                // EXPIRED：可申請
                showUnusableCert(mockCert("50", true, true, -10, false), "憑證已過期", CERT_STATUS_EXPIRED, true);
                break;
            case "作廢處理中(70/71)":
                // 70/71 作廢處理中：不可申請
                showUnusableCert(mockCert("70", true, true, 200, false), "作廢處理中", CERT_STATUS_REVOKING, false);
                break;
            case "處理中(75)":
                // 75 處理中：不可申請
                showUnusableCert(mockCert("75", true, true, 200, false), "處理中", CERT_STATUS_PENDING, false);
                break;
            case "已廢止(80)":
                nowMobileCert = mockCert("80", true, true, -60, false);
                changeBtnStatus(btnDeviceBind, false);
                changeBtnStatus(btnApplyCert, false);
                applyCertStatusUI("已廢止", "80");
                break;
            case "尚無資料":
            // Unknown names also land here and show an empty certificate with both tiles enabled.
            default:
                nowMobileCert = new MobileCertModel.MobileCert();
                changeBtnStatus(btnDeviceBind, true);
                changeBtnStatus(btnApplyCert, true);
                applyCertStatusUI("尚無資料", "");
                break;
        }
        // The toast names the scenario that was applied, including names that fell to the default.
        Toast.makeText(this, "情境：" + scenario, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns null into "" so callers can use isEmpty and equals without null checks.
     */
    private String safeString(String value) {
        return value == null ? "" : value;
    }

}
