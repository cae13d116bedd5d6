/*
 * Holds an employee number, a device ID and an apply time under the JSON keys empNo, deviceId and
 * applyTime, the same keys CertBindInfoModel uses for those values. Gson ignores unknown keys by
 * default, so JSON written from one can be read into the other for these three fields.
 */
package tw.org.norsavia.mobilecert.model;

import com.google.gson.annotations.SerializedName;

/**
 * QR Code Model
 *
 * QRCode Generate
 *
 *
 */
public class QRCodeModel {

    @SerializedName("empNo")
    private String strEmpNo;

    @SerializedName("deviceId")
    private String strDeviceId;

    @SerializedName("applyTime")
    private String strApplyTime;

    public String getStrApplyTime() {
        return strApplyTime;
    }

    public String getStrDeviceId() {
        return strDeviceId;
    }

    public String getStrEmpNo() {
        return strEmpNo;
    }

    public void setStrApplyTime(String strApplyTime) {
        this.strApplyTime = strApplyTime;
    }

    public void setStrDeviceId(String strDeviceId) {
        this.strDeviceId = strDeviceId;
    }

    public void setStrEmpNo(String strEmpNo) {
        this.strEmpNo = strEmpNo;
    }
}
