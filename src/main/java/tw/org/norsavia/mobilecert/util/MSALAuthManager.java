/*
 * Wraps the MSAL single-account client app in one shared instance whose two fields, the app and
 * the cached account, are read and written by all of its callbacks. initialize creates the app
 * asynchronously from a raw config resource and then loads the current account. Until that
 * creation callback has run, the sign-in methods do nothing, so callers should check isInitialized
 * first. Sign-in always signs out first and then opens the interactive prompt. The access token
 * from that result feeds fetchEmpCode, which calls Graph /me and delivers the part before '@' on
 * the main thread. signOutAndClearWebData wipes WebView cookies and storage before signing out.
 */
package tw.org.norsavia.mobilecert.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SignInParameters;
import com.microsoft.identity.client.exception.MsalException;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tw.org.norsavia.mobilecert.R;

/**
 * MSALAuthManager
 * 封裝 MSAL SingleAccountPublicClientApplication 的所有操作
 *
 * Singleton 模式，單例使用
 */
public class MSALAuthManager {

    private static final String TAG = "MSALAuthManager";

    /** SSO 使用的 Microsoft Graph Scope */
    private static final String[] SCOPES = {"User.Read"};

    /** Microsoft Graph /me API */
    private static final String GRAPH_ME_URL = "https://graph.microsoft.com/v1.0/me";

    /** 登入時帶入的 loginHint 網域 */
    public static final String LOGIN_HINT_DOMAIN = "tool.hospital.example";

    /**
     * Created lazily by getInstance; because the app and account fields live on this single
     * object, every caller shares the same MSAL state.
     */
    private static MSALAuthManager instance;
    /** ISingleAccountPublicClientApplication 對應 'single' 帳號模式的 app */
    private ISingleAccountPublicClientApplication mSingleAccountApp;
    /** 當前登入的帳號資訊（接收 account changed callback 時更新） */
    private IAccount mAccount;

    private MSALAuthManager() {
    }

    /** 取得 MSALAuthManager 單例 */
    public static synchronized MSALAuthManager getInstance() {
        // The method is synchronized, so two threads making the first call at the same time cannot
        // create two instances.
        if (instance == null) {
            instance = new MSALAuthManager();
        }
        return instance;
    }

