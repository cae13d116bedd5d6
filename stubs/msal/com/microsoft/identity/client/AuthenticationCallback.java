/*
 * Stand-in for MSAL (com.microsoft.identity.client) for running without Entra ID:
 * the result of signIn.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {

    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
