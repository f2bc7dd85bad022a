// Stand-in for the Play services package-manager wrapper (aib): it hands on to the PackageManager.
package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class aib {

    private final Context context;

    private aib(Context context) {
        this.context = context;
    }

    public static aib a(Context context) {
        return new aib(context);
    }

    /** getApplicationInfo */
    public ApplicationInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }
}
