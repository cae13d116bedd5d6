/*
 * Stand-in for MSAL (com.microsoft.identity.client) for running without Entra ID:
 * the signed-in account.
 */
package com.microsoft.identity.client;

public interface IAccount {

    String getUsername();
}
