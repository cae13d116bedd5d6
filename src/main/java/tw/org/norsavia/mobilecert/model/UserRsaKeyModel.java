/*
 * Holds one user's RSA key pair record for a hospital and device: a hospital code, user and device
 * identifiers, an apply time, a PIN code, a vendor identifier, the private and public keys as
 * Strings, and a creation time. Gson maps each field from a capitalised JSON key. The class only
 * stores what it is given; it does not generate, encode or check keys.
 */
package tw.org.norsavia.mobilecert.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * User RSA Key Model
 *
 * 使用者RSA公私金鑰封裝
 *
 *
 */
public class UserRsaKeyModel {

    /**
     * 醫院/院所's Code
     */
    @SerializedName("HospNo")
    private String strHospNo;

    /**
     * 使用者Identifier
     */
    @SerializedName("UserId")
    private String strUserId;

    /**
     * 裝置Identifier
     */
    @SerializedName("DeviceId")
    private String strDeviceId;

    /**
     * 申請時間
     */
    @SerializedName("ApplyTime")
    private String strApplyTime;

    /**
     * PIN Code 若設置
     */
    @SerializedName("PinCode")
    private String strPinCode;

    /**
     * IOS IDFV
     */
    @SerializedName("IdentifierForVendor")
    private String strIdentifierForVendor;

    /**
     * 私鑰
     */
    @SerializedName("PrivateKey")
    private String strPrivateKey;

    /**
     * 公鑰
     */
    @SerializedName("PublicKey")
    private String strPublicKey;


    /**
     * 建立時間
     */
    @SerializedName("CreateTime")
    private Date dateCreateTime;



    public String getStrHospNo() {
        return strHospNo;
    }

    public String getStrUserId() {
        return strUserId;
    }

    public String getStrDeviceId() {
        return strDeviceId;
    }

    public String getStrApplyTime() {
        return strApplyTime;
    }

    public String getStrPinCode() {
        return strPinCode;
    }

    public String getStrIdentifierForVendor() {
        return strIdentifierForVendor;
    }

    /**
     * Returns the key text exactly as stored; nothing here decodes it into a key object.
     */
    public String getStrPrivateKey() {
        return strPrivateKey;
    }

    public String getStrPublicKey() {
        return strPublicKey;
    }

    /**
     * This is the only Date field among these models. Gson turns the CreateTime text into a Date
     * using its date format settings, so a string in a format they do not accept makes parsing of
     * the whole object fail.
     */
    public Date getDateCreateTime() {
        return dateCreateTime;
    }

    public void setStrHospNo(String strHospNo) {
        this.strHospNo = strHospNo;
    }

    public void setStrUserId(String strUserId) {
        this.strUserId = strUserId;
    }

    public void setStrDeviceId(String strDeviceId) {
        this.strDeviceId = strDeviceId;
    }

    public void setStrApplyTime(String strApplyTime) {
        this.strApplyTime = strApplyTime;
    }

    public void setStrPinCode(String strPinCode) {
        this.strPinCode = strPinCode;
    }

    public void setStrIdentifierForVendor(String strIdentifierForVendor) {
        this.strIdentifierForVendor = strIdentifierForVendor;
    }

    public void setStrPrivateKey(String strPrivateKey) {
        this.strPrivateKey = strPrivateKey;
    }

    public void setStrPublicKey(String strPublicKey) {
        this.strPublicKey = strPublicKey;
    }

    public void setDateCreateTime(Date dateCreateTime) {
        this.dateCreateTime = dateCreateTime;
    }

}
