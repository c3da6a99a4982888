/*
 * Nulls Parse's static eventuallyQueue field and then calls Parse.destroy.
 */
package com.parse;

/**
 * Robolectric keeps static fields across tests: Parse's own reset lets the next Application initialise it again.
 */
public class ParseReset {
    public static void reset() {
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
