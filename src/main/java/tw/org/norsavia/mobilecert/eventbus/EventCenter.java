/*
 * Wraps app events as maps posted to the default greenrobot EventBus, so subscribers receive a Map
 * and tell events apart by the integer under "type", reading the payload under "data". One eager
 * singleton serves all senders. Each public send method fixes one type constant for one kind of
 * payload, such as connection results as BasiceModel or error text as a String.
 */
package tw.org.norsavia.mobilecert.eventbus;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import tw.org.norsavia.mobilecert.model.BasiceModel;
import tw.org.norsavia.mobilecert.model.CheckCaaumedUserModel;
import tw.org.norsavia.mobilecert.model.VersionModel;

public class EventCenter {

    /**
     * Type codes put under the "type" key; subscribers dispatch on these values, so they must stay
     * distinct from one another.
     */
    public static final int ERROR_MESSAGE = 1000;

    public static final int MAIN_DRAWER_LAYOUT = 10;
    public static final int MAIN_TOOLBAR_TITLE = 11;

    public static final int ARTICLE_ERROR = 9;

    public static final int LOGIN = 20;
    public static final int APP_VERSION = 21;
    public static final int BRANCH_INFOS = 22;
    public static final int CLOUD_CHECK_USER = 23;
    public static final int CLOUD_LOGIN = 24;

    public static final int SETUP_MOBILE_CERT = 30;
    public static final int SETUP_DEVICE_BIND = 31;
    public static final int SETUP_PUBLICKEY = 32;
    public static final int SETUP_UNLOCK = 33;
    public static final int QR_CODE = 34;

    /**
     * Created when the class loads, so getInstance needs no locking and never returns null.
     */
    private static EventCenter ourInstance = new EventCenter();

    public static EventCenter getInstance() {
        return ourInstance;
    }

    private EventCenter() {
    }

    /**
     * Each event gets a fresh HashMap, so no two posts share a map.
     */
    private void sendListEvent(int type, List<?> data) {
        Map<String, Object> eventNews = new HashMap<>();
        eventNews.put("type", type);
        eventNews.put("data", data);
        EventBus.getDefault().post(eventNews);
    }

    private void sendObjectEvent(int type, Object data) {
        Map<String, Object> eventNews = new HashMap<>();
        eventNews.put("type", type);
        eventNews.put("data", data);
        EventBus.getDefault().post(eventNews);
    }

    private void sendStatusObjectEvent(int type, Boolean isSuccess, Object data) {
        Map<String, Object> eventNews = new HashMap<>();
        eventNews.put("type", type);
        // The success flag goes under the key "scuess", spelled this way, and subscribers must
        // read exactly that key.
        eventNews.put("scuess", isSuccess);
        eventNews.put("data", data);
        EventBus.getDefault().post(eventNews);
    }

    public void sendDrawerLayout() {
        // The payload is always Boolean true; the type alone carries the meaning.
        sendObjectEvent(MAIN_DRAWER_LAYOUT, true);
    }

    public void sendMainToolbarText(String strText) {
        sendObjectEvent(MAIN_TOOLBAR_TITLE, strText);
    }

    /**
     * Error text from the connection classes arrives here and is posted as type 1000 with the
     * message string as data.
     */
    public void sendErrorEvent(String message){
        sendObjectEvent(ERROR_MESSAGE, message);
    }

    public void sendQRCodeEvent(String strValue){
        sendObjectEvent(QR_CODE, strValue);
    }

    public void sendLogin(BasiceModel basiceModel){
        sendObjectEvent(LOGIN, basiceModel);
    }
    
    public void sendCheckCaaumedUser(CheckCaaumedUserModel checkCaaumedUserModel) {
        sendObjectEvent(CLOUD_CHECK_USER, checkCaaumedUserModel);
    }

    public void sendCloudLogin(BasiceModel basiceModel) {
        sendObjectEvent(CLOUD_LOGIN, basiceModel);
    }

    public void sendMobileCert(BasiceModel basiceModel){
        sendObjectEvent(SETUP_MOBILE_CERT, basiceModel);
    }

    public void sendDeviceBind(BasiceModel basiceModel){
        sendObjectEvent(SETUP_DEVICE_BIND, basiceModel);
    }

    public void sendPublicKeyBind(BasiceModel basiceModel){
        sendObjectEvent(SETUP_PUBLICKEY, basiceModel);
    }

    public void sendUnlock(BasiceModel basiceModel){
        sendObjectEvent(SETUP_UNLOCK, basiceModel);
    }

    public void sendCheckAppVersion(VersionModel versionModel) {
        sendObjectEvent(APP_VERSION, versionModel);
    }

    public void sendBranchInfos(JsonObject jsonObject) {
        sendObjectEvent(BRANCH_INFOS, jsonObject);
    }

}
