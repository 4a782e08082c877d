package jp.elvevio.tofusushi;

import android.util.Log;

public class DEBUG {
    /**
     * Logs at debug level under the default tag.
     */
    public static void Log(String tag) {
        LOG.d(tag);
    }

    /**
     * Every method is a no-op unless Config.DEBUG is true. The one-argument forms use the tag
     * "tofusushi".
     */
    public static class LOG {
        private static final String TAG = "tofusushi";

        public static void i(String tag) {
            i(TAG, tag);
        }
        /**
         * The first argument is the log tag and the second is the message.
         */
        public static void i(String tag, String tag2) {
            if(!getIsDebug()){ return; }
            Log.i(tag, tag2);
        }

        public static void d(String tag) {
            d(TAG, tag);
        }

        public static void d(String tag, String tag2) {
            if(!getIsDebug()) { return; }
            Log.d(tag, tag2);
        }

        public static void w(String tag) {
            w(TAG, tag);
        }

        public static void w(String tag, String tag2){
            if(!getIsDebug()){ return; }
            Log.w(tag, tag2);
        }

        public static void e(String tag) {
            e(TAG, tag);
        }
        public static void e(String tag, String tag2) {
            if (!getIsDebug()) {
                return;
            }
            Log.e(tag, tag2);
        }

        private static boolean getIsDebug() {
            return Config.DEBUG;
        }

    }
}
