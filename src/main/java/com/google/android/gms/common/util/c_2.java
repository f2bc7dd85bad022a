/*
 * Reports whether an installed package is in the stopped state by reading its ApplicationInfo
 * flags through the package-manager wrapper and testing the FLAG_STOPPED bit.
 */
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.wrappers.Wrappers;

public final class c_2
{
    public static boolean isPackageStopped(Context context, String packageName)
    {
        boolean stopped = false;
        try
        {
            ApplicationInfo applicationinfo = Wrappers.packageManager(context).getApplicationInfo(packageName, 0);
            if ((applicationinfo.flags & ApplicationInfo.FLAG_STOPPED) != 0)
            {
                stopped = true;
            }
        }
        catch (PackageManager.NameNotFoundException namenotfoundexception) { }
        // An unknown package name ends here as false, the same answer a running package gives.
        return stopped;
    }
}
