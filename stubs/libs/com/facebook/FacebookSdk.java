// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service): the stand-in needs no set-up,
// so initialising only accepts the call.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
