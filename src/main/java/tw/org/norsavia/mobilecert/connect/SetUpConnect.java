/*
 * Sends certificate setup requests to a server whose base URL comes from UserSingleton: fetching
 * the mobile certificate, binding the device, checking the certificate password, registering a
 * public key, and a quiet lookup by bind info. Each public method first checks the authorization
 * header when Entra routing mode is on. It then picks one of two endpoint paths by that same mode
 * and posts a JSON body through the inherited apiService. Results leave as EventCenter events
 * rather than return values, except the quiet lookup, which hands its result to a caller-supplied
 * callback. The interactive calls show a loading dialog before sending and dismiss it in both
 * response handlers.
 */
package tw.org.norsavia.mobilecert.connect;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.UserSingleton;
import tw.org.norsavia.mobilecert.eventbus.EventCenter;
import tw.org.norsavia.mobilecert.model.BasiceModel;

public class SetUpConnect extends BaseConnect {

    public SetUpConnect(Context c) {
        super(c);
    }

    /**
     * In Entra routing mode the header must be non-null and start with "Bearer " including the
     * space, e.g. "Bearer abc" passes while "bearer abc" or "Basic x" fails. A failing header
     * posts an error event saying the authorization has expired and asking the user to log in
     * again, then returns false, so callers stop before any dialog or request. Outside that mode
     * every value passes, null included.
     */
    private boolean checkCloudAuthorization(String authorization) {
        UserSingleton singleton = UserSingleton.getInstance(context);
        if (singleton.isEntraRoutingMode()) {
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                EventCenter.getInstance().sendErrorEvent("授權已失效，請重新登入");
                return false;
            }
        }
        return true;
    }

    /**
     * Posts certVerifyInfoString and reports the result as a SETUP_MOBILE_CERT event. A non-2xx
     * status becomes a generic connection-error event, and a transport failure becomes a separate
     * api_error event.
     */
    public void getMobileCert(final String strCertVerifyInfo, final String strAuthorization) {
        if (!checkCloudAuthorization(strAuthorization)) return;
        loadApiData(new OnLoadData() {
            @Override
            public void loadData() {
                // The dialog is dismissed only inside the two callbacks below, so every exit from
                // the request must keep its dismiss call or the dialog stays on screen.
                loadingDialogManager.show("Loading...");
                JsonObject parm = new JsonObject();
                parm.addProperty("certVerifyInfoString", strCertVerifyInfo);
                UserSingleton singleton = UserSingleton.getInstance(context);
                String endpoint = ConnectInfo.GET_MOBILE_CERT;
                if (singleton.isEntraRoutingMode()) {
                    endpoint = ConnectInfo.GET_MOBILE_CERT_PHONE;
                }
                // The base URL is reread on each call and stored in the inherited field, so a
                // changed server setting takes effect on the next request; the endpoint is
                // appended at the call site.
                strBasicDomainUrl = UserSingleton.getInstance(context).getStrBaseDomainUrl();
                apiService.getMobileCert(strBasicDomainUrl + endpoint, parm, strAuthorization).enqueue(new Callback<BasiceModel>() {
                    @Override
                    public void onResponse(Call<BasiceModel> call, Response<BasiceModel> response) {
                        if (response.isSuccessful()) {
                            // isSuccessful means a 2xx status; the body is handed to subscribers
                            // without a null check, unlike in getCertExcludeVerifySilently.
                            EventCenter.getInstance().sendMobileCert(response.body());
                        } else {
                            EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_connect_error));
                        }

                        loadingDialogManager.dismiss();
                    }

                    @Override
                    public void onFailure(Call<BasiceModel> call, Throwable t) {
                        EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_error));
                        loadingDialogManager.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Sends both the verify info and the bind info, and reports the result as a SETUP_DEVICE_BIND
     * event.
     */
    public void bindDeviceToServer(final String strCertVerifyInfo, final String strCertBindInfoString, final String strAuthorization) {
        if (!checkCloudAuthorization(strAuthorization)) return;
        loadApiData(new OnLoadData() {
            @Override
            public void loadData() {
                loadingDialogManager.show("Loading...");
                JsonObject parm = new JsonObject();
                parm.addProperty("certVerifyInfoString", strCertVerifyInfo);
                parm.addProperty("certBindInfoString", strCertBindInfoString);
                Log.e("Connect", "Bind certVerifyInfoString and certBindInfoString");
                UserSingleton singleton = UserSingleton.getInstance(context);
                String endpoint = ConnectInfo.MODIFY_CERT_DEVICE_2;
                if (singleton.isEntraRoutingMode()) {
                    endpoint = ConnectInfo.MODIFY_CERT_DEVICE_2_PHONE;
                }
                // Here the field holds the full URL with the endpoint already appended, and the
                // error branch below reuses it in its message.
                strBasicDomainUrl = UserSingleton.getInstance(context).getStrBaseDomainUrl() + endpoint;
                apiService.sendDeviceBind(strBasicDomainUrl, parm, strAuthorization).enqueue(new Callback<BasiceModel>() {
                    @Override
                    public void onResponse(Call<BasiceModel> call, Response<BasiceModel> response) {
                        if (response.isSuccessful()) {
                            EventCenter.getInstance().sendDeviceBind(response.body());
                        } else {
                            // The error text joins the HTTP reason phrase, the connection-error
                            // string, the full request URL and the selected branch number, which
                            // is read when the response arrives rather than when the request was
                            // sent.
                            EventCenter.getInstance().sendErrorEvent(response.message() + context.getString(R.string.api_connect_error)+strBasicDomainUrl+",hosp:"+UserSingleton.getInstance(context).getStrSelectBranchNo());
                        }
                        loadingDialogManager.dismiss();
                    }

                    @Override
                    public void onFailure(Call<BasiceModel> call, Throwable t) {
                        EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_error));
                        loadingDialogManager.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Same body as the device bind call, but sent to the password-check endpoint, with the outcome
     * posted as a SETUP_UNLOCK event through sendUnlock.
     */
    public void checkCertPassword(final String strCertVerifyInfo, final String strCertBindInfoString, final String strAuthorization) {
        if (!checkCloudAuthorization(strAuthorization)) return;
        loadApiData(new OnLoadData() {
            @Override
            public void loadData() {
                loadingDialogManager.show("Loading...");
                JsonObject parm = new JsonObject();
                parm.addProperty("certVerifyInfoString", strCertVerifyInfo);
                parm.addProperty("certBindInfoString", strCertBindInfoString);
                
                UserSingleton singleton = UserSingleton.getInstance(context);
                String endpoint = ConnectInfo.CHECK_CERT_PASSWORD_PATH;
                if (singleton.isEntraRoutingMode()) {
                    endpoint = ConnectInfo.CHECK_CERT_PASSWORD_PHONE;
                }
                strBasicDomainUrl = UserSingleton.getInstance(context).getStrBaseDomainUrl();
                apiService.sendCheckCertPassword(strBasicDomainUrl + endpoint, parm, strAuthorization).enqueue(new Callback<BasiceModel>() {
                    @Override
                    public void onResponse(Call<BasiceModel> call, Response<BasiceModel> response) {
                        if (response.isSuccessful()) {
                            EventCenter.getInstance().sendUnlock(response.body());
                        } else {
                            EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_connect_error));
                        }

                        loadingDialogManager.dismiss();
                    }

                    @Override
                    public void onFailure(Call<BasiceModel> call, Throwable t) {
                        EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_error));
                        loadingDialogManager.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Unlike the other methods, this one shows no dialog, posts no events and does not go through
     * loadApiData. On a bad authorization header or no network it returns without any signal. The
     * callback runs only for a 2xx response with a non-null body, so on any failure the caller
     * hears nothing.
     */
    public void getCertExcludeVerifySilently(final String strCertBindInfoString, final String strAuthorization, final tw.org.norsavia.mobilecert.util.Callback<BasiceModel> callback) {
        UserSingleton singleton = UserSingleton.getInstance(context);
        if (singleton.isEntraRoutingMode()) {
            if (strAuthorization == null || !strAuthorization.startsWith("Bearer ")) {
                return;
            }
        }
        if (!networkChecker.isNetworkAvailable()) {
            return;
        }

        // The body carries only certBindInfoString, with no verify info.
        JsonObject parm = new JsonObject();
        parm.addProperty("certBindInfoString", strCertBindInfoString);
        String endpoint = ConnectInfo.GET_CERT_EXCLUDE_VERIFY_PATH;
        if (singleton.isEntraRoutingMode()) {
            endpoint = ConnectInfo.GET_CERT_EXCLUDE_VERIFY_PHONE;
        }
        // Uses the singleton taken at the top of the method and leaves the inherited
        // strBasicDomainUrl field untouched.
        apiService.getCertExcludeVerify(singleton.getStrBaseDomainUrl() + endpoint, parm, strAuthorization).enqueue(new Callback<BasiceModel>() {
            @Override
            public void onResponse(Call<BasiceModel> call, Response<BasiceModel> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.callback(response.body());
                }
            }

            @Override
            public void onFailure(Call<BasiceModel> call, Throwable t) {
                // 靜默請求失敗，忽略
            }
        });
    }

    /**
     * Posts verify and bind info to the public-key endpoint and reports the result as a
     * SETUP_PUBLICKEY event, with the same error and dialog handling as getMobileCert.
     */
    public void applyCertPublicKey(final String strCertVerifyInfo, final String strCertBindInfoString, final String strAuthorization) {
        if (!checkCloudAuthorization(strAuthorization)) return;
        loadApiData(new OnLoadData() {
            @Override
            public void loadData() {
                loadingDialogManager.show("Loading...");
                JsonObject parm = new JsonObject();
                parm.addProperty("certVerifyInfoString", strCertVerifyInfo);
                parm.addProperty("certBindInfoString", strCertBindInfoString);
                UserSingleton singleton = UserSingleton.getInstance(context);
                String endpoint = ConnectInfo.MODIFY_CERT_PUBLICKEY;
                if (singleton.isEntraRoutingMode()) {
                    endpoint = ConnectInfo.MODIFY_CERT_PUBLICKEY_PHONE;
                }
                strBasicDomainUrl = UserSingleton.getInstance(context).getStrBaseDomainUrl();
                apiService.sendPublicKeyBind(strBasicDomainUrl + endpoint, parm, strAuthorization).enqueue(new Callback<BasiceModel>() {
                    @Override
                    public void onResponse(Call<BasiceModel> call, Response<BasiceModel> response) {
                        if (response.isSuccessful()) {
                            EventCenter.getInstance().sendPublicKeyBind(response.body());
                        } else {
                            EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_connect_error));
                        }

                        loadingDialogManager.dismiss();
                    }

                    @Override
                    public void onFailure(Call<BasiceModel> call, Throwable t) {
                        EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_error));
                        loadingDialogManager.dismiss();
                    }
                });
            }
        });
    }
}
