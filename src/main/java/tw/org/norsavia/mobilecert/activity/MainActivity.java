/*
 * Login screen with two paths that both end by opening SetUpActivity. Account login sends the
 * encrypted account and password through LoginConnect. Cloud login signs in with MSAL, looks up an
 * employee code from the access token, checks that user through EntraConnect and then requests
 * certificate verification info. Server replies reach onSuccessEvent as EventBus maps holding
 * "type" and "data", and only between onResume and onPause. init restores saved credentials and
 * the last-used tab, then requests the version check and the branch list; choosing a spinner item
 * copies that branch's hospital, number and base URL into userSingleton.
 */
package tw.org.norsavia.mobilecert.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import java.io.File;
import java.util.List;
import java.util.Map;

import butterknife.BindView;
import butterknife.OnClick;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.activity.adapter.SpinnerAdapter;
import tw.org.norsavia.mobilecert.connect.EntraConnect;
import tw.org.norsavia.mobilecert.connect.LoginConnect;
import tw.org.norsavia.mobilecert.eventbus.EventCenter;
import tw.org.norsavia.mobilecert.model.AppAuthorizedModel;
import tw.org.norsavia.mobilecert.model.BasiceModel;
import tw.org.norsavia.mobilecert.model.BranchInfoModel;
import tw.org.norsavia.mobilecert.model.CheckCaaumedUserModel;
import tw.org.norsavia.mobilecert.model.VersionModel;
import tw.org.norsavia.mobilecert.util.DownloadUtil;
import tw.org.norsavia.mobilecert.util.FunctionUtil;
import tw.org.norsavia.mobilecert.util.MSALAuthManager;
import tw.org.norsavia.mobilecert.util.tools.LoadingDialogManager;

