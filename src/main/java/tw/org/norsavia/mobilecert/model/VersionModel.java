/*
 * Holds app version details, mapped by Gson from capitalised JSON keys: an app name, a version
 * code and version name, a bundle, a download link and an auto-update setting. All six are
 * Strings, and the class does no comparison itself.
 */
package tw.org.norsavia.mobilecert.model;

import com.google.gson.annotations.SerializedName;

/**
 * Version Model
 *
 * App 版本資訊封裝
 *
 */
public class VersionModel {

    /**
     * App 名稱
     */
    @SerializedName("AppName")
    private String strAppName;

    /**
     * Version Code
     */
    @SerializedName("VersionCode")
    private String strVersionCode;

    /**
     * Version Name
     */
    @SerializedName("VersionName")
    private String strVersionName;

    /**
     * Bundle
     */
    @SerializedName("Bundle")
    private String strBundle;

    /**
     * App 下載連結
     */
    @SerializedName("DownloadLink")
    private String strDownloadLink;

    /**
     * App 自動更新
     */
    @SerializedName("AutoUpdate")
    private String strAutoUpdate;

    public String getStrAppName() {
        return strAppName;
    }

    /**
     * The setting is a String rather than a Boolean, so callers decide which text means on;
     * Boolean.parseBoolean treats anything other than "true" (in any letter case) as false.
     */
    public String getStrAutoUpdate() {
        return strAutoUpdate;
    }

    public String getStrBundle() {
        return strBundle;
    }

    public String getStrDownloadLink() {
        return strDownloadLink;
    }

    /**
     * Returns the code as text, so comparing two versions as strings orders "10" before "9"; parse
     * the codes to numbers first when comparing.
     */
    public String getStrVersionCode() {
        return strVersionCode;
    }

    public String getStrVersionName() {
        return strVersionName;
    }

    public void setStrAppName(String strAppName) {
        this.strAppName = strAppName;
    }

    public void setStrAutoUpdate(String strAutoUpdate) {
        this.strAutoUpdate = strAutoUpdate;
    }

    public void setStrBundle(String strBundle) {
        this.strBundle = strBundle;
    }

    public void setStrDownloadLink(String strDownloadLink) {
        this.strDownloadLink = strDownloadLink;
    }

    public void setStrVersionCode(String strVersionCode) {
        this.strVersionCode = strVersionCode;
    }

    public void setStrVersionName(String strVersionName) {
        this.strVersionName = strVersionName;
    }

}
