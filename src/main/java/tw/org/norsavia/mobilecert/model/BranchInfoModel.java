/*
 * Holds the details of one hospital or branch unit as Gson maps them from JSON with capitalised
 * keys such as HospitalId and BranchNo, including its address, a system time, a base domain URL
 * and a remark. Every field is a String, so values like the system time and the URL arrive
 * unparsed, and any parsing or checking is left to whoever reads them through the getters. A field
 * whose key is absent from the JSON stays null.
 */
package tw.org.norsavia.mobilecert.model;

import com.google.gson.annotations.SerializedName;

/**
 * Branch Info Model
 *
 * 單位資訊解析封裝Class
 *
 *
 */
public class BranchInfoModel {

    /**
     * 醫院/院所's ID
     */
    @SerializedName("HospitalId")
    private String strHospitalId;

    /**
     * 醫院/院所's 名稱
     */
    @SerializedName("HospitalName")
    private String strHospitalName;

    /**
     *  統一編號
     */
    @SerializedName("PresIdent")
    private String strPresIdent;

    /**
     * 醫院代碼
     */
    @SerializedName("BranchNo")
    private String strBranchNo;

    /**
     * 城市Zip Id
     */
    @SerializedName("ZipId")
    private String strZipId;

    /**
     * 街道地址
     */
    @SerializedName("StreetAddress")
    private String strStreetAddress;

    /**
     * 現在(系統)時間
     */
    @SerializedName("SystemTime")
    private String strSystemTime;

    /**
     * Base URL
     */
    @SerializedName("BaseDomainUrl")
    private String strBaseDomainUrl;

    /**
     * Remark
     */
    @SerializedName("Remark")
    private String strRemark;

    /**
     * 系統Loggin USER
     */
    @SerializedName("SystemUser")
    private String strSystemUser;


    public String getStrHospitalId() {
        return strHospitalId;
    }

    public String getStrHospitalName() {
        return strHospitalName;
    }

    /**
     * The JSON key PresIdent is matched case-sensitively, so a reply spelling it with other
     * capitals leaves this field null.
     */
    public String getStrPresIdent() {
        return strPresIdent;
    }

    public String getStrBranchNo() {
        return strBranchNo;
    }

    public String getStrZipId() {
        return strZipId;
    }

    public String getStrStreetAddress() {
        return strStreetAddress;
    }

    /**
     * Returns the time text exactly as received; no format is applied or checked here, so callers
     * that compare or display it must parse it themselves.
     */
    public String getStrSystemTime() {
        return strSystemTime;
    }

    /**
     * Returns the URL text unchanged; nothing here checks its form, so joining a path onto it is
     * up to the caller.
     */
    public String getStrBaseDomainUrl() {
        return strBaseDomainUrl;
    }

    public String getStrRemark() {
        return strRemark;
    }

    public String getStrSystemUser() {
        return strSystemUser;
    }

    public void setStrHospitalId(String strHospitalId) {
        this.strHospitalId = strHospitalId;
    }

    public void setStrHospitalName(String strHospitalName) {
        this.strHospitalName = strHospitalName;
    }

    public void setStrPresIdent(String strPresIdent) {
        this.strPresIdent = strPresIdent;
    }

    public void setStrBranchNo(String strBranchNo) {
        this.strBranchNo = strBranchNo;
    }

    public void setStrZipId(String strZipId) {
        this.strZipId = strZipId;
    }

    public void setStrStreetAddress(String strStreetAddress) {
        this.strStreetAddress = strStreetAddress;
    }

    public void setStrSystemTime(String strSystemTime) {
        this.strSystemTime = strSystemTime;
    }

    public void setStrBaseDomainUrl(String strBaseDomainUrl) {
        this.strBaseDomainUrl = strBaseDomainUrl;
    }

    public void setStrRemark(String strRemark) {
        this.strRemark = strRemark;
    }

    public void setStrSystemUser(String strSystemUser) {
        this.strSystemUser = strSystemUser;
    }

}
