/*
 * Stand-in for MSAL (com.microsoft.identity.client) for running without Entra ID:
 * the single-account app itself. signIn succeeds, with no sign-in page, for the login hint: the
 * account's username is the hint and the access token is "stub." + Base64 URL-safe, no padding, of
 * the hint's UTF-8 bytes, which the stand-in server's Graph /v1.0/me maps back to the account. With
 * no hint (nobody to pick on a sign-in page) it is cancelled. The account lives in memory only.
 * Callbacks come later on the main looper, as the real library answers asynchronously.
 */
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IAccount mCurrentAccount;

    private PublicClientApplication() {
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            final ISingleAccountApplicationCreatedListener listener) {
        final PublicClientApplication app = new PublicClientApplication();
        app.mMainHandler.post(() -> listener.onCreated(app));
    }

    @Override
    public void signIn(final SignInParameters signInParameters) {
        mMainHandler.post(() -> {
            final String strHint = signInParameters.mLoginHint;
            if (strHint == null || strHint.isEmpty()) {
                signInParameters.mCallback.onCancel();
                return;
            }
            final IAccount account = () -> strHint;
            final String strToken = "stub." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(strHint.getBytes(StandardCharsets.UTF_8));
            mCurrentAccount = account;
            signInParameters.mCallback.onSuccess(new IAuthenticationResult() {
                @Override
                public String getAccessToken() {
                    return strToken;
                }

                @Override
                public IAccount getAccount() {
                    return account;
                }
            });
        });
    }

    @Override
    public void signOut(final SignOutCallback callback) {
        mMainHandler.post(() -> {
            mCurrentAccount = null;
            callback.onSignOut();
        });
    }

    @Override
    public void getCurrentAccountAsync(final CurrentAccountCallback callback) {
        mMainHandler.post(() -> callback.onAccountLoaded(mCurrentAccount));
    }
}
