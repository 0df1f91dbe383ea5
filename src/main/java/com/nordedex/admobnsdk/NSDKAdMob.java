/*
 * Holds the name of the ad funnel event and a few static mediation values that callers share.
 * logFunnelEvent sends a parameter map to the analytics singleton under that event name.
 */
package com.nordedex.admobnsdk;

import in.co.cc.nsdk.analytics.NordedexAnalytics;

import java.util.HashMap;

public class NSDKAdMob {

    public static final String AD_FUNNEL_EVENT = "NSDK_Ad_Funnel";

    public static class AdMobMediation {
        /**
         * When the ad part of the SDK started, in milliseconds.
         */
        public static long admob_init_time = System.currentTimeMillis();
        public static int admob_calling_priority_interstitial = 0;
        public static int spot_index_interstitial = 0;
        public static String SPOT_NAME = "";
    }

    public static void logFunnelEvent(HashMap<String, String> eventParams) {
        NordedexAnalytics.getInstance().logEvent(AD_FUNNEL_EVENT, eventParams);
    }
}
