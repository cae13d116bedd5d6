/*
 * Models a reply that holds a token and a list of certificate entries; Gson builds each entry as a
 * MobileCert from the array under mobileCert. MobileCert carries the entry's identifiers, device,
 * push token, public key, descriptions, dates and status fields as Strings. It is the only type in
 * this file with logic: it orders entries by the time of day in their apply time. Sorting a list
 * of entries therefore puts them in that order, with unparseable times counted as equal.
 */
package tw.org.norsavia.mobilecert.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * MobileCert Model 物件
 *
 */
public class MobileCertModel {

    /**
     * The JSON key is token, while the field and its accessors are named for a verify value; Gson
     * uses the key, so the field name can change without affecting the JSON.
     */
    @SerializedName("token")
    private String strVerifyValue;

    /**
     * Gson fills this as an ArrayList of MobileCert from the JSON array; it stays null when the
     * key is absent, so check it before iterating or sorting.
     */
    @SerializedName("mobileCert")
    private List<MobileCert> mobileCertList;

    public List<MobileCert> getMobileCertList() {
        return mobileCertList;
    }

    public String getStrVerifyValue() {
        return strVerifyValue;
    }

    public void setMobileCertList(List<MobileCert> mobileCertList) {
        this.mobileCertList = mobileCertList;
    }

    public void setStrVerifyValue(String strVerifyValue) {
        this.strVerifyValue = strVerifyValue;
    }

    /**
     *  MobileCert 物件
     */
    public static class MobileCert implements Comparable<MobileCert>{


        @SerializedName("seqNo")
        private String strSeqNo;

        @SerializedName("hcaNo")
        private String strHcaNo;

        @SerializedName("empNo")
        private String strEmpNo;

        @SerializedName("certNo")
        private String strCertNo;

        @SerializedName("deviceId")
        private String strDeviceId;

        @SerializedName("departNo")
        private String strDepartNo;

        @SerializedName("pushToken")
        private String strPushToken;

        @SerializedName("publicKey")
        private String strPublicKey;

        @SerializedName("certDesc")
        private String strCertDesc;

        @SerializedName("caseDesc")
        private String strCaseDesc;

        @SerializedName("deviceDesc")
        private String strDeviceDesc;

        @SerializedName("chineseName")
        private String strChineseName;

        @SerializedName("contactTel")
        private String strContactTel;

        @SerializedName("startDate")
        private String strStartDate;

        @SerializedName("endDate")
        private String strEndDate;

        /**
         * compareTo orders entries by this value only when it parses as an hour from 01 to 12,
         * minutes and an AM/PM marker, for example "09:30 AM"; for any other form compareTo
         * returns 0.
         */
        @SerializedName("applyTime")
        private String strApplyTime;

        @SerializedName("tranTime")
        private String strTranTime;

        @SerializedName("systemTime")
        private String strSystemTime;

        @SerializedName("signBody")
        private String strSignBody;

        @SerializedName("hashPassword")
        private String strHashPassword;

        @SerializedName("lockCount")
        private String strLockCount;

        @SerializedName("empName")
        private String strEmpName;

        @SerializedName("tranStatus")
        private String strTranStatus;

        @SerializedName("systemUser")
        private String strSystemUser;

        /**
         * Orders entries by the time of day in their apply times, not by date. Both strings are
         * parsed with the pattern hh:mm a and the resulting Dates compared, so "09:30 AM" against
         * "02:15 PM" gives a negative result, since 09:30 comes before 14:15. If either string
         * fails to parse, 0 is returned, so that pair counts as equal.
         */
        @Override
        public int compareTo(MobileCert mobileCert) {

            try{
                // A fresh formatter is made on each call, because SimpleDateFormat keeps mutable
                // parse state and should not be shared between threads. It uses the default
                // locale, so the AM/PM marker must be written as that locale spells it; "12:05 AM"
                // parses to 00:05.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                // The text carries no date, so the Date falls on 1 January 1970 in the default
                // time zone, and only the time of day affects the comparison.
                Date thisDate = sdf.parse(this.strApplyTime);
                Date otherDate = sdf.parse(mobileCert.strApplyTime);

                // Date.compareTo returns a negative number, 0 or a positive number when this time
                // is earlier than, equal to or later than the other.
                return thisDate.compareTo(otherDate);
            }catch (ParseException parseException){
                // A time such as "14:30", with no AM/PM marker, fails to parse here, so the two
                // entries compare as equal whichever order they came in.
                return 0;
            }
        }

