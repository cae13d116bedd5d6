/*
 * Guards the stored key record for one user and branch behind a PIN prompt and returns it to the
 * caller. init decrypts the user ID and branch number from the intent extras, stores the user ID
 * in userSingleton, shows the PIN dialog and starts a background refresh of expiry reminders. On a
 * correct PIN, the dialog returns the key model as encrypted JSON under MobileCertReturn with
 * result code 10001. Every other exit returns an empty string under the same code. Wrong entries
 * re-prompt until the error count runs out, and then a 15-minute lock is stored in userSingleton.
 * Error events arrive through EventBus only while the activity is resumed.
 */
package tw.org.norsavia.mobilecert.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.OnClick;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.connect.SetUpConnect;
import tw.org.norsavia.mobilecert.eventbus.EventCenter;
import tw.org.norsavia.mobilecert.model.MobileCertModel;
import tw.org.norsavia.mobilecert.model.UserRsaKeyModel;
import tw.org.norsavia.mobilecert.util.CertNotificationManager;
import tw.org.norsavia.mobilecert.util.FunctionUtil;
import tw.org.norsavia.mobilecert.util.PasswordEyeUtil;

public class KeyPinCodeActivity extends CustomBaseActivity{
    private Context mContext;
    /**
     * Counts wrong entries for this activity instance only, so it starts again at zero whenever
     * the activity is recreated; the lock that outlasts the instance is longPinLockUntil in
     * userSingleton.
     */
    private int intErrorCount = 0;

    /**
     * Stays null when the intent has no extras; the sync then returns early and the key lookups
     * use a null branch.
     */
    private String strHospNo;

