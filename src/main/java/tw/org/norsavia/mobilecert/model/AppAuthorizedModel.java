/*
 * Holds one sign-in record: a user ID, a password, an organisation number and name, and a
 * signed-on flag. Gson reads these from JSON, or writes them to it, under the key named in each
 * @SerializedName, and the getters and setters only read and assign the fields.
 */
package tw.org.norsavia.mobilecert.model;

import com.google.gson.annotations.SerializedName;

public class AppAuthorizedModel {

    @SerializedName("userId")
    private String strUserId;

    @SerializedName("password")
    private String strPassword;

    @SerializedName("orgNo")
    private String strOrgNo;

    @SerializedName("orgName")
    private String strOrgName;

    /**
     * A Boolean wrapper rather than boolean, so it stays null when the JSON has no isSignOn key,
     * and getSignOn can then return null.
     */
    @SerializedName("isSignOn")
    private Boolean isSignOn;

    public Boolean getSignOn() {
        return isSignOn;
    }

    public String getStrOrgName() {
        return strOrgName;
    }

    public String getStrOrgNo() {
        return strOrgNo;
    }

    public String getStrPassword() {
        return strPassword;
    }

    public String getStrUserId() {
        return strUserId;
    }

    public void setSignOn(Boolean signOn) {
        isSignOn = signOn;
    }

    public void setStrOrgName(String strOrgName) {
        this.strOrgName = strOrgName;
    }

    public void setStrOrgNo(String strOrgNo) {
        this.strOrgNo = strOrgNo;
    }

    public void setStrPassword(String strPassword) {
        this.strPassword = strPassword;
    }

    public void setStrUserId(String strUserId) {
        this.strUserId = strUserId;
    }
}