        public String getStrSeqNo() {
            return strSeqNo;
        }

        public String getStrHcaNo() {
            return strHcaNo;
        }

        public String getStrEmpNo() {
            return strEmpNo;
        }

        public String getStrCertNo() {
            return strCertNo;
        }

        public String getStrDeviceId() {
            return strDeviceId;
        }

        public String getStrDepartNo() {
            return strDepartNo;
        }

        public String getStrPushToken() {
            return strPushToken;
        }

        public String getStrPublicKey() {
            return strPublicKey;
        }

        public String getStrCertDesc() {
            return strCertDesc;
        }

        public String getStrCaseDesc() {
            return strCaseDesc;
        }

        public String getStrDeviceDesc() {
            return strDeviceDesc;
        }

        public String getStrChineseName() {
            return strChineseName;
        }

        public String getStrContactTel() {
            return strContactTel;
        }

        public String getStrStartDate() {
            return strStartDate;
        }

        public String getStrEndDate() {
            return strEndDate;
        }

        public String getStrApplyTime() {
            return strApplyTime;
        }

        public String getStrTranTime() {
            return strTranTime;
        }

        public String getStrSystemTime() {
            return strSystemTime;
        }

        public String getStrSignBody() {
            return strSignBody;
        }

        public String getStrHashPassword() {
            return strHashPassword;
        }

        public String getStrLockCount() {
            return strLockCount;
        }

        public String getStrEmpName() {
            return strEmpName;
        }

        public String getStrTranStatus() {
            return strTranStatus;
        }

        public String getStrSystemUser() {
            return strSystemUser;
        }

        public void setStrSeqNo(String strSeqNo) {
            this.strSeqNo = strSeqNo;
        }

        public void setStrHcaNo(String strHcaNo) {
            this.strHcaNo = strHcaNo;
        }

        public void setStrEmpNo(String strEmpNo) {
            this.strEmpNo = strEmpNo;
        }

        public void setStrCertNo(String strCertNo) {
            this.strCertNo = strCertNo;
        }

        public void setStrDeviceId(String strDeviceId) {
            this.strDeviceId = strDeviceId;
        }

        public void setStrDepartNo(String strDepartNo) {
            this.strDepartNo = strDepartNo;
        }

        public void setStrPushToken(String strPushToken) {
            this.strPushToken = strPushToken;
        }

        public void setStrPublicKey(String strPublicKey) {
            this.strPublicKey = strPublicKey;
        }

        public void setStrCertDesc(String strCertDesc) {
            this.strCertDesc = strCertDesc;
        }

        public void setStrCaseDesc(String strCaseDesc) {
            this.strCaseDesc = strCaseDesc;
        }

        public void setStrDeviceDesc(String strDeviceDesc) {
            this.strDeviceDesc = strDeviceDesc;
        }

        public void setStrChineseName(String strChineseName) {
            this.strChineseName = strChineseName;
        }

        public void setStrContactTel(String strContactTel) {
            this.strContactTel = strContactTel;
        }

        public void setStrStartDate(String strStartDate) {
            this.strStartDate = strStartDate;
        }

        public void setStrEndDate(String strEndDate) {
            this.strEndDate = strEndDate;
        }

        public void setStrApplyTime(String strApplyTime) {
            this.strApplyTime = strApplyTime;
        }

        public void setStrTranTime(String strTranTime) {
            this.strTranTime = strTranTime;
        }

        public void setStrSystemTime(String strSystemTime) {
            this.strSystemTime = strSystemTime;
        }

        public void setStrSignBody(String strSignBody) {
            this.strSignBody = strSignBody;
        }

        public void setStrHashPassword(String strHashPassword) {
            this.strHashPassword = strHashPassword;
        }

        public void setStrLockCount(String strLockCount) {
            this.strLockCount = strLockCount;
        }

        public void setStrEmpName(String strEmpName) {
            this.strEmpName = strEmpName;
        }

        public void setStrTranStatus(String strTranStatus) {
            this.strTranStatus = strTranStatus;
        }

        public void setStrSystemUser(String strSystemUser) {
            this.strSystemUser = strSystemUser;
        }

    }
}
