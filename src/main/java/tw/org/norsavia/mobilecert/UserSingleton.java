/*
 * Holds the logged-in user's session values in memory in one shared instance and keeps a few
 * settings in a private SharedPreferences file: last login type, PIN lock time, remembered cloud
 * account, saved login credentials, branch list and a per-user, per-hospital RSA key list.
 * getInstance must be called first with a Context, because every preference method reads the
 * SharedPreferences handle it creates. Saved credentials and the RSA key list pass through
 * FunctionUtil's AES helpers before storage, while the branch list is stored as plain Gson JSON.
 * The RSA methods each read the whole list, change it in memory and write it back as one encrypted
 * JSON string.
 */
package tw.org.norsavia.mobilecert;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import tw.org.norsavia.mobilecert.model.BranchInfoModel;
import tw.org.norsavia.mobilecert.model.UserRsaKeyModel;
import tw.org.norsavia.mobilecert.util.FunctionUtil;

//使用者資料
//目前是singleton模式去模擬static和實體類別的關係，可以更簡易直接的呼叫與使用存在內存中的變數或參數。
public class UserSingleton {
    /**
     * Created lazily by getInstance; the fields below are in-memory session state and, unlike the
     * SharedPreferences values, do not survive the process.
     */
    private static UserSingleton instance;
    private String strAuthorization; // [L]Token
    private String strEnAppAuthorized; // [L]Token加密後值(加上Bearer)
    private String strNowVerify; // [L]現在驗證編號
    private String strUserName; // [L]員工姓名
    private String strUserId; // [L]員工編號
    private String strUserIdNo;//員工的身分證號碼
    private String strUserDevice; // [L]設備編號
    private String strUserPushToken; // [L]裝置的PushToken
    private String strBaseDomainUrl; // [L]網址
    private String strOrgNo; // [L]機關代碼
    private String strOrgName; // [L]機關名稱
    private String strSelectHospital;//選擇的醫院
    private String strSelectBranchNo;//選擇的權限代號
    private boolean isEntraLogin = false; // [L]是否已透過 Entra 登入完成
    private Context mContext;
    /**
     * Set only in getInstance, which is the only way to get an instance because the constructor is
     * private.
     */
    private SharedPreferences sharedPreferences;
    // SharedPreferences Save Key
    private static String KEY_USERRSA = "UserRsa";
    private static String KEY_USERRSA_LIST = "UserRsaAllString";
    private static String KEY_SAVE_ACCOUNT = "User";
    private static String KEY_SAVE_PASSWORD = "PW";
    private static String KEY_CLOUD_ACCOUNT = "cloudLoginAccount";
    private static String KEY_CLOUD_REMEMBER = "cloudLoginRemember";
    private static String KEY_BRANCH_INFO_LIST = "branchInfoList";
    private static String KEY_LAST_LOGIN_TYPE = "lastLoginType";
    private static String KEY_PIN_LOCK_UNTIL = "pinLockUntil";

    /**
     * Login type 1 selects Entra routing; because getIntLastLoginType falls back to 0, a fresh
     * install is not in this mode until setIntLastLoginType(1) has been stored.
     */
    public boolean isEntraRoutingMode() {
        return getIntLastLoginType() == 1;
    }

    public int getIntLastLoginType() {
        return sharedPreferences.getInt(KEY_LAST_LOGIN_TYPE, 0);
    }

    public void setIntLastLoginType(int loginType) {
        sharedPreferences.edit().putInt(KEY_LAST_LOGIN_TYPE, loginType).apply();
    }

    public long getLongPinLockUntil() {
        // Returns 0 when no lock time has been stored.
        return sharedPreferences.getLong(KEY_PIN_LOCK_UNTIL, 0);
    }

    public void setLongPinLockUntil(long lockUntil) {
        sharedPreferences.edit().putLong(KEY_PIN_LOCK_UNTIL, lockUntil).apply();
    }

    public String getStrCloudLoginAccount() {
        return sharedPreferences.getString(KEY_CLOUD_ACCOUNT, "");
    }

    public boolean isCloudLoginRemember() {
        return sharedPreferences.getBoolean(KEY_CLOUD_REMEMBER, false);
    }

