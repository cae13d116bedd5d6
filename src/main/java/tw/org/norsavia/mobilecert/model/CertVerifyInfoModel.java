/*
 * Groups a branch number, user ID, device ID, app ID and verify value for one certificate check,
 * each mapped by Gson from the JSON key in its @SerializedName.
 */
package tw.org.norsavia.mobilecert.model;

import com.google.gson.annotations.SerializedName;

/**
 * Cert Verify Info Model
 *
 * 憑證驗證資訊解析封裝Class
 *
 */
public class CertVerifyInfoModel {

    /**
     * 院所
     */
    @SerializedName("branchNo")
    private String strBranchNo;

    /**
     * 使用者ID ＝> 員工編號
     */
    @SerializedName("userId")
    private String strUserId;

    /**
     * 識別碼
     */
    @SerializedName("deviceId")
    private String strDeviceId;

    /**
     * APP ID
     */
    @SerializedName("appId")
    private String strAppId;

    /**
     * 驗證值
     */
    @SerializedName("verifyValue")
    private String strVerifyValue;

    public String getStrBranchNo() {
        return strBranchNo;
    }

    public String getStrUserId() {
        return strUserId;
    }

    /**
     * Maps to the JSON key deviceId, the same key CertBindInfoModel and MobileCert use for their
     * device fields.
     */
    public String getStrDeviceId() {
        return strDeviceId;
    }

    public String getStrAppId() {
        return strAppId;
    }

    /**
     * Returns the value as set or parsed; nothing in this class creates or checks it.
     */
    public String getStrVerifyValue() {
        return strVerifyValue;
    }

    public void setStrBranchNo(String strBranchNo) {
        this.strBranchNo = strBranchNo;
    }

    public void setStrUserId(String strUserId) {
        this.strUserId = strUserId;
    }

    public void setStrDeviceId(String strDeviceId) {
        this.strDeviceId = strDeviceId;
    }

    public void setStrAppId(String strAppId) {
        this.strAppId = strAppId;
    }

    public void setStrVerifyValue(String strVerifyValue) {
        this.strVerifyValue = strVerifyValue;
    }

}
