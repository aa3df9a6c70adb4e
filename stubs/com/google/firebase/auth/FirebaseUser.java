// Stand-in for Firebase Authentication's user: uid, display name and email.
package com.google.firebase.auth;

/**
 * A plain holder of three fixed values, unlike the real abstract user class.
 */
public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
