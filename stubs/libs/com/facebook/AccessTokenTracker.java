// Stand-in for the Facebook SDK's AccessTokenTracker (a sign-in service): the app subclasses it and
// leaves its hook empty, so the stand-in only holds the hook.
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
