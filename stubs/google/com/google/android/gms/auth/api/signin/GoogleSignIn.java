/*
 * Stand-in for Google Sign-In, written for this project: Google Sign-In is a sign-in service that
 * can't be had here. The sign-in intent is answered by whoever plays Google (a test or a run) with a
 * result intent whose extras "email", "name", "id" and, optionally, "photo_url" and
 * "server_auth_code" carry the account. Only the members that MainActivity calls are present.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** Status code of a sign-in that ended with no account. */
    public static final int SIGN_IN_FAILED = 12500;

    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() { }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Reads the account from the sign-in result and keeps it as the last signed-in account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null || data.getStringExtra("email") == null) {
            return new Task<>(null, new ApiException(SIGN_IN_FAILED));
        }
        String photo = data.getStringExtra("photo_url");
        lastAccount = new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("name"),
                data.getStringExtra("id"), photo == null ? null : Uri.parse(photo),
                data.getStringExtra("server_auth_code"));
        return new Task<>(lastAccount, null);
    }

    /**
     * Held only in a static field and lost with the process; Play services keeps it on the device.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }
}