//登入頁：帳號密碼登入與雲端(Entra ID)登入
public class MainActivity extends CustomBaseActivity {

    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.etAccount)
    EditText etAccount;
    @BindView(R.id.etPassword)
    EditText etPassword;
    @BindView(R.id.btnLogin)
    Button btnLogin;
    @BindView(R.id.spHosp)
    Spinner spHosp;
    @BindView(R.id.btnSendEmail)
    Button btnSendEmail;
    @BindView(R.id.tvTabAccount)
    TextView tvTabAccount;
    @BindView(R.id.tvTabCloud)
    TextView tvTabCloud;
    @BindView(R.id.groupAccount)
    Group groupAccount;
    @BindView(R.id.etCloudAccount)
    EditText etCloudAccount;
    @BindView(R.id.tvCloudRemember)
    TextView tvCloudRemember;
    @BindView(R.id.swCloudRemember)
    Switch swCloudRemember;
    @BindView(R.id.btnCloudLogin)
    Button btnCloudLogin;
    @BindView(R.id.tvRememberSave)
    TextView tvRememberSave;
    @BindView(R.id.swSave)
    Switch swSave;
    @BindView(R.id.tvVersion)
    TextView tvVersion;

    private Context mContext;
    private LoginConnect loginConnect;
    private EntraConnect entraConnect;
    private LoadingDialogManager loadingDialogManager;
    /**
     * Set only in the MSAL success callback; the CLOUD_CHECK_USER and CLOUD_LOGIN cases build
     * their Bearer value from it, so they rely on that sign-in having run earlier in this activity
     * instance.
     */
    private String strAccessToken;

    @Override
    public void init() {
        setView(R.layout.activity_main);
        mContext = this;
        loginConnect = new LoginConnect(this);
        entraConnect = new EntraConnect(this);
        loadingDialogManager = new LoadingDialogManager(this);
        MSALAuthManager.getInstance().initialize(this);

        // getPackageInfo turns a failed lookup of the app's own package into
        // IllegalStateException, so init stops there instead of showing a blank version.
        tvVersion.setText("版本 " + getPackageInfo().versionName);

        //帶入記住的帳號密碼與雲端帳號
        String[] saved = userSingleton.getSavedLoginUserData();
        // A null result means nothing was remembered. Otherwise index 0 holds the account and
        // index 1 the password, and the save switch is turned on so the next login keeps
        // remembering them.
        if (saved != null) {
            etAccount.setText(saved[0]);
            etPassword.setText(saved[1]);
            swSave.setChecked(true);
        }
        if (userSingleton.isCloudLoginRemember()) {
            etCloudAccount.setText(userSingleton.getStrCloudLoginAccount());
            swCloudRemember.setChecked(true);
        }
        // Reopens the tab of the last successful login; showLoginTab treats any value other than 1
        // as the account tab.
        showLoginTab(userSingleton.getIntLastLoginType());

        spHosp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items are BranchInfoModel because the adapter is built from the list parsed in
                // the BRANCH_INFOS case.
                BranchInfoModel model = (BranchInfoModel) parent.getItemAtPosition(position);
                userSingleton.setStrSelectHospital(model.getStrRemark());
                userSingleton.setStrSelectBranchNo(model.getStrBranchNo());
                userSingleton.setStrBaseDomainUrl(model.getStrBaseDomainUrl());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The results are handled in onSuccessEvent under APP_VERSION and BRANCH_INFOS.
        loginConnect.getCheckAppVersion();
        loginConnect.getBranchInfos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the subscription is confined to the resumed state, events posted while another
        // activity is in front, such as SetUpActivity, are not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @OnClick({R.id.btnLogin, R.id.btnSendEmail, R.id.tvTabAccount, R.id.tvTabCloud, R.id.btnCloudLogin})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnLogin:
                clickBtnLogin();
                break;
            case R.id.btnCloudLogin:
                clickBtnCloudLogin();
                break;
            case R.id.tvTabAccount:
                showLoginTab(0);
                break;
            case R.id.tvTabCloud:
                showLoginTab(1);
                break;
            case R.id.btnSendEmail:
                //寄送本機裝置ID給醫事室
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "行動憑證裝置ID");
                intent.putExtra(Intent.EXTRA_TEXT, "裝置ID：" + FunctionUtil.getDeviceId(this));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "找不到郵件程式", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Subscribe
    public void onSuccessEvent(Map<String, Object> event) {
        // Every posted map must hold an Integer under "type"; the cast unboxes it, and "data" is
        // cast to the model the case expects.
        switch ((int) event.get("type")) {
            case EventCenter.ERROR_MESSAGE:
                Toast.makeText(this, (String) event.get("data"), Toast.LENGTH_LONG).show();
                break;
            case EventCenter.BRANCH_INFOS:
                JsonObject jsonObject = (JsonObject) event.get("data");
                // The branch list sits under the response's "d" member. It is cached in
                // userSingleton and becomes the spinner's data, which is why the selection
                // listener can cast items to BranchInfoModel.
                List<BranchInfoModel> branchList = gson.fromJson(jsonObject.get("d"), new TypeToken<List<BranchInfoModel>>() {
                }.getType());
                userSingleton.saveBranchInfoList(branchList);
                spHosp.setAdapter(new SpinnerAdapter<>(this, android.R.layout.simple_spinner_item,
                        android.R.layout.simple_spinner_dropdown_item, branchList));
                break;
            case EventCenter.APP_VERSION:
                checkAppVersion((VersionModel) event.get("data"));
                break;
            case EventCenter.LOGIN:
                BasiceModel loginModel = (BasiceModel) event.get("data");
                // When saveLoginUser returns false it has already shown an error dialog, so
                // nothing else happens. On success the server's token becomes the authorization
                // value, the save switch state is passed on with the trimmed account and password,
                // and type 0 reopens the account tab next time.
                if (saveLoginUser(loginModel)) {
                    userSingleton.setStrAuthorization(loginModel.getStrToken());
                    userSingleton.setEntraLogin(false);
                    userSingleton.saveLoginUserData(swSave.isChecked(), etAccount.getText().toString().trim(),
                            etPassword.getText().toString().trim());
                    userSingleton.setIntLastLoginType(0);
                    startActivity(new Intent(mContext, SetUpActivity.class));
                }
                break;
            case EventCenter.CLOUD_CHECK_USER:
                CheckCaaumedUserModel checkModel = (CheckCaaumedUserModel) event.get("data");
                // The check passes only if the model exists, its string status is "60" and it
                // carries a result. A null model shows the generic API error; otherwise the
                // server's own message is shown.
                if (checkModel == null || !"60".equals(checkModel.getStrStatus()) || checkModel.getResult() == null) {
                    showAlertDialog(getString(R.string.alert_title_error), checkModel == null ? getString(R.string.api_error) : checkModel.getStrMessage(), false);
                    return;
                }
                userSingleton.setStrUserName(checkModel.getResult().getStrEmpName());
                // Cloud sign-on builds its payload with an empty password and the sign-on flag
                // set, for the employee code stored by the MSAL callback, and authenticates with
                // the MSAL token as a Bearer header.
                entraConnect.getCertVerifyInfoAfterAADLogIn(getAppAuthorized(userSingleton.getStrUserId(), "", true),
                        getCertVerifyInfo(""), "Bearer " + strAccessToken);
                break;
            case EventCenter.CLOUD_LOGIN:
                BasiceModel cloudModel = (BasiceModel) event.get("data");
                if (saveLoginUser(cloudModel)) {
                    // Unlike account login, the stored authorization is the MSAL Bearer token
                    // rather than a server token; the Entra flag and type 1 choose the cloud path
                    // and tab next time, and the cloud account is remembered according to its
                    // switch.
                    userSingleton.setStrAuthorization("Bearer " + strAccessToken);
                    userSingleton.setEntraLogin(true);
                    userSingleton.setIntLastLoginType(1);
                    userSingleton.setCloudLoginRemember(swCloudRemember.isChecked(), etCloudAccount.getText().toString().trim());
                    startActivity(new Intent(mContext, SetUpActivity.class));
                }
                break;
        }
    }

    //0:帳號登入 1:雲端登入
    private void showLoginTab(int intLoginType) {
        // For example, 0 or an unknown stored value shows the account group and hides each cloud
        // control; 1 does the reverse.
        boolean isAccount = intLoginType != 1;
        groupAccount.setVisibility(isAccount ? View.VISIBLE : View.GONE);
        int intCloudVisibility = isAccount ? View.GONE : View.VISIBLE;
        etCloudAccount.setVisibility(intCloudVisibility);
        tvCloudRemember.setVisibility(intCloudVisibility);
        swCloudRemember.setVisibility(intCloudVisibility);
        btnCloudLogin.setVisibility(intCloudVisibility);

        // The selected tab gets the blue background with white text, and the other tab the
        // inverse.
        int intBlue = ContextCompat.getColor(this, R.color.cmuh_brand_blue);
        int intWhite = ContextCompat.getColor(this, R.color.colorWhite);
        tvTabAccount.setBackgroundColor(isAccount ? intBlue : intWhite);
        tvTabAccount.setTextColor(isAccount ? intWhite : intBlue);
        tvTabCloud.setBackgroundColor(isAccount ? intWhite : intBlue);
        tvTabCloud.setTextColor(isAccount ? intBlue : intWhite);
    }

    private void clickBtnLogin() {
        String strAccount = etAccount.getText().toString().trim();
        String strPassword = etPassword.getText().toString().trim();
        // Both fields are trimmed first, so input made only of spaces counts as empty and sends
        // nothing.
        if (strAccount.isEmpty() || strPassword.isEmpty()) {
            Toast.makeText(this, "請輸入帳號及密碼", Toast.LENGTH_LONG).show();
            return;
        }
        userSingleton.setStrUserId(strAccount);
        loginConnect.getCheckAccountPw(getAppAuthorized(strAccount, strPassword, false), getCertVerifyInfo(""));
    }

    private void clickBtnCloudLogin() {
        String strAccount = etCloudAccount.getText().toString().trim();
        if (strAccount.isEmpty()) {
            Toast.makeText(this, "請輸入帳號", Toast.LENGTH_LONG).show();
            return;
        }
        // The typed account goes through convertAccountFormat and is joined with LOGIN_HINT_DOMAIN
        // to form the e-mail used as the sign-in hint.
        String strEmail = MSALAuthManager.convertAccountFormat(strAccount) + "@" + MSALAuthManager.LOGIN_HINT_DOMAIN;
        MSALAuthManager.getInstance().signOutAndSignIn(this, strEmail, new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                // Kept in the field because the later EventBus steps need the token for their
                // Bearer values.
                strAccessToken = authenticationResult.getAccessToken();
                MSALAuthManager.getInstance().fetchEmpCode(strAccessToken, (empCode, errorMessage) -> {
                    // A null employee code means the lookup failed and errorMessage says why; the
                    // user ID is then left unchanged and no check is sent.
                    if (empCode == null) {
                        showAlertDialog(getString(R.string.alert_title_error), errorMessage, false);
                        return;
                    }
                    userSingleton.setStrUserId(empCode);
                    entraConnect.checkCaaumedUser(empCode);
                });
            }

            @Override
            public void onError(MsalException exception) {
                showAlertDialog(getString(R.string.alert_title_error), exception.getMessage(), false);
            }

            @Override
            public void onCancel() {
                Toast.makeText(mContext, "已取消登入", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the credential payload for both paths. It holds the user ID, the password (empty for
     * cloud sign-on), the organisation number and name currently in userSingleton, and the sign-on
     * flag. The payload is serialised with Gson and AES-encrypted in the standard Base64 form.
     */
    private String getAppAuthorized(String strUserId, String strPassword, boolean isSignOn) {
        AppAuthorizedModel model = new AppAuthorizedModel();
        model.setStrUserId(strUserId);
        model.setStrPassword(strPassword);
        model.setStrOrgNo(userSingleton.getStrOrgNo());
        model.setStrOrgName(userSingleton.getStrOrgName());
        model.setSignOn(isSignOn);
        return new FunctionUtil().encryptByAES(gson.toJson(model), "", false);
    }

    //登入成功(60)時保存使用者資料與驗證值，其餘顯示伺服器訊息
    private boolean saveLoginUser(BasiceModel basiceModel) {
        // A null model means no usable reply, so the generic API error is shown.
        if (basiceModel == null) {
            showAlertDialog(getString(R.string.alert_title_error), getString(R.string.api_error), false);
            return false;
        }
        if (basiceModel.getIntStatus() != 60) {
            showAlertDialog(getString(R.string.alert_title_error), basiceModel.getStrMessage(), false);
            return false;
        }
        // The result is URL-safe AES text keyed by the user's ID number. The decrypted JSON must
        // contain empName, orgNo, orgName and token, because get returns null for a missing member
        // and getAsString on it throws. The token becomes the current verify value.
        String strDecodeText = new FunctionUtil().dencryptByAES(basiceModel.getStrResult(), userSingleton.getStrUserIdNo(), true);
        JsonObject jsonObject = gson.fromJson(strDecodeText, JsonObject.class);
        userSingleton.setStrUserName(jsonObject.get("empName").getAsString());
        userSingleton.setStrOrgNo(jsonObject.get("orgNo").getAsString());
        userSingleton.setStrOrgName(jsonObject.get("orgName").getAsString());
        userSingleton.setStrNowVerify(jsonObject.get("token").getAsString());
        return true;
    }

    private void checkAppVersion(VersionModel versionModel) {
        // An update is offered only when the server's code parses to a number above the installed
        // versionCode. For example, server "12" against installed 11 shows the dialog, while 11 or
        // lower returns. A non-numeric code throws NumberFormatException.
        if (versionModel == null || Integer.parseInt(versionModel.getStrVersionCode()) <= getPackageInfo().versionCode) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert_title_remind));
        builder.setMessage("有新版本 " + versionModel.getStrVersionName() + "，是否立即更新？");
        // Only the confirm button starts the download; cancel just closes the dialog.
        builder.setPositiveButton(getString(R.string.alert_btn_enter), (dialog, which) -> downloadApp(versionModel.getStrDownloadLink()));
        builder.setNegativeButton(getString(R.string.alert_btn_cancel), null);
        builder.show();
    }

    private void downloadApp(String strUrl) {
        // Each callback moves its UI work onto the main thread with runOnUiThread, so the listener
        // may be called from any thread.
        loadingDialogManager.showProgressbar();
        DownloadUtil.get().download(strUrl, "Download", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                runOnUiThread(() -> {
                    loadingDialogManager.dismiss();
                    //開啟下載的安裝檔
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The downloaded APK is shared through the FileProvider authority packageName
                    // + ".fileprovider", which has to match the provider declared for the app. The
                    // read grant lets the package installer open the content URI.
                    intent.setDataAndType(FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider", file),
                            "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                });
            }

            @Override
            public void onDownloading(int progress) {
                // Progress values are passed unchanged to the loading dialog's progress bar.
                runOnUiThread(() -> loadingDialogManager.setProgress(progress));
            }

            @Override
            public void onDownloadFailed() {
                runOnUiThread(() -> {
                    loadingDialogManager.dismiss();
                    showAlertDialog(getString(R.string.alert_title_error), "下載失敗，請稍後再試", false);
                });
            }
        });
    }

    /**
     * Flag 0 asks for no optional data; versionName and versionCode are still filled in.
     */
    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so the checked exception is rethrown
            // as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
