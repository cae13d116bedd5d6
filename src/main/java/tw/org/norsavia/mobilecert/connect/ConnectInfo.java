/*
 * Holds the server addresses and endpoint paths used by the connect classes. The full URLs are
 * built once, when the class loads, by putting getWeb() in front of a path. The path-only
 * constants carry no host, and callers append them to a base domain stored per user, as
 * EntraConnect and LoginConnect do. The last two values are fixed fields of the device check
 * request body.
 */
package tw.org.norsavia.mobilecert.connect;

public class ConnectInfo {
    public static final String WEB_ANH = "https://mobilecert-branch.example/";
    public static final String WEB_DEV = "http://his-alpha.example/";
    public static final String WEB =  "https://mobilecert.example/";
    /**
     * The value getWeb() returns at class load is fixed into these fields, and BaseConnect reads
     * the same method for its Retrofit base URL, so changing it moves both together.
     */
    public static final String GET_EMPLOYEE_INFO = getWeb() + "webapi/mobileCertManager/getEmployeeInfo";//取得員工資訊
    public static final String CHECK_CERT_PASSWORD = getWeb() + "webapi/mobileCertManager/checkCertPassword";//檢查憑證密碼
    public static final String MODIFY_CERT_TRAN_Status = getWeb() + "webapi/mobileCertManager/modifyCertTranStatus";//修改憑證交易狀態
    public static final String GET_CERT_EXCLUDE_Verify = getWeb() + "webapi/mobileCertManager/getCertExcludeVerify";//排除 Entra ID 驗證

    public static final String GET_APP_VERSION = "https://appquery.example/app/mobilecert/mobilecertversion.json";
    public static final String APP_VERSION_JSON = "https://appquery.example/app/mobilecert/androidmobilecertversion.json";

    public static final String GET_BRANCH_INFOS = "https://appquery.example/WPAppMobileAPI/internal.asmx/GetBranchInfos";

    /**
     * Read both by the URL constants in this class and by BaseConnect when it builds Retrofit.
     */
    public static String getWeb(){
        return WEB;
    }

    public static final String CHECK_CAAUMED_USER = "https://appquery.example/AppMobileAPI/api/internal/CheckCaaumedUser";
    /**
     * These paths do not start with a slash, so the base domain they are joined to must end with
     * one. For example, host/ plus webapi/... gives host/webapi/..., but a base without the slash
     * runs the host name into the path.
     */
    public static final String CHECK_CERT_PASSWORD_PATH = "webapi/mobileCertManager/checkCertPassword";
    public static final String GET_MOBILE_CERT = "webapi/mobileCertManager/getMobileCert";
    public static final String MODIFY_CERT_DEVICE = "webapi/mobileCertManager/modifyCertDevice";
    public static final String MODIFY_CERT_DEVICE_2 = "webapi/mobileCertManager/modifyCertDevice2";
    public static final String APP_AUTHORIZED = "webapi/mobileCertManager/appAuthorized";//帳號密碼
    public static final String MODIFY_CERT_PUBLICKEY = "webapi/mobileCertManager/modifyCertPublickey";
    public static final String GET_CERT_VERIFY_AFTER_AAD_PHONE =
            "webapi/mobileCertManager/mobileCertPhone/getCertVerifyInfoAfterAADLogIn";
    public static final String CHECK_CERT_PASSWORD_PHONE =
            "webapi/mobileCertManager/mobileCertPhone/checkCertPassword";
    public static final String GET_MOBILE_CERT_PHONE =
            "webapi/mobileCertManager/mobileCertPhone/getMobileCert";
    public static final String MODIFY_CERT_DEVICE_2_PHONE =
            "webapi/mobileCertManager/mobileCertPhone/modifyCertDevice2";
    public static final String MODIFY_CERT_PUBLICKEY_PHONE =
            "webapi/mobileCertManager/mobileCertPhone/modifyCertPublickey";
    public static final String GET_CERT_EXCLUDE_VERIFY_PATH =
            "webapi/mobileCertManager/getCertExcludeVerify";
    public static final String GET_CERT_EXCLUDE_VERIFY_PHONE =
            "webapi/mobileCertManager/mobileCertPhone/getCertExcludeVerify";
    public static final String AAD_APP_TYPE = "";
    /**
     * Sent as branchType in the device check body that EntraConnect builds.
     */
    public static final String AAD_BRANCH_TYPE = "HIS";
}
