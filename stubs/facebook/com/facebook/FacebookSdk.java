// Stand-in for Facebook's sign-in SDK (not available here): initialising it does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
