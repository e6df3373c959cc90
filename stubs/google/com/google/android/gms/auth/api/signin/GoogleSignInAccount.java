/*
 * Stand-in for Google Sign-In's account, written for this project: Google Sign-In is a sign-in
 * service that can't be had here. Only the members that MainActivity calls are present.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String email, displayName, id, serverAuthCode;
    private final Uri photoUrl;

    GoogleSignInAccount(String email, String displayName, String id, Uri photoUrl, String serverAuthCode) {
        this.email = email;
        this.displayName = displayName;
        this.id = id;
        this.photoUrl = photoUrl;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public String getId() { return id; }

    public Uri getPhotoUrl() { return photoUrl; }

    /**
     * Returned whatever the options asked; Play services gives one only with
     * requestServerAuthCode.
     */
    public String getServerAuthCode() { return serverAuthCode; }
}
