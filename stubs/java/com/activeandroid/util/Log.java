// Stand-in for the ActiveAndroid ORM library (not served by any registry): its logger.
package com.activeandroid.util;

public final class Log {
    public static int e(String msg, Throwable tr) {
        return android.util.Log.e("ActiveAndroid", msg, tr);
    }
}
