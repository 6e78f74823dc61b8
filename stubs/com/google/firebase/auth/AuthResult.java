// Stand-in for Firebase (not to be had here): the result of a sign-in.
package com.google.firebase.auth;

/**
 * Has no methods in this stub; Firebase's AuthResult gives getUser and more.
 */
public interface AuthResult {
}
