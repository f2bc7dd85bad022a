package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.internal.aib;

public final class c_2
{
    /**
     * Returns true only when the package is installed and its stopped flag is set; an unknown
     * package gives false.
     */
    public static boolean a(Context context, String s)
    {
        boolean flag = false;
        "com.google.android.gms".equals(s);
        try
        {
            android.content.pm.ApplicationInfo applicationinfo = aib.a(context).a(s, 0);
            // 0x200000 is ApplicationInfo.FLAG_STOPPED
            if ((applicationinfo.flags & 0x200000) != 0)
            {
                flag = true;
            }
        }
        catch (PackageManager.NameNotFoundException namenotfoundexception) { }
        return flag;
    }
}
