// Stand-in for an outside call whose library is unknown; its callers discard the result, so it does nothing.
package com.c.a.a;

public final class a_2 {

    private a_2() {
    }

    public static void a() {
    }
}
