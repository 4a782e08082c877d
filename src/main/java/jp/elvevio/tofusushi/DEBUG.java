/*
 * Wraps android.util.Log so messages are dropped unless Config.DEBUG is true. The one-argument
 * methods use a fixed tag, and each level checks the flag itself, so with the flag false every
 * call does nothing.
 */
package jp.elvevio.tofusushi;

import android.util.Log;

public class DEBUG {
    /**
     * Shorthand that logs at debug level with the default tag.
     */
    public static void Log(String message) {
        LOG.d(message);
    }

    public static class LOG {
        private static final String TAG = "tofusushi";

        public static void i(String message) {
            i(TAG, message);
        }
        public static void i(String tag, String message) {
            if(!getIsDebug()){ return; }
            Log.i(tag, message);
        }

        public static void d(String message) {
            d(TAG, message);
        }

        public static void d(String tag, String message) {
            if(!getIsDebug()) { return; }
            Log.d(tag, message);
        }

        public static void w(String message) {
            w(TAG, message);
        }

        public static void w(String tag, String message){
            if(!getIsDebug()){ return; }
            Log.w(tag, message);
        }

        public static void e(String message) {
            e(TAG, message);
        }
        public static void e(String tag, String message) {
            if (!getIsDebug()) {
                return;
            }
            Log.e(tag, message);
        }

        private static boolean getIsDebug() {
            return Config.DEBUG;
        }

    }
}
