/*
 * Lazily created singleton that sends a cross-promotion event map to the analytics singleton under
 * one fixed event name; getInstance is synchronized, so concurrent first calls still create just
 * one instance.
 */
package in.co.cc.nsdk.ad.nordedex_adfunnel;

import in.co.cc.nsdk.analytics.NordedexAnalytics;

import java.util.HashMap;

public class AdsFunnel {

    public static final String CROSS_PROMO_EVENT = "NSDK_Cross_Promotion";
    private static AdsFunnel sInstance;

    public static synchronized AdsFunnel getInstance() {
        if (sInstance == null) {
            sInstance = new AdsFunnel();
        }
        return sInstance;
    }

    public void crossPromoEvent(HashMap<String, String> eventMap) {
        NordedexAnalytics.getInstance().logEvent(CROSS_PROMO_EVENT, eventMap);
    }
}
