// Stand-in for the Facebook SDK's SessionState (sign-in service, not to be had here): the states the app names.
package com.facebook;

/**
 * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED states.
 */
public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
