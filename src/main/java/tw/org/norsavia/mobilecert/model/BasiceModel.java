/*
 * Carries the common fields of an API reply: a numeric status, a message, a result and a token,
 * mapped from the JSON keys status, message, result and token. The class does no checking or
 * conversion of its own.
 */
package tw.org.norsavia.mobilecert.model;

import com.google.gson.annotations.SerializedName;

/**
 * Basice Model
 *
 * API 回傳基本欄位封裝
 *
 */
public class BasiceModel {

    /**
     * API回傳Status code
     *
     */
    @SerializedName("status")
    private int intStatus;

    /**
     * API回傳備註說明
     *
     */
    @SerializedName("message")
    private String strMessage;

    /**
     * API 回傳 result
     *
     */
    @SerializedName("result")
    private String strResult;

    /**
     * API 回傳 token
     *
     */
    @SerializedName("token")
    private String strToken;


    /**
     * Returns 0 when the reply had no status key, since a primitive int field cannot be null, so a
     * missing status looks the same as a real 0.
     */
    public int getIntStatus() {
        return intStatus;
    }

    public String getStrMessage() {
        return strMessage;
    }

    public String getStrResult() {
        return strResult;
    }

    public String getStrToken() {
        return strToken;
    }

    public void setIntStatus(int intStatus) {
        this.intStatus = intStatus;
    }

    public void setStrMessage(String strMessage) {
        this.strMessage = strMessage;
    }

    public void setStrResult(String strResult) {
        this.strResult = strResult;
    }

    public void setStrToken(String strToken) {
        this.strToken = strToken;
    }
}
