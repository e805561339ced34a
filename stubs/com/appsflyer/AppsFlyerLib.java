// Stand-in for AppsFlyer's static com.appsflyer.AppsFlyerLib API (the served 4.8.13+ is an
// instance API): it only keeps what it is given and sends nothing anywhere.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static String sAppUserId;
    private static String sAppsFlyerKey;
    private static boolean sUseHttpFallback;
    private static Context sContext;

    public static void setAppUserId(String id) {
        sAppUserId = id;
    }

    public static void setAppsFlyerKey(String key) {
        sAppsFlyerKey = key;
    }

    public static void setUseHTTPFalback(boolean useHttpFallback) {
        sUseHttpFallback = useHttpFallback;
    }

    public static void sendTracking(Context context) {
        sContext = context;
    }
}