    @Override
    public void init() {
        setView(R.layout.activity_keypincode);
        mContext = this;

        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            String strEnUserId = b.getString("EnUserId");
            String strEnHospNo = b.getString("EnHospNo");

            FunctionUtil functionUtil = new FunctionUtil();
            // Both extras are decrypted the same way; the user ID is saved to userSingleton so the
            // PIN dialog can look up the key record again later.
            String strUserId = functionUtil.dencryptByAES(strEnUserId, "", false);
            strHospNo = functionUtil.dencryptByAES(strEnHospNo, "", false);

            userSingleton.setStrUserId(strUserId);
            UserRsaKeyModel userRsaKeyModel = userSingleton.getUserRsaKeyModel(strUserId, strHospNo);
            // Without a key record, the error dialog's button returns an empty MobileCertReturn
            // with code 10001 and finishes.
            if(userRsaKeyModel == null){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.alert_title_error));
                builder.setMessage("沒有憑證資訊");
                AlertDialog alert = builder.create();
                builder.setNegativeButton(
                        "確定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent data = new Intent();
                                Bundle b = new Bundle();
                                b.putString("MobileCertReturn", "");

                                data.putExtras(b);
                                // Every outcome uses code 10001, so the caller can only tell
                                // success apart by a non-empty MobileCertReturn.
                                setResult(10001, data);
                                //退回上一層
                                alert.dismiss();
                                finish();
                            }
                        });

                builder.show();

            }
        }

        checkPINCodeByAlert();

        syncExpiryNotificationsIfNeeded();
    }

    /**
     * 開啟本頁時背景拉取伺服器憑證列表，刷新本機到期提醒快照。
     * 不需同步時不連線；錯誤靜默略過。
     */
    private void syncExpiryNotificationsIfNeeded() {
        // The branch and the user ID number are required because they key both the request body
        // and its encryption.
        if (strHospNo == null || strHospNo.isEmpty() || userSingleton.getStrUserIdNo() == null) {
            return;
        }
        final CertNotificationManager cm = CertNotificationManager.getInstance(this);
        // shouldServerSync decides whether a fetch is due for this branch, and markServerSynced
        // records success, so repeat visits don't always connect.
        if (!cm.shouldServerSync(strHospNo)) {
            return;
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("empNo", userSingleton.getStrUserIdNo());
        jsonObject.addProperty("deviceId", FunctionUtil.getDeviceId(this));
        jsonObject.addProperty("branchNo", strHospNo);
        String strCertVerifyInfo = new FunctionUtil().encryptByAES(jsonObject.toString(), userSingleton.getStrUserIdNo(), false);
        new SetUpConnect(this).getCertExcludeVerifySilently(strCertVerifyInfo, userSingleton.getStrAuthorization(), responseModel -> {
            // Responses are handled in a callback; a null response or any status other than 60
            // ends the sync without changes.
            if (responseModel == null || responseModel.getIntStatus() != 60) {
                return;
            }
            String strResult = new FunctionUtil().dencryptByAES(responseModel.getStrResult(), userSingleton.getStrUserIdNo(), true);
            if (strResult == null || strResult.isEmpty()) {
                return;
            }
            // Parse or refresh errors are swallowed, so markServerSynced is reached only when
            // refreshFromServerCertList returns normally, and a failed attempt leaves the branch
            // due for another sync.
            try {
                MobileCertModel mobileCertModel = gson.fromJson(strResult, MobileCertModel.class);
                List<MobileCertModel.MobileCert> list = mobileCertModel.getMobileCertList();
                String name = cm.hospitalNameForBranchNo(strHospNo);
                cm.refreshFromServerCertList(list, strHospNo, name);
                cm.markServerSynced(strHospNo);
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keep the registrations balanced and
        // limit events to the time the activity is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @OnClick({})
    public void onViewClicked(View view) {
        switch (view.getId()) {

        }
    }

    @Subscribe
    public void onSuccessEvent(Map<String, Object> event) {
        // The event must carry an Integer under "type"; a missing or non-Integer value throws
        // here. Only ERROR_MESSAGE is handled, and its "data" string is shown as a long toast.
        int intType = (int) event.get("type");

        switch (intType) {
            case EventCenter.ERROR_MESSAGE:
                String msg = (String)event.get("data");
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
        }
    }

    private void checkPINCodeByAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        final EditText editText = new EditText(mContext);
        // The password variation masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        PasswordEyeUtil.attach(editText);
        builder.setView(editText);

        builder.setTitle("行動憑證 PIN Code 密碼輸入");
        builder.setPositiveButton("確定", null);

        // 修改按钮监听器
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // AlertDialog buttons close their dialog on click, so each re-prompt here and
                // below builds a fresh dialog through recursion.
                if (editText.getText().length() == 0) {
                    Toast.makeText(mContext, "請輸入PIN Code", Toast.LENGTH_LONG).show();

                    // 重新顯示輸入對話框
                    checkPINCodeByAlert();
                } else {
                    // 提交用户输入文本
                    //消失虚拟键盘
                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    // The record is looked up again using the user ID saved in init, so a record
                    // removed in the meantime yields an empty result.
                    UserRsaKeyModel userRsaKeyModel = userSingleton.getUserRsaKeyModel(userSingleton.getStrUserId(), strHospNo);

                    Intent data = new Intent();
                    Bundle b = new Bundle();
                    if(userRsaKeyModel != null) {
                        //取出PIN Code
                        String strPinCode = new FunctionUtil().dencryptByAES(userRsaKeyModel.getStrPinCode(), userSingleton.getStrUserIdNo(), true);
                        if(strPinCode == null || strPinCode.length() == 0) {
                            Toast.makeText(mContext, "PIN Code尚未設定，請先登入行動憑證設定。", Toast.LENGTH_LONG).show();
                            b.putString("MobileCertReturn", "");
                        } else {
                            // The lock is checked before the comparison, so while it holds even
                            // the correct PIN is refused and nothing is counted.
                            if (System.currentTimeMillis() < userSingleton.getLongPinLockUntil()) {
                                Toast.makeText(mContext, "PIN Code 輸入錯誤，錯誤達三次，請15分鐘後再試一次", Toast.LENGTH_LONG).show();
                                b.putString("MobileCertReturn", "");
                            } else if (!strPinCode.equals(editText.getText().toString().trim())) {
                                // With the count at 0, 1 or 2, a mismatch re-prompts and
                                // increments it, and the return skips setResult and finish. Once
                                // the count reaches 3, the next mismatch sets the lock to now +
                                // 15*60*1000 = 900000 ms.
                                if(intErrorCount < 3) {
                                    Toast.makeText(mContext, "PIN Code 輸入錯誤", Toast.LENGTH_LONG).show();
                                    intErrorCount = intErrorCount + 1;
                                    checkPINCodeByAlert();
                                    return;
                                } else {
                                    Toast.makeText(mContext, "PIN Code 輸入錯誤，錯誤達三次，請15分鐘後再試一次", Toast.LENGTH_LONG).show();
                                    userSingleton.setLongPinLockUntil(System.currentTimeMillis() + 15 * 60 * 1000L);
                                    b.putString("MobileCertReturn", "");
                                }

                            } else {
                                // The whole key record is serialized by gson and encrypted with
                                // the user ID number and the flag true before it is handed back.
                                b.putString("MobileCertReturn", new FunctionUtil().encryptByAES(gson.toJson(userRsaKeyModel), userSingleton.getStrUserIdNo(), true));
                            }
                        }

                    } else {
                        b.putString("MobileCertReturn", "");
                    }

                    data.putExtras(b);
                    // Every dialog exit except a re-prompt reaches this point, so the caller
                    // always gets code 10001 with an extra.
                    setResult(10001, data);

                    finish();
                }
            }
        });

        // 设置对话框点击外部区域不会消失
        builder.setCancelable(false);

        // 创建对话框
        AlertDialog dialog = builder.create();
        // 显示对话框
        dialog.show();
    }
}
