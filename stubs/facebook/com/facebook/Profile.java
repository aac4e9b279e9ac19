// Stand-in for Facebook's sign-in SDK (not available here): the profile of the signed-in user.
package com.facebook;

public final class Profile {
    static Profile current;

    public static Profile getCurrentProfile() {
        return current;
    }
}
