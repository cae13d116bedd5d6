/*
 * Shows the device-binding dialog in which the user types a verification code, sends an encrypted
 * bind request and handles the server's reply. init reads the QR JSON from the fragment arguments
 * and the shared UserSingleton; pressing Enter builds two AES-encrypted JSON payloads, verify info
 * and bind info, the latter carrying a SHA-256 hex hash of the code, and passes them to
 * SetUpConnect.bindDeviceToServer with the stored authorization. The reply comes back as an
 * EventBus map, received only while the fragment is resumed; on status 60 the decrypted result
 * supplies a new verify token saved in UserSingleton, the dialog closes and the callback gets
 * "Success". Cancel sends "Cancel" to the callback and closes.
 */
package tw.org.norsavia.mobilecert.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.UserSingleton;
import tw.org.norsavia.mobilecert.connect.SetUpConnect;
import tw.org.norsavia.mobilecert.eventbus.EventCenter;
import tw.org.norsavia.mobilecert.model.BasiceModel;
import tw.org.norsavia.mobilecert.model.CertBindInfoModel;
import tw.org.norsavia.mobilecert.model.CertVerifyInfoModel;
import tw.org.norsavia.mobilecert.model.QRCodeModel;
import tw.org.norsavia.mobilecert.util.Callback;
import tw.org.norsavia.mobilecert.util.CustomBaseDialogFragment;
import tw.org.norsavia.mobilecert.util.FunctionUtil;
import tw.org.norsavia.mobilecert.util.PasswordEyeUtil;

//綁定裝置時輸入驗證碼的對話框
public class BindAlertFragment extends CustomBaseDialogFragment {
    Callback<String> selectCallback;
    private Context mContext;
    private SetUpConnect setUpConnect;
    private UserSingleton userSingleton;
    /**
     * Set only when the host Context is a MainActivity; otherwise it stays null.
     */
    private MainActivity activity;
    private QRCodeModel qrCodeModel;

    @BindView(R.id.btnEnter)
    Button btnEnter;
    @BindView(R.id.btnCancel)
    Button btnCancel;
    @BindView(R.id.etBindVerify)
    EditText etBindVerify;

