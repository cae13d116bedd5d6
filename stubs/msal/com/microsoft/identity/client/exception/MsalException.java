/*
 * Stand-in for MSAL (com.microsoft.identity.client) for running without Entra ID:
 * its error type (the stand-in raises none).
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
}
