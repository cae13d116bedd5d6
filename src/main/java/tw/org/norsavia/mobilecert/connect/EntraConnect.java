/*
 * Sends two cloud-login requests: a device check for an employee code, and the post-login exchange
 * of verification data. Each public method passes an OnLoadData to loadApiData, so nothing happens
 * without a network. Inside, it shows the loading dialog, builds a JsonObject body, enqueues the
 * ApiService call and reports the outcome only through EventCenter. On success the event carries
 * the parsed body, an HTTP error becomes api_connect_error and a transport failure becomes
 * api_error. The dialog is dismissed on every path.
 */
package tw.org.norsavia.mobilecert.connect;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.UserSingleton;
import tw.org.norsavia.mobilecert.eventbus.EventCenter;
import tw.org.norsavia.mobilecert.model.BasiceModel;
import tw.org.norsavia.mobilecert.model.CheckCaaumedUserModel;
import tw.org.norsavia.mobilecert.util.FunctionUtil;

public class EntraConnect extends BaseConnect {
    public EntraConnect(@NonNull Context context) {
        super(context);
    }

    //裝置驗證
    public void checkCaaumedUser(String strEmpCode){
        loadApiData(new OnLoadData() {
            @Override
            public void loadData() {
                loadingDialogManager.show("Loading...");
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("empCode", strEmpCode);
                // The branch number is read from UserSingleton when the request is sent, not
                // passed in as a parameter.
                jsonObject.addProperty("branch", UserSingleton.getInstance(context).getStrSelectBranchNo());//院區編號
                jsonObject.addProperty("branchType", ConnectInfo.AAD_BRANCH_TYPE);//院區類型
                jsonObject.addProperty("appType", ConnectInfo.AAD_APP_TYPE);//APP type
                jsonObject.addProperty("appToken", "");
                jsonObject.addProperty("tokenFlg", "");
                jsonObject.addProperty("deviceId", FunctionUtil.getDeviceId(context));
                jsonObject.addProperty("appVersion", "1.0");

                // CHECK_CAAUMED_USER is absolute, so this request ignores both the Retrofit base
                // URL and the per-user base domain.
                apiService.checkCaaumedUser(ConnectInfo.CHECK_CAAUMED_USER, jsonObject).enqueue(new Callback<CheckCaaumedUserModel>() {
                    @Override
                    public void onResponse(Call<CheckCaaumedUserModel> call, Response<CheckCaaumedUserModel> response) {
                        // isSuccessful covers codes 200 to 299. For a 204 or 205 reply, Retrofit
                        // gives a null body, which is passed on as it is.
                        if(response.isSuccessful())
                            EventCenter.getInstance().sendCheckCaaumedUser(response.body());
                        else
                            EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_connect_error));

                        loadingDialogManager.dismiss();
                    }

                    @Override
                    public void onFailure(Call<CheckCaaumedUserModel> call, Throwable t) {
                        EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_error));
                        loadingDialogManager.dismiss();
                    }
                });
            }
        });
    }

    //雲端驗證發送給雲端的驗證資訊
    public void getCertVerifyInfoAfterAADLogIn(String strAppAuthorized, String strCertVerifyInfo, @NonNull String strAuthorization){
        // The null check still runs because @NonNull is not enforced at runtime. A missing or
        // non-Bearer value sends the fixed re-login message and stops there, with no request and
        // no dialog.
        if(strAuthorization == null || !strAuthorization.startsWith("Bearer ")){
            EventCenter.getInstance().sendErrorEvent("授權已失效，請重新登入");
        }else{
            loadApiData(new OnLoadData() {
                @Override
                public void loadData() {
                    loadingDialogManager.show();
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("appAuthorizedString", strAppAuthorized);
                    jsonObject.addProperty("certVerifyInfoString", strCertVerifyInfo);

                    // Re-read on each call so that a changed base domain is used. This shared
                    // field is overwritten by every request made on this instance.
                    strBasicDomainUrl = UserSingleton.getInstance(context).getStrBaseDomainUrl();
                    // The token is sent unchanged as the Authorization header, Bearer prefix
                    // included.
                    apiService.getCertVerifyInfoAfterAADLogIn(strBasicDomainUrl + ConnectInfo.GET_CERT_VERIFY_AFTER_AAD_PHONE, jsonObject, strAuthorization).enqueue(new Callback<BasiceModel>() {
                        @Override
                        public void onResponse(Call<BasiceModel> call, Response<BasiceModel> response) {
                            if(response.isSuccessful())
                                EventCenter.getInstance().sendCloudLogin(response.body());
                            else
                                EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_connect_error));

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
}
