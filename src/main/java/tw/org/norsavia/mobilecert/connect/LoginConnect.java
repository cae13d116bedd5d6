/*
 * Runs three requests: a credential check, an app version check and a branch list download. Each
 * goes through loadApiData, shows the loading dialog, enqueues one ApiService call and turns the
 * reply into an EventCenter event. HTTP errors are reported as api_connect_error and transport
 * failures as api_error, and the dialog is dismissed on every path. Only the credential check
 * depends on per-user state, the base domain in UserSingleton; the other two use fixed absolute
 * URLs from ConnectInfo.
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
import tw.org.norsavia.mobilecert.model.VersionModel;

public class LoginConnect extends BaseConnect {
    public LoginConnect(@NonNull Context context) {
        super(context);
    }

    //帳號密碼
    public void getCheckAccountPw(String strAppAuthorized, String strCertVerifyInfo){
        loadApiData(new OnLoadData() {
            @Override
            public void loadData() {
                loadingDialogManager.show();
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("appAuthorizedString", strAppAuthorized);
                jsonObject.addProperty("certVerifyInfoString", strCertVerifyInfo);

                // The base domain is read when the request is sent and joined to APP_AUTHORIZED
                // with no separator between them.
                strBasicDomainUrl = UserSingleton.getInstance(context).getStrBaseDomainUrl();
                apiService.getCheckAccountPw(strBasicDomainUrl + ConnectInfo.APP_AUTHORIZED, jsonObject).enqueue(new Callback<BasiceModel>() {
                    @Override
                    public void onResponse(Call<BasiceModel> call, Response<BasiceModel> response) {
                        // A 2xx reply with an empty body passes null to sendLogin, so receivers
                        // can get a null model.
                        if(response.isSuccessful())
                            EventCenter.getInstance().sendLogin(response.body());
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

    /**
     * Fetches the version JSON from a fixed absolute URL, so the result does not depend on the
     * user's base domain.
     */
    public void getCheckAppVersion(){
        loadApiData(new OnLoadData() {
            @Override
            public void loadData() {
                loadingDialogManager.show();
                apiService.getCheckAppVersion(ConnectInfo.APP_VERSION_JSON).enqueue(new Callback<VersionModel>() {
                    @Override
                    public void onResponse(Call<VersionModel> call, Response<VersionModel> response) {
                        // Retrofit on Android delivers this callback on the main thread, so the
                        // event and the dialog dismissal both run there.
                        if(response.isSuccessful())
                            EventCenter.getInstance().sendCheckAppVersion(response.body());
                        else
                            EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_connect_error));

                        loadingDialogManager.dismiss();
                    }

                    @Override
                    public void onFailure(Call<VersionModel> call, Throwable t) {
                        EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_error));
                        loadingDialogManager.dismiss();
                    }
                });
            }
        });
    }

    /**
     * The reply stays an untyped JsonObject, and turning it into branch records is left to whoever
     * handles the branch event.
     */
    public void getBranchInfos(){
        loadApiData(new OnLoadData() {
            @Override
            public void loadData() {
                loadingDialogManager.show();
                apiService.getBranchInfos(ConnectInfo.GET_BRANCH_INFOS).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if(response.isSuccessful())
                            EventCenter.getInstance().sendBranchInfos(response.body());
                        else
                            EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_connect_error));

                        // Dismissed whether or not the reply was successful, and the failure
                        // callback below dismisses it too.
                        loadingDialogManager.dismiss();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        EventCenter.getInstance().sendErrorEvent(context.getString(R.string.api_error));
                        loadingDialogManager.dismiss();
                    }
                });
            }
        });
    }
}
