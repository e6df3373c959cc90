/*
 * Stand-in for Google Sign-In's client, written for this project: Google Sign-In is a sign-in
 * service that can't be had here. Only the members that MainActivity calls are present.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** The action of the sign-in intent; whoever plays Google answers it with the account's extras. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("request_email", options.requestEmail);
    }

    /**
     * Clears the account at once; in Play services the task completes later.
     */
    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return new Task<>(null, null);
    }
}
