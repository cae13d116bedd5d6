/*
 * Stand-in for MSAL (com.microsoft.identity.client) for running without Entra ID:
 * a successful signIn.
 */
package com.microsoft.identity.client;

public interface IAuthenticationResult {

    String getAccessToken();

    IAccount getAccount();
}
