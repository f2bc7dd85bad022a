// Stand-in for the Facebook SDK's ProfileTracker (a sign-in service): the app subclasses it and
// leaves its hook empty, so the stand-in only holds the hook.
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}
