/*
 * Stand-in for MSAL (com.microsoft.identity.client) for running without Entra ID:
 * the sign-in prompt (no sign-in page here, so it changes nothing).
 */
package com.microsoft.identity.client;

public enum Prompt {
    SELECT_ACCOUNT,
    LOGIN
}
