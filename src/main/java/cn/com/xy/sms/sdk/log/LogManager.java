/*
 * Wraps android.util.Log: debug and info lines go out only while the static debug flag is true,
 * and errors always go out.
 */
package cn.com.xy.sms.sdk.log;

import android.util.Log;

public class LogManager {
    public static boolean debug = false;

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
