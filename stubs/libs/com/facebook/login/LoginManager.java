// Stand-in for the Facebook SDK's LoginManager (a sign-in service), without network. No account is
// signed in until setAccount names one; a sign-in then makes that account's token current and
// reports success to the registered callback, else it reports a cancel.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();
    private static String accountName;
    private static String accountEmail;

    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The account that the sign-in gives (a test's or a try's own call); a null name for none. */
    public static void setAccount(String name, String email) {
        accountName = name;
        accountEmail = email;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
        this.callbackManager = callbackManager;
    }

    /** The result comes to the callback manager as an activity result would. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final boolean signedIn = accountName != null;
        if (signedIn) {
            String userId = Integer.toString((accountName + accountEmail).hashCode() & 0x7fffffff);
            AccessToken.setCurrentAccessToken(new AccessToken(userId, accountName, accountEmail));
            Profile.setCurrentProfile(new Profile(userId, accountName));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callbackManager != null) {
                    callbackManager.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE,
                            signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
