/*
 * Holds app-wide settings: the debug switch read by DEBUG.LOG, a push sender id, a token URL
 * format taking a string and an integer, and a subscription id prefix.
 */
package jp.elvevio.tofusushi;

public class Config
{
    public static final boolean DEBUG                           = false;
    public static final String  GCM_SENDER_ID                   = "YOUR_GCM_SENDER_ID";
    public static       String  API_TOKEN                       = "http://api.example/users/token?platform=%s&application=%d";

    public static boolean       activateTenjin;

    public static final   int   APPLICATION_NO = 138;
    public static final String  IAP_SUBSCRIPTION_ID_PREFIX      = "manabipack2_subscription_";

    public static void init() {
    }
}
