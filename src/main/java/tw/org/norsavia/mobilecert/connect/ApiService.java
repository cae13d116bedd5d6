/*
 * Declares the Retrofit endpoints that the connect classes call. Every method takes its target as
 * a @Url argument: an absolute URL is used as given, and a relative path is resolved against the
 * base URL set in BaseConnect. Each method returns an unexecuted Call, which callers run with
 * enqueue. The POST methods send a Gson JsonObject as the JSON body, and most of them take the
 * Authorization header value as a per-call argument.
 */
package tw.org.norsavia.mobilecert.connect;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

import tw.org.norsavia.mobilecert.model.BasiceModel;
import tw.org.norsavia.mobilecert.model.CheckCaaumedUserModel;
import tw.org.norsavia.mobilecert.model.VersionModel;

public interface ApiService {
    /**
     * Returns the raw JsonObject, so parsing the branch list is left to whoever handles the
     * result.
     */
    @GET
    Call<JsonObject> getBranchInfos(@Url String strUrl);

    /**
     * The JSON reply is converted into VersionModel by the Gson converter registered in
     * BaseConnect.
     */
    @GET
    Call<VersionModel> getCheckAppVersion(@Url String strUrl);

    //帳號密碼
    @Headers("Content-Type: application/json")
    @POST
    Call<BasiceModel> getCheckAccountPw(@NonNull @Url String strUrl, @Body JsonObject jsonObject);

    //取得憑證
    @Headers("Content-Type: application/json")
    @POST
    Call<BasiceModel> getMobileCert(@NonNull @Url String strUrl, @Body JsonObject jsonObject, @NonNull @Header("Authorization") String authorization);

    //手機發送憑證密碼
    @Headers("Content-Type: application/json")
    @POST
    Call<BasiceModel> sendCheckCertPassword(@NonNull @Url String strUrl, @Body JsonObject jsonObject, @NonNull @Header("Authorization") String authorization);

    //APP發送設備綁定
    @Headers("Content-Type: application/json")
    @POST
    Call<BasiceModel> sendDeviceBind(@NonNull @Url String strUrl, @Body JsonObject jsonObject, @NonNull @Header("Authorization") String authorization);

    //APP發送公鑰綁定
    @Headers("Content-Type: application/json")
    @POST
    Call<BasiceModel> sendPublicKeyBind(@NonNull @Url String strUrl, @Body JsonObject jsonObject, @NonNull @Header("Authorization") String authorization);

    //雲端發送驗證資訊
    @Headers("Content-Type: application/json")
    @POST
    Call<BasiceModel> getCertVerifyInfoAfterAADLogIn(@NonNull @Url String strUrl, @Body JsonObject jsonObject, @NonNull @Header("Authorization") String authorization);

    //排除 Entra ID 驗證
    @Headers("Content-Type: application/json")
    @POST
    Call<BasiceModel> getCertExcludeVerify(@Url String strUrl, @Body JsonObject jsonObject, @NonNull @Header("Authorization") String authorization);

    //裝置驗證
    @Headers("Content-Type: application/json")
    @POST
    Call<CheckCaaumedUserModel> checkCaaumedUser(@Url String strUrl, @Body JsonObject jsonObject);

    /**
     * With Call<Object>, Gson maps the JSON into its generic maps, lists, strings, numbers and
     * booleans, so callers must cast the result.
     */
    @GET
    Call<Object> get(@Url String url);

    /**
     * ResponseBody skips conversion so the file can be read as a stream, and the body must be
     * closed after reading to release the connection.
     */
    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
