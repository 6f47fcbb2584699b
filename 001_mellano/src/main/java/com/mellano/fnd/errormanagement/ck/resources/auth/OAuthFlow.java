/*
 * Lists four OAuth flow kinds as plain constants with no attached behaviour.
 */
package com.mellano.fnd.errormanagement.ck.resources.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