    /**
     * The QR data goes into arguments. The callback is a plain field and is not restored if the
     * fragment is recreated; the Context is set again in onAttach.
     */
    public static BindAlertFragment newInstance(Context context, String qrCodeData, Callback<String> callback) {
        BindAlertFragment fragment = new BindAlertFragment();
        fragment.selectCallback = callback;

        // 使用 Bundle 傳遞資料
        Bundle args = new Bundle();
        args.putString("QRCode", qrCodeData);
        fragment.setArguments(args);

        fragment.mContext = context;

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    protected void init() {
        // Reads the QR JSON that newInstance stored under "QRCode"; Gson maps it onto QRCodeModel,
        // whose apply time is later copied into the bind payload.
        setView(R.layout.fargment_bindalert);
        userSingleton = UserSingleton.getInstance(mContext);
        setUpConnect = new SetUpConnect(mContext);
        String qrCodeJson = getArguments().getString("QRCode");
        qrCodeModel = new Gson().fromJson(qrCodeJson, QRCodeModel.class);

        //密碼小眼睛
        PasswordEyeUtil.attach(etBindVerify);
    }

    @Override
    public void onStart() {
        // Sizes the window once the dialog exists, to screen width minus 24dp on each side.
        // Example: density 2.0 gives a 48px margin, so on a 1080px-wide screen the dialog is 1080
        // - 96 = 984px wide, with height wrapping its content.
        super.onStart();

        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            int horizontalMargin = (int) (24 * getResources().getDisplayMetrics().density);
            int width = getResources().getDisplayMetrics().widthPixels - horizontalMargin * 2;
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setDimAmount(0.4f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so a bind reply that arrives
        // while paused is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    //x, 按鈕
    @SuppressLint("NonConstantResourceId")
    @OnClick({R.id.btnCancel, R.id.btnEnter})
    public void onViewClicked(View view) {
        // Enter needs non-blank input after trimming and only sends the request; the dialog stays
        // open until onSuccessConnect handles the reply. Cancel notifies the callback before
        // dismissing.
        switch (view.getId()) {
            case R.id.btnCancel:
                if (selectCallback != null) {
                    selectCallback.callback("Cancel");
                }
                dismiss();
                break;
            case R.id.btnEnter:
                if (etBindVerify.getText().toString().trim().equals("")) {
                    Toast.makeText(mContext, "請輸入驗證碼", Toast.LENGTH_LONG).show();
                    return;
                }

                // Both payloads are built at click time, so they carry the current verify token,
                // branch and typed code.
                setUpConnect.bindDeviceToServer(getEnCertVerifyInfoModel(), getEnCertBindInfoModel(), userSingleton.getStrAuthorization());
                break;
        }

    }

    @Subscribe
    public void onSuccessConnect(Map<String, Object> mapData) {

        // The two type checks are independent; "type" is unboxed from the map, so each posted map
        // needs an Integer under that key.
        if ((int) mapData.get("type") == EventCenter.ERROR_MESSAGE) {//錯誤訊息
            String message = (String) mapData.get("data");
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }

        if ((int) mapData.get("type") == EventCenter.SETUP_DEVICE_BIND) {
            BasiceModel responseModel = (BasiceModel) mapData.get("data");
            if (responseModel == null) {
                Toast.makeText(mContext, "錯誤", Toast.LENGTH_LONG).show();
            } else {
                Log.e("BIND", "Bind Result:" + responseModel.getStrResult());

                // Only status 60 counts as a successful bind; any other status shows the server
                // message and leaves the dialog open.
                if (responseModel.getIntStatus() != 60) {
                    Toast.makeText(mContext, "錯誤：" + responseModel.getStrMessage(), Toast.LENGTH_LONG).show();

                } else {
                    //對AES回來的結果做解密
                    String strJsonString = new FunctionUtil().dencryptByAES(responseModel.getStrResult(), userSingleton.getStrUserIdNo(),true);
                    try {
                        JSONObject jsonObject = new JSONObject(strJsonString);

                        String token = jsonObject.getString("token");//驗證token
                        // The returned token replaces the verify value that later requests read
                        // through getStrNowVerify.
                        userSingleton.setStrNowVerify(token);

                        // getString throws JSONException when modifyResult is missing, which sends
                        // control to the catch below without dismissing.
                        Integer.parseInt(jsonObject.getString("modifyResult"));//修改密碼結果
                        String callbackString = "Cancel";
                        if (responseModel.getIntStatus() == 60) {
                            callbackString = "Success";
                        }

                        // Dismisses before invoking the callback, so the callback runs with this
                        // dialog already closing.
                        dismiss();
                        if (selectCallback != null) { //綁定後再次檢查的回呼
                            selectCallback.callback(callbackString);
                        }
                        Toast.makeText(mContext, responseModel.getStrMessage(), Toast.LENGTH_LONG).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure keeps the dialog open and shows the exception message.
                        Toast.makeText(mContext, "BindAlertFragment-解析錯誤:" + e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }
            }
        }

    }

    /**
     * Verify payload: the user ID number, the fixed app id "ver1.0", the device ID, the current
     * verify token ("" when none) and the selected branch, turned into Gson JSON and AES-encrypted
     * with the user ID number.
     */
    private String getEnCertVerifyInfoModel() {
        CertVerifyInfoModel infoModel = new CertVerifyInfoModel();
        infoModel.setStrUserId(userSingleton.getStrUserIdNo());
        infoModel.setStrAppId("ver1.0");
        infoModel.setStrDeviceId(FunctionUtil.getDeviceId(mContext));
        infoModel.setStrVerifyValue(userSingleton.getStrNowVerify());
        infoModel.setStrBranchNo(userSingleton.getStrSelectBranchNo());

        return new FunctionUtil().encryptByAES(new Gson().toJson(infoModel), userSingleton.getStrUserIdNo(),false);
    }

    /**
     * Bind payload: employee number and system user both carry the ID number, the apply time comes
     * from the scanned QR data, the push token is a single space and the typed code is sent only
     * as its SHA-256 hex.
     */
    private String getEnCertBindInfoModel() {
        CertBindInfoModel infoModel = new CertBindInfoModel();
        infoModel.setStrEmpNo(userSingleton.getStrUserIdNo());
        infoModel.setStrDeviceId(FunctionUtil.getDeviceId(mContext));
        infoModel.setStrApplyTime(qrCodeModel.getStrApplyTime());
        infoModel.setStrPushToken(" ");
        infoModel.setStrDeviceDesc(getDeviceDesc());
        infoModel.setStrSystemUsr(userSingleton.getStrUserIdNo()); //使用身分證號
        infoModel.setStrHashPassword(shaEncrypt(etBindVerify.getText().toString().trim()));
        infoModel.setStrBranchNo(userSingleton.getStrSelectBranchNo());


        return new FunctionUtil().encryptByAES(new Gson().toJson(infoModel), userSingleton.getStrUserIdNo(),false);
    }


    private String getDeviceDesc() {
//        DeviceDesc  格式為 機型,型號,廠商,OS 版本
//        機型 → DC2       （固定文字）
//        型號 → Build.DEVICE
//        廠商 → Build.MANUFACTURER
//        OS 版本 → Build.VERSION.SDK_INT
//
//        DC2,ginkgo,Xiaomi,30

        return "DC2," + Build.DEVICE + "," + Build.MANUFACTURER + "," + Build.VERSION.SDK_INT;

    }

    //SHA加密
    public static String shaEncrypt(String strSrc) {
        // Hashes the platform default-charset bytes of the input with SHA-256 and returns 64
        // lowercase hex characters; null only when SHA-256 is unavailable.
        MessageDigest md;
        String strDes = null;
        byte[] bt = strSrc.getBytes();

        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(bt);
            strDes = bin2hex(md.digest()); // to HexString
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return strDes;
    }

    /**
     * Gives the same output as bin2hex but pads by hand: byte 0x0A masks to 10, toHexString gives
     * "a" and the padding makes it "0a".
     */
    public static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    static String bin2hex(byte[] bytes) {
        // Sized for exactly two characters per byte; masking with 0xff turns a negative byte into
        // its unsigned value before formatting, so -1 becomes 255 and prints "ff".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }


}
