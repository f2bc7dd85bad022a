package com.pelvevik.trivia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.GameServer;

/** Test helper: the stand-in game server, a signed-in user, and waiting while the host runs. */
final class Host {

    /** Starts the stand-in game server and points the app's socket.io address at it. */
    static GameServer startServer() throws Exception {
        GameServer server = GameServer.start();
        Constants.serverUrl = server.socketUrl();
        return server;
    }

    /** Saves what a confirmed sign-in leaves behind, for the account countryCode + phone. */
    static void signIn(Context context, GameServer server, String countryCode, String phone) {
        context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).edit()
                .putString("countrycode", countryCode)
                .putString("phonenumber", phone)
                .putString("jwt", server.jwtFor(countryCode + phone))
                .putString("loggedin", "1")
                .commit();
    }

    static String pref(Context context, String name) {
        return context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).getString(name, "");
    }

    /** Runs the main looper (and lets background work go on) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
