/*
 * Holds one employee's device entry under a branch: a device ID and description, an apply time,
 * the device's public key, a password hash, a lock count, a push token, a transaction status and a
 * system user. Gson maps each of these from the camel-case JSON key in its @SerializedName. Every
 * value, including the count, is kept as a String, so any numeric or date handling is up to the
 * caller.
 */
package tw.org.norsavia.mobilecert.model;

import com.google.gson.annotations.SerializedName;

/**
 * Cert Bind Info Model
 *
 * 憑證資訊解析封裝Class
 *
 */
public class CertBindInfoModel {

    /**
     * 院所
     */
    @SerializedName("branchNo")
    private String strBranchNo;

    /**
     * 員工編號
     */
    @SerializedName("empNo")
    private String strEmpNo;

    /**
     * 裝置ID
     */
    @SerializedName("deviceId")
    private String strDeviceId;

    /**
     * 裝置說明
     */
    @SerializedName("deviceDesc")
    private String strDeviceDesc;

    /**
     * 申請時間
     */
    @SerializedName("applyTime")
    private String strApplyTime;

    /**
     * 此裝置公開金鑰
     */
    @SerializedName("publicKey")
    private String strPublicKey;

    /**
     * 密碼雜湊值
     */
    @SerializedName("hashPassword")
    private String strHashPassword;

    /**
     * 鎖定次數
     */
    @SerializedName("lockCount")
    private String strLockCount;

    /**
     * 程式推播Token
     */
    @SerializedName("pushToken")
    private String strPushToken;

    /**
     * 交易狀態
     */
    @SerializedName("tranStatus")
    private String strTranStatus;

    /**
     * 系統Loggin User
     */
    @SerializedName("systemUser")
    private String strSystemUsr;


    public String getStrBranchNo() {
        return strBranchNo;
    }

    public String getStrEmpNo() {
        return strEmpNo;
    }

    public String getStrDeviceId() {
        return strDeviceId;
    }

    public String getStrDeviceDesc() {
        return strDeviceDesc;
    }

    /**
     * Kept as plain text; MobileCertModel.MobileCert parses its own apply time in compareTo, but
     * this class does no parsing.
     */
    public String getStrApplyTime() {
        return strApplyTime;
    }

    public String getStrPublicKey() {
        return strPublicKey;
    }

    /**
     * Stores the hash as received; nothing here computes or compares hashes.
     */
    public String getStrHashPassword() {
        return strHashPassword;
    }

    /**
     * Returns the count as text, so a caller that needs a number must parse it; Integer.parseInt
     * throws NumberFormatException on null or non-numeric text.
     */
    public String getStrLockCount() {
        return strLockCount;
    }

    public String getStrPushToken() {
        return strPushToken;
    }

    public String getStrTranStatus() {
        return strTranStatus;
    }

    public String getStrSystemUsr() {
        return strSystemUsr;
    }

    public void setStrBranchNo(String strBranchNo) {
        this.strBranchNo = strBranchNo;
    }

    public void setStrEmpNo(String strEmpNo) {
        this.strEmpNo = strEmpNo;
    }

    public void setStrDeviceId(String strDeviceId) {
        this.strDeviceId = strDeviceId;
    }

    public void setStrDeviceDesc(String strDeviceDesc) {
        this.strDeviceDesc = strDeviceDesc;
    }

    public void setStrApplyTime(String strApplyTime) {
        this.strApplyTime = strApplyTime;
    }

    public void setStrPublicKey(String strPublicKey) {
        this.strPublicKey = strPublicKey;
    }

    public void setStrHashPassword(String strHashPassword) {
        this.strHashPassword = strHashPassword;
    }

    public void setStrLockCount(String strLockCount) {
        this.strLockCount = strLockCount;
    }

    public void setStrPushToken(String strPushToken) {
        this.strPushToken = strPushToken;
    }

    public void setStrTranStatus(String strTranStatus) {
        this.strTranStatus = strTranStatus;
    }

    public void setStrSystemUsr(String strSystemUsr) {
        this.strSystemUsr = strSystemUsr;
    }

}