    /**
     * 初始化 MSAL SingleAccount App
     * 使用非同步回呼確保初始化完成後才執行登入作業
     *
     * @param context Application context（避免 Activity 洩漏）
     */
    public void initialize(Context context) {
        // Once the app exists, later calls are no-ops, so calling initialize from several entry
        // points is harmless.
        if (mSingleAccountApp != null) {
            return;
        }
        // Creation is asynchronous, so mSingleAccountApp stays null, and the public methods bail
        // out, until onCreated runs.
        PublicClientApplication.createSingleAccountPublicClientApplication(
                context.getApplicationContext(),
                R.raw.auth_config_single_account,
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    /** app created 後同時 preload 已登入的 account（若有） */
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication app) {
                        mSingleAccountApp = app;
                        // This must follow the assignment above, because loadAccount returns at
                        // once while mSingleAccountApp is still null.
                        loadAccount();
                    }
                    @Override
                    public void onError(MsalException exception) {
                        // On failure the app field stays null, so isInitialized keeps returning
                        // false and a later initialize call tries again.
                        Log.e(TAG, "Error creating MSAL application: " + exception.toString());
                    }
                });
    }

    /**
     * 預先載入當前登入帳號（若有）到 mAccount，
     * 同時註冊 account change callback 隨時追蹤帳號變更（含 signOut 後的清除）
     */
    private void loadAccount() {
        if (mSingleAccountApp == null) return;

        // Both callbacks below write mAccount, and they may run after this method has already
        // returned.
        mSingleAccountApp.getCurrentAccountAsync(
                new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
                    /** 帳號載入完成時快取 account 物件 */
                    @Override
                    public void onAccountLoaded(IAccount activeAccount) {
                        // activeAccount is null when no one is signed in, which simply clears the
                        // cache.
                        mAccount = activeAccount;
                    }
                    /** MSAL 內部 account 變更（登入/登出）時同步更新快取 */
                    @Override
                    public void onAccountChanged(IAccount priorAccount,
                                                 IAccount currentAccount) {
                        // Only a change to "no account" is mirrored here; a switch to another
                        // account leaves mAccount as it was until the sign-in success path
                        // overwrites it.
                        if (currentAccount == null) {
                            mAccount = null;
                        }
                    }
                    @Override
                    public void onError(MsalException exception) {
                        Log.e(TAG, "Error loading account: " + exception.toString());
                    }
                });
    }

    /**
     * 先 signOut 再彈出選擇帳號視面
     *
     * @param activity 觸發登入的 Activity（必須傳入以顯示瀏覽器視面）
     * @param email    指定帳號 email（為空時讓用戶選擇）
     * @param callback 登入結果回呼
     */
    public void signOutAndSignIn(final Activity activity, final String email,
                                  final AuthenticationCallback callback) {
        // Without an app this returns silently and the callback is never invoked, so the caller
        // gets no success, error or cancel.
        if (mSingleAccountApp == null) {
            return;
        }

        // 先執行 signOut 清除 MSAL 快取，再執行登入
        mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            /** signOut 成功後清除本地帳號快取並接著執行 signIn */
            @Override
            public void onSignOut() {
                mAccount = null;
                // Sign-in starts only after sign-out has finished, whichever way it ends, so the
                // new interactive session never overlaps the old account.
                executeSignIn(activity, email, callback);
            }
            /** 即使 signOut 失敗仍繼續嘗試登入（以避免阻塞用戶） */
            @Override
            public void onError(MsalException exception) {
                // signOut 失敗仍嘗試登入
                mAccount = null;
                executeSignIn(activity, email, callback);
            }
        });
    }

    /**
     * 實際執行 MSAL signIn（內部使用）
     * 根據 email 是否提供，自動帶入 loginHint 並切換 SELECT_ACCOUNT prompt
     */
    private void executeSignIn(final Activity activity, final String email,
                                final AuthenticationCallback callback) {
        // 包裝使用者 callback 以同步更新 mAccount
        AuthenticationCallback wrappedCallback = new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                // The account is cached before the caller's onSuccess runs, so the field already
                // holds the new account inside that callback.
                mAccount = authenticationResult.getAccount();
                callback.onSuccess(authenticationResult);
            }
            @Override
            public void onError(MsalException msalException) {
                callback.onError(msalException);
            }
            @Override
            public void onCancel() {
                callback.onCancel();
            }
        };

        // SCOPES asks for User.Read; the access token in the result is what fetchEmpCode sends to
        // /me.
        SignInParameters.SignInParametersBuilder builder = SignInParameters.builder()
                .withActivity(activity)
                .withScopes(Arrays.asList(SCOPES))
                .withCallback(wrappedCallback);

        // 帶入 loginHint 時加 SELECT_ACCOUNT 讓使用者確認
        if (email != null && !email.isEmpty()) {
            builder.withLoginHint(email)
                   .withPrompt(Prompt.SELECT_ACCOUNT);
        } else {
            // With no hint, Prompt.LOGIN asks for credentials even if a browser session already
            // exists.
            builder.withPrompt(Prompt.LOGIN);
        }

        // The outcome arrives through wrappedCallback, never as a return value.
        mSingleAccountApp.signIn(builder.build());
    }

    /**
     * 呼叫 Microsoft Graph /me API，解析回傳 JSON 取出員工代碼
     * 解析優先順序：userPrincipalName @ 左側 → mail @ 左側
     * 網路呼叫於背景，結果透過 Handler 切回 main thread 回呼
     *
     * @param accessToken MSAL 取得的 access token
     * @param callback    員工代碼取得結果回呼
     */
    public void fetchEmpCode(String accessToken, OnEmpCodeCallback callback) {
        // OkHttp runs its callbacks on worker threads, so this handler moves every result back to
        // the UI thread before callback.onResult.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // ──── 建立 OkHttp 請求 ────
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(GRAPH_ME_URL)
                .addHeader("Authorization", "Bearer " + accessToken)
                .get()
                .build();

        // ──── 非同步執行，回傳切回 main thread ────
        client.newCall(request).enqueue(new okhttp3.Callback() {
            /** HTTP 失敗（網路錯誤）→ post 一個 null 結果與錯誤訊息 */
            @Override
            public void onFailure(Call call, IOException e) {
                // e.getMessage() can be null, in which case the caller receives (null, null).
                mainHandler.post(() ->
                        callback.onResult(null, e.getMessage())
                );
            }

            /** HTTP回應：成功時解析 JSON 取出 email 前段；失敗時回傳錯誤狀態碼 */
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread; a missing body becomes "", which
                // parseEmpCode turns into null.
                String body = response.body() != null ? response.body().string() : "";

                if (response.isSuccessful()) {
                    // A 2xx response with no usable UPN or mail still posts (null, null), so
                    // callers must treat a null empCode as failure even when errorMessage is null.
                    String empCode = parseEmpCode(body);
                    mainHandler.post(() -> callback.onResult(empCode, null));
                } else {
                    // For example, an expired token answered with 401 yields "Graph API error:
                    // 401".
                    mainHandler.post(() ->
                            callback.onResult(null, "Graph API error: " + response.code())
                    );
                }
            }
        });
    }

    /**
     * 解析 Microsoft Graph /me 回傳的 JSON，取得員工代碼
     */
    private String parseEmpCode(String jsonString) {
        try {
            // An empty body or a non-object JSON value throws here and ends in the null return
            // below.
            JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();

            String upn = getJsonString(json, "userPrincipalName");
            String mail = getJsonString(json, "mail");

            // ──── 嘗試 userPrincipalName 取 @ 左側 ────
            if (upn != null && upn.contains("@")) {
                // "E12345@domain" splits into ["E12345", "domain"] and returns "E12345".
                return upn.split("@")[0];
            }

            // ──── 備用：使用 mail 取 @ 左側 ────
            if (mail != null && mail.contains("@")) {
                // Reached only when userPrincipalName is absent, null or has no '@'.
                return mail.split("@")[0];
            }

        } catch (Exception e) {
            Log.e(TAG, "parseEmpCode error: " + e.getMessage());
        }
        return null;
    }

    /**
     * 從 JsonObject 安全取字串值
     */
    private String getJsonString(JsonObject json, String key) {
        // getAsString throws for object or array values; parseEmpCode's catch turns that into
        // null.
        if (json.has(key) && !json.get(key).isJsonNull()) {
            return json.get(key).getAsString();
        }
        return null;
    }

    // ════════════════════════════════════════════════════════════
    //  登出（含網頁資料清除）
    // ════════════════════════════════════════════════════════════

    /**
     * 登出並清除所有網頁資料（WebView cache、Cookie）
     *
     * @param callback 登出完成後的回呼
     */
    public void signOutAndClearWebData(OnSignOutCallback callback) {
        // ──── 清除 WebView 快取與 Cookie ────
        clearWebData();

        // ──── 登出 MSAL ────
        if (mSingleAccountApp == null) {
            // Web data has already been cleared above, so even an uninitialized manager reports
            // completion exactly once.
            callback.onFinish();
            return;
        }

        mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            /** MSAL 登出成功 → 清除記憶體 account 快取後回呼 */
            @Override
            public void onSignOut() {
                // Each of the two MSAL outcomes clears the cached account and calls onFinish once,
                // so callers can navigate away in either case.
                mAccount = null;
                callback.onFinish();
            }
            /** MSAL 登出失敗仍然回呼完成（以清理記憶體狀態為主） */
            @Override
            public void onError(MsalException exception) {
                Log.e(TAG, "signOut error: " + exception.toString());
                mAccount = null;
                callback.onFinish();
            }
        });
    }

    /**
     * 清除 WebView 所有資料（Cookie、快取、Web Storage）
     */
    @SuppressWarnings("deprecation")
    private void clearWebData() {
        try {
            // ──── 清除 Cookie ────
            CookieManager cookieManager = CookieManager.getInstance();
            // A null callback means removal finishes asynchronously without notification; flush
            // then writes the cookie store to persistent storage.
            cookieManager.removeAllCookies(null);
            cookieManager.flush();

            // ──── 清除 Web Storage（LocalStorage / SessionStorage）──── //
            WebStorage.getInstance().deleteAllData();

        } catch (Exception e) {
            // Any exception is only logged, so signOutAndClearWebData still goes on to the MSAL
            // sign-out.
            Log.e(TAG, "clearWebData error: " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════
    //  工具方法
    // ════════════════════════════════════════════════════════════

    /**
     * 將帳號轉換為 6 碼格式
     * 例："A1234"  → "001234"（英文字母換成 0 後補零）
     *     "e12345" → "012345"（大寫後英文字母換成 0）
     *     "1234"   → "001234"（補零到 6 碼）
     */
    public static String convertAccountFormat(String account) {
        // Null becomes "", which the padding below turns into "000000".
        if (account == null) account = "";
        account = account.trim().toUpperCase();

        // 如果是 "1 英文 + 數字" 格式，英文字母換成 0
        if (account.matches("^[A-Z]\\d+$")) {
            // Only one leading letter followed by digits matches: "A1234" becomes "01234" and is
            // then padded to "001234", while "AB12" does not match and becomes "00AB12".
            account = "0" + account.substring(1);
        }

        // 前面補零到 6 碼
        StringBuilder sb = new StringBuilder(account);
        // Values already six characters or longer are returned unchanged, for example "1234567".
        while (sb.length() < 6) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    /**
     * 是否已初始化 MSAL App
     */
    public boolean isInitialized() {
        return mSingleAccountApp != null;
    }

    // ════════════════════════════════════════════════════════════
    //  Callback 介面定義
    // ════════════════════════════════════════════════════════════

    /** 員工代碼取得回呼（網路請求結果） */
    public interface OnEmpCodeCallback {
        /**
         * empCode is non-null only on success; errorMessage carries the HTTP status text or the
         * network error message, and both can be null when the body had no usable field.
         */
        void onResult(String empCode, String errorMessage);
    }

    /** 登出完成回呼（網頁資料清除後通知呼叫端） */
    public interface OnSignOutCallback {
        void onFinish();
    }
}
