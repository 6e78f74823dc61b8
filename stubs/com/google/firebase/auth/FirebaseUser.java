// Stand-in for Firebase (not to be had here): a signed-in user.
package com.google.firebase.auth;

/**
 * Only isAnonymous is offered in this stub; Firebase's user also gives getUid and more.
 */
public class FirebaseUser {

    private final boolean anonymous;

    FirebaseUser(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}
