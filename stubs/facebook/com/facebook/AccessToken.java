// Stand-in for Facebook's sign-in SDK (not available here): the session's access token.
// There is no session until a caller sets one.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    // a session brings the profile of its user
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        Profile.current = accessToken == null ? null : new Profile();
    }
}
