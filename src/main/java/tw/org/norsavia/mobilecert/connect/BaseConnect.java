/*
 * Shared base for the connect classes, giving each instance its own Retrofit ApiService. That
 * service uses the Gson converter and an OkHttp client with 20-second connect and read timeouts.
 * Each instance also gets a loading dialog, a network checker and a JSON parser for subclasses to
 * use. Subclasses wrap each request in loadApiData, so a request is sent only while a network is
 * reported available.
 */
package tw.org.norsavia.mobilecert.connect;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tw.org.norsavia.mobilecert.util.tools.JSONParser;
import tw.org.norsavia.mobilecert.util.tools.LoadingDialogManager;
import tw.org.norsavia.mobilecert.util.tools.NetworkChecker;

public class BaseConnect {
    protected Context context;
    protected Retrofit retrofit;
    protected ApiService apiService;
    protected LoadingDialogManager loadingDialogManager;
    public NetworkChecker networkChecker;
    protected JSONParser parser;
    //設定網路逾時－秒
    private final int TIME_OUT = 20;
    /**
     * Subclasses write this just before each request from the user's stored base domain, and
     * relative endpoint paths are appended to it.
     */
    protected String strBasicDomainUrl;

    public BaseConnect(@NonNull Context context) {
        this.context = context;
        this.retrofit = new Retrofit.Builder()
                .baseUrl(ConnectInfo.getWeb())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient())
                .build();
        this.apiService = this.retrofit.create(ApiService.class);
        loadingDialogManager = new LoadingDialogManager(context);
        networkChecker = NetworkChecker.getInstance(context);
        parser = new JSONParser();
    }

    /**
     * When the network check fails, the callback is skipped entirely: no dialog, no request and no
     * error event follow, so the caller gets no reply at all.
     */
    protected void loadApiData(OnLoadData onLoadData) {
        if(networkChecker.isNetworkAvailable())
            onLoadData.loadData();
    }

    /**
     * The 20-second limit applies separately to connecting and to each read wait, while the write
     * timeout keeps OkHttp's default.
     */
    private OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .build();
    }

    public interface OnLoadData{
        void loadData();
    }
}
