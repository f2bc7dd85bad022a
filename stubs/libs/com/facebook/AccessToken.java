// Stand-in for the Facebook SDK's AccessToken (a sign-in service): the token of the account that
// the stand-in LoginManager signed in, and the current token of this process.
package com.facebook;

import java.util.UUID;

public class AccessToken {

    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final long expires;
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.token = UUID.randomUUID().toString();
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.expires = System.currentTimeMillis() + LIFETIME_MS;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + " userId:" + userId + "}";
    }
}
