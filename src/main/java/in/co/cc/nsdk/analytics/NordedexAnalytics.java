/*
 * Lazily created singleton that forwards each event to FlurryAgent. After enableLog(true) it also
 * writes the event name and map to the error log; logging starts off.
 */
package in.co.cc.nsdk.analytics;

import com.flurry.android.FlurryAgent;

import in.co.cc.nsdk.utils.NLog;

import java.util.Map;

public class NordedexAnalytics {

    private static NordedexAnalytics sInstance;
    private boolean showLog = false;

    public static synchronized NordedexAnalytics getInstance() {
        if (sInstance == null) {
            sInstance = new NordedexAnalytics();
        }
        return sInstance;
    }

    public void enableLog(boolean enable) {
        showLog = enable;
    }

    public void logEvent(String eventName, Map<String, String> params) {
        FlurryAgent.logEvent(eventName, params);
        if (showLog) {
            NLog.e("logEvent " + eventName + " " + params);
        }
    }
}
