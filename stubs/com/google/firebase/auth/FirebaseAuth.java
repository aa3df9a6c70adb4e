// Stand-in for Firebase Authentication. Sign-in is not rebuilt: there is no user until a test's or try's own
// call to signInForTest names one; signOut forgets it. Kept in memory for the process.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Test or try only: signs this user in (the app itself never calls it). */
    public FirebaseUser signInForTest(String uid, String displayName, String email) {
        currentUser = new FirebaseUser(uid, displayName, email);
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