    /**
     * Both values go into one editor and one apply call; when isRemember is false the stored
     * account becomes an empty string, so getStrCloudLoginAccount then returns "" rather than the
     * old account.
     */
    public void setCloudLoginRemember(boolean isRemember, String account) {
        sharedPreferences.edit()
                .putBoolean(KEY_CLOUD_REMEMBER, isRemember)
                .putString(KEY_CLOUD_ACCOUNT, isRemember ? account : "")
                .apply();
    }

    /**
     * Calling with isRemember false overwrites both keys with empty strings, which makes
     * getSavedLoginUserData return null afterwards; apply writes to disk in the background but the
     * in-memory preference values change at once.
     */
    public void saveLoginUserData(boolean isRemember, String userId, String password) {
        String enUser = isRemember ? new FunctionUtil().encryptByAES(userId, "", false) : "";
        String enPassword = isRemember ? new FunctionUtil().encryptByAES(password, "", false) : "";
        sharedPreferences.edit()
                .putString(KEY_SAVE_ACCOUNT, enUser)
                .putString(KEY_SAVE_PASSWORD, enPassword)
                .apply();
    }

    /**
     * Returns {userId, password} only when both stored strings are present and both decrypt to
     * non-empty text; a missing, cleared or undecryptable entry gives null, so callers must check
     * for null before indexing the array.
     */
    public String[] getSavedLoginUserData() {
        String enUser = sharedPreferences.getString(KEY_SAVE_ACCOUNT, "");
        String enPassword = sharedPreferences.getString(KEY_SAVE_PASSWORD, "");
        if (enUser == null || enUser.isEmpty() || enPassword == null || enPassword.isEmpty()) {
            return null;
        }
        String user = new FunctionUtil().dencryptByAES(enUser, "", false);
        String password = new FunctionUtil().dencryptByAES(enPassword, "", false);
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            return null;
        }
        return new String[]{user, password};
    }

    /**
     * Replaces any earlier list with unencrypted Gson JSON; a null list is written as the JSON
     * text null, which getBranchInfoList reads back as an empty list.
     */
    public void saveBranchInfoList(List<BranchInfoModel> branchInfoList) {
        // Save BranchInfoModels directly as plain text
        sharedPreferences.edit()
                .putString(KEY_BRANCH_INFO_LIST, new Gson().toJson(branchInfoList))
                .apply();
    }

    /**
     * Starts from the stored list and appends the currently selected branch when no entry has its
     * branch number; the appended entry is not written back. Example: stored branches "2" and "3"
     * with strSelectBranchNo "1" give three entries, the last with branch "1" and the selected
     * hospital name as its remark.
     */
    public List<BranchInfoModel> getBranchInfoList() {
        List<BranchInfoModel> list = new ArrayList<>();

        // Get plain text BranchInfoModels from SharedPreferences
        String json = sharedPreferences.getString(KEY_BRANCH_INFO_LIST, "");
        if (json != null && !json.isEmpty()) {
            Type type = new TypeToken<List<BranchInfoModel>>() {
            }.getType();
            List<BranchInfoModel> savedList = new Gson().fromJson(json, type);
            if (savedList != null) {
                list.addAll(savedList);
            }
        }

        // Check if current branch exists in the list
        boolean found = false;
        for (BranchInfoModel model : list) {
            // Calling equals on strSelectBranchNo means an entry with a null branch number simply
            // fails to match.
            if (strSelectBranchNo != null && strSelectBranchNo.equals(model.getStrBranchNo())) {
                found = true;
                break;
            }
        }

        // If current branch not found and it's not empty, add it to the list
        if (!found && strSelectBranchNo != null && !strSelectBranchNo.isEmpty()) {
            BranchInfoModel newModel = new BranchInfoModel();
            newModel.setStrBranchNo(strSelectBranchNo);
            newModel.setStrRemark(strSelectHospital); // Use current selected hospital name
            list.add(newModel);
        }

        return list;
    }

    private UserSingleton() {
        isEntraLogin = false;
    }

    /**
     * synchronized so two threads cannot both create an instance; only the first call's Context is
     * kept and the values below are applied once, so later calls ignore their argument and keep
     * any values set since.
     */
    public static synchronized UserSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new UserSingleton();
            instance.mContext = context;
            // MODE_PRIVATE keeps the file readable only by this app.
            instance.sharedPreferences = instance.mContext.getSharedPreferences(KEY_USERRSA, Context.MODE_PRIVATE);

            //不同醫院的資訊,下面都是預設值
            instance.strBaseDomainUrl = "https://mobilecert.example/";
            instance.strSelectHospital = "台中";
            instance.strSelectBranchNo = "1";
            instance.strOrgName = "範例機構";
            instance.strOrgNo = "1317050017";
        }
        return instance;
    }

    public String getStrAuthorization() {
        return strAuthorization;
    }

    //判斷回來的是否為數字
    public boolean isNumeric(String number) {
        // Java's \d matches ASCII digits only; null and the empty string give false.
        return number != null && number.matches("\\d+");
    }

    //使用工號來轉身分證號方式
    public void setStrUserId(String number) {
        // Also derives strUserIdNo from the same value, so setting the ID overwrites any ID number
        // set earlier.
        strUserId = number;
        //身分證號
        setStrUserIdNo(number);
    }

    /**
     * A value that is not all digits loses its first character, then parsing as int drops leading
     * zeros. Example: "E00123" becomes "00123" and then "123". A value too large for an int, such
     * as "12345678901", or one still holding non-digits after the cut, such as "AB12" cut to
     * "B12", is kept as that string by the catch.
     */
    public void setStrUserIdNo(String number) {

        //空值則設為空字串
        if (number == null || number.isEmpty()) {
            strUserIdNo = "";
            return;
        }
        //非純數字時，去掉第一個字元
        if (!isNumeric(number)) {
            number = number.substring(1);
        }
        try {
            //轉為數字以去掉前導的0
            strUserIdNo = String.valueOf(Integer.parseInt(number));
        } catch (NumberFormatException e) {
            strUserIdNo = number;
        }
    }


    //檢查及保存用戶的RSA
    public void saveRSAModelToUserDefault(UserRsaKeyModel model) {
        // When entries exist, any stored entry for the same user and hospital numbers is removed
        // first; the list must then be read again because removeRSAToUserByHospno saves its own
        // copy and returns nothing, and the new model is appended to that fresh copy.
        List<UserRsaKeyModel> modelList = getSharedPrefRSASaveValue();
        if (modelList.size() != 0) { //有值
            //如果有，需要把原有的取出
            removeRSAToUserByHospno(model.getStrUserId(), model.getStrHospNo());
            modelList = getSharedPrefRSASaveValue();
        }
        modelList.add(model);
        saveRsaToUser(modelList);
    }

    public List<UserRsaKeyModel> getSharedPrefRSASaveValue() {

        // An absent or empty value yields an empty modifiable ArrayList; otherwise the stored
        // string is AES-decrypted and parsed back with Gson.
        String saveValue = sharedPreferences.getString(KEY_USERRSA_LIST, "");

        //取得現在內容
        List<UserRsaKeyModel> modelList = new ArrayList<>();

        if (saveValue.length() != 0) { //有值
            String strListValue = new FunctionUtil().dencryptByAES(saveValue, "", false);
            Type listType = new TypeToken<List<UserRsaKeyModel>>() {
            }.getType();
            modelList = new Gson().fromJson(strListValue, listType);
        }

        return modelList;
    }

    /**
     * Decrypts and parses the whole stored list on each call and scans every entry without
     * stopping, so if several entries match the same user and hospital numbers the last one is
     * returned; null when nothing matches or nothing is stored.
     */
    public UserRsaKeyModel getUserRsaKeyModel(String userId, String hospNo) {
        String saveValue = sharedPreferences.getString(KEY_USERRSA_LIST, "");
        List<UserRsaKeyModel> modelList = new ArrayList<>();
        UserRsaKeyModel foundModel = null;

        if (saveValue.length() != 0) { //有值
            String strListValue = new FunctionUtil().dencryptByAES(saveValue, "", false);
            Type listType = new TypeToken<List<UserRsaKeyModel>>() {
            }.getType();
            modelList = new Gson().fromJson(strListValue, listType);

            for (int i = 0; i < modelList.size(); i++) {
                UserRsaKeyModel model = modelList.get(i);
                if (model.getStrUserId().equals(userId) && model.getStrHospNo().equals(hospNo)) {
                    foundModel = model;
                }
            }
        }

        return foundModel;

    }

    /**
     * Works on a fresh copy and writes the list back even when nothing matched, so an absent value
     * is saved as an encrypted empty JSON array.
     */
    public void removeRSAToUserByHospno(String userId, String hospNo) {

        List<UserRsaKeyModel> modelList = getSharedPrefRSASaveValue();

        if (modelList.size() != 0) { //有值
            for (int i = 0; i < modelList.size(); i++) {
                UserRsaKeyModel model = modelList.get(i);
                if (model.getStrUserId().equals(userId) && model.getStrHospNo().equals(hospNo)) {
                    modelList.remove(i);
                }
            }
        }
        saveRsaToUser(modelList);
    }

    /**
     * The whole list replaces the previous value; commit writes synchronously, unlike the apply
     * calls used for the other keys.
     */
    public void saveRsaToUser(List<UserRsaKeyModel> modelList) {
        //存回
        String jsonString = new Gson().toJson(modelList);
        String encryptString = new FunctionUtil().encryptByAES(jsonString, "", false);
        sharedPreferences.edit().putString(KEY_USERRSA_LIST, encryptString).commit();

    }

    public String getStrBaseDomainUrl() {
        return strBaseDomainUrl;
    }

    public String getStrEnAppAuthorized() {
        return strEnAppAuthorized;
    }

    public String getStrNowVerify() {
        // An unset value reads as "", matching setStrNowVerify, which also stores "" for null.
        if (strNowVerify == null) return "";
        return strNowVerify;
    }

    public String getStrOrgName() {
        return strOrgName;
    }

    public String getStrOrgNo() {
        return strOrgNo;
    }

    public String getStrSelectBranchNo() {
        return strSelectBranchNo;
    }


    public String getStrSelectHospital() {
        return strSelectHospital;
    }

    public String getStrUserDevice() {
        return strUserDevice;
    }

    public String getStrUserId() {
        return strUserId;
    }

    public String getStrUserIdNo() {
        return strUserIdNo;
    }

    public String getStrUserName() {
        return strUserName;
    }

    public String getStrUserPushToken() {
        return strUserPushToken;
    }

    public boolean isEntraLogin() {
        return isEntraLogin;
    }

    public void setEntraLogin(boolean entraLogin) {
        isEntraLogin = entraLogin;
    }

    public void setStrAuthorization(String strAuthorization) {
        this.strAuthorization = strAuthorization;
    }

    public void setStrBaseDomainUrl(String strBaseDomainUrl) {
        this.strBaseDomainUrl = strBaseDomainUrl;
    }

    public void setStrEnAppAuthorized(String strEnAppAuthorized) {
        this.strEnAppAuthorized = strEnAppAuthorized;
    }

    public void setStrNowVerify(String strNowVerify) {
        if (strNowVerify == null) {
            this.strNowVerify = "";
            return;
        }
        this.strNowVerify = strNowVerify;
    }

    public void setStrOrgName(String strOrgName) {
        this.strOrgName = strOrgName;
    }

    public void setStrOrgNo(String strOrgNo) {
        this.strOrgNo = strOrgNo;
    }

    public void setStrSelectBranchNo(String strSelectBranchNo) {
        this.strSelectBranchNo = strSelectBranchNo;
    }

    public void setStrSelectHospital(String strSelectHospital) {
        this.strSelectHospital = strSelectHospital;
    }

    public void setStrUserDevice(String strUserDevice) {
        this.strUserDevice = strUserDevice;
    }

    public void setStrUserName(String strUserName) {
        this.strUserName = strUserName;
    }

    public void setStrUserPushToken(String strUserPushToken) {
        this.strUserPushToken = strUserPushToken;
    }
}
