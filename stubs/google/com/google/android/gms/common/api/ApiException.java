/*
 * Stand-in for Google Play services' ApiException, written for this project: Google Sign-In is a
 * sign-in service that can't be had here.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        // The code survives only in the message; Play services' ApiException also has
        // getStatusCode().
        super("Google API status " + statusCode);
    }
}
