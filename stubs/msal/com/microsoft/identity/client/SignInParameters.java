/*
 * Stand-in for MSAL (com.microsoft.identity.client) for running without Entra ID:
 * what signIn gets.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class SignInParameters {

    Activity mActivity;
    List<String> mScopes;
    AuthenticationCallback mCallback;
    String mLoginHint;
    Prompt mPrompt;

    public static SignInParametersBuilder builder() {
        return new SignInParametersBuilder();
    }

    public static class SignInParametersBuilder {

        private final SignInParameters mParameters = new SignInParameters();

        public SignInParametersBuilder withActivity(Activity activity) {
            mParameters.mActivity = activity;
            return this;
        }

        public SignInParametersBuilder withScopes(List<String> scopes) {
            mParameters.mScopes = scopes;
            return this;
        }

        public SignInParametersBuilder withCallback(AuthenticationCallback callback) {
            mParameters.mCallback = callback;
            return this;
        }

        public SignInParametersBuilder withLoginHint(String loginHint) {
            mParameters.mLoginHint = loginHint;
            return this;
        }

        public SignInParametersBuilder withPrompt(Prompt prompt) {
            mParameters.mPrompt = prompt;
            return this;
        }

        public SignInParameters build() {
            return mParameters;
        }
    }
}
