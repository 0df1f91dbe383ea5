/*
 * Stores and reads the SDK's small persisted values in one private SharedPreferences file: push
 * registration id, app version, notification flags, rate-us choices, app config JSON, MCC/MNC,
 * notification icon map and user flags. getInstance builds a single instance from the first
 * Context passed in, and every caller then shares it. getBlindInstance only returns that instance
 * once getInstance has already run. Most accessors check the shared sp field first: when it is
 * null, setters do nothing and getters return their default. Object values such as the app config
 * and the icon map are kept as JSON strings through Gson.
 */
package in.co.cc.nsdk.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.cc.nsdk.model.appconfig.SDKAppConfig;
import in.co.cc.nsdk.model.notification.NotificationDecoration;
import in.co.cc.nsdk.utils.NLog;

import java.util.HashMap;

public class SPManager {

    /**
     * Every value in this class lives in the one file named here, so renaming it leaves data
     * already stored on devices behind.
     */
    private static final String SHARED_PREF_NAME = "nordedexSharedPrefs";
    /**
     * These key strings are part of the stored data, so changing any of them makes values saved
     * under the old spelling unreadable.
     */
    public static final String GCM_ID = "GCM_ID";
    public static final String APP_VERION = "APP_VERION";
    public static final String IS_NOTIFICATION_ENABLED = "IS_NOTIFICATION_ENABLED";
    public static final String FIREBASE_AUTH_ID = "FIREBASE_AUTH_ID";

    public static final String SDK_FIRST_LAUNCH = "SDK_FIRST_LAUNCH";

    public static final String API_CREATE_USER_CALLED = "API_CREATE_USER_CALLED";
    public static final String USER_EMAIL_ID = "USER_EMAIL_ID";
    public static final String USER_PROFILE_DETAILS = "USER_PROFILE_DETAILS";

    /**
     * Null only when the first getInstance call got a null Context; the instance is never rebuilt,
     * so from then on reads return their defaults and nothing is written.
     */
    private final SharedPreferences sp;

    private static SPManager sInstance;

    private SPManager(Context context) {
        if (context == null) {
            NLog.e("Unable to get SharedPref, context is null");
            sp = null;
        } else {
            // The file is looked up through the application context, so any Context from the same
            // app resolves to the same preferences.
            sp = context.getApplicationContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context matters only on
     * that first call and is ignored afterwards, so a later valid context cannot replace a store
     * that was never opened.
     */
    public synchronized static SPManager getInstance( Context context) {
        if (sInstance == null) {
            sInstance = new SPManager(context);
        }
        return sInstance;
    }

    /**
     * Neither synchronized nor creating anything: it returns null until getInstance has run once,
     * so callers without a Context must handle that.
     */
    public static SPManager getBlindInstance() {
        return sInstance;
    }

    public void deleteGCMId() {
        if (sp == null) return;
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // following getGCMId already sees the removal.
        sp.edit().remove(GCM_ID).apply();
    }

    public void setGCMId(String regId) {
        if (sp == null) return;
        sp.edit().putString(GCM_ID, regId).apply();
    }


    public String getGCMId() {
        if (sp == null) return null;
        return sp.getString(GCM_ID, null);
    }

    public void setAppVersion(int appVersion) {
        if (sp == null) return;
        sp.edit().putInt(APP_VERION, appVersion).apply();
    }

    public int getAppVersion() {
        // Integer.MIN_VALUE is the "not stored" sentinel, both for a missing store and for a
        // version never saved, so callers should compare against it rather than against zero.
        if (sp == null) return Integer.MIN_VALUE;
        return sp.getInt(APP_VERION, Integer.MIN_VALUE);
    }

    public void setEnabledNotification(boolean value) {
        if (sp == null) return;
        sp.edit().putBoolean(IS_NOTIFICATION_ENABLED, value).apply();
    }

    public boolean getEnabledNotification() {
        if (sp == null) return false;
        return sp.getBoolean(IS_NOTIFICATION_ENABLED, false);
    }

    public void setFirebaseAuthId(String firebase) {
        if (sp == null) return;
        sp.edit().putString(FIREBASE_AUTH_ID, firebase).apply();
    }

    public String getFirebaseAuthId() {
        if (sp == null) return null;
        return sp.getString(FIREBASE_AUTH_ID, null);
    }


    //region save Notification Decoration details

    /**
     * Save the Notification Decoration details
     * @param notificationDecoration object
     */
    public void saveNotificationDecoration(NotificationDecoration notificationDecoration) {
        if (sp == null || notificationDecoration == null) return;
        // All fields go into one editor so that a single apply commits them together.
        SharedPreferences.Editor editor = sp.edit();
        // An empty or null title is skipped rather than stored, so a previously saved title stays
        // in place; the text below follows the same rule.
        if (!TextUtils.isEmpty(notificationDecoration.getTitle())) {
            editor.putString(Notification.TITLE, notificationDecoration.getTitle());
        }
        if (!TextUtils.isEmpty(notificationDecoration.getText())) {
            editor.putString(Notification.CONTENT, notificationDecoration.getText());
        }
        // The icon resource is written every time, so whatever getIconRes returns replaces the
        // stored value.
        editor.putInt(Notification.RES, notificationDecoration.getIconRes());
        editor.apply();
    }
    //endregion

    //region rate us
    public static class RateUsSP {
        /**
         * Bare keys with no class prefix, unlike the AppConfig and Notification keys.
         */
        public static final String LATER = "later";
        public static final String NO_THANKS = "no_thanks";
    }

    public void setRateLater(String rateLater) {
        if (sp == null) return;
        sp.edit().putString(RateUsSP.LATER, rateLater).apply();
    }

    public String getRateLater() {
        if (sp == null) return null;
        return sp.getString(RateUsSP.LATER, null);
    }

    public void setRateNoThanks(String rateNoThanks) {
        if (sp == null) return;
        sp.edit().putString(RateUsSP.NO_THANKS, rateNoThanks).apply();
    }

    public String getRateNoThanks() {
        if (sp == null) return null;
        return sp.getString(RateUsSP.NO_THANKS, null);
    }
    //endregion

    //region Application config
    public static class AppConfig {
        /**
         * The config is kept under two keys: this one for updates, and DEFAUFLT joined to it,
         * giving "AppConfig_DEFAUFLTAppConfig_APP_CONFIG", for the default.
         */
        public static final String APP_CONFIG = "AppConfig_APP_CONFIG";
        public static final String DEFAUFLT = "AppConfig_DEFAUFLT";

        public static class Ad {
            public static final String BETWEEN_ID = "AppConfig_Ad_BETWEEN_ID";
            public static final String BETWEEN_PAR = "AppConfig_Ad_BETWEEN_PAR";
            public static final String BETWEEN_TYPE = "AppConfig_Ad_BETWEEN_TYPE";
            public static final String BETWEEN_SEC_DELAY = "AppConfig_Ad_BETWEEN_SEC_DELAY";
            public static final String BETWEEN_FAILED_CACHE = "AppConfig_Ad_BETWEEN_FAILED_CACHE";
            public static final String END_ID = "AppConfig_Ad_END_ID";
            public static final String END_PAR = "AppConfig_Ad_END_PAR";
            public static final String END_TYPE = "AppConfig_Ad_END_TYPE";
            public static final String END_SEC_DELAY = "AppConfig_Ad_END_SEC_DELAY";
            public static final String END_FAILED_CACHE = "AppConfig_Ad_END_FAILED_CACHE";
            public static final String START_ID = "AppConfig_Ad_START_ID";
            public static final String START_PAR = "AppConfig_Ad_START_PAR";
            public static final String START_TYPE = "AppConfig_Ad_START_TYPE";
            public static final String START_SEC_DELAY = "AppConfig_Ad_START_SEC_DELAY";
            public static final String START_FAILED_CACHE = "AppConfig_Ad_START_FAILED_CACHE";
            public static final String INCENT_VIDEO_ID = "AppConfig_Ad_INCENT_VIDEO_ID";
            public static final String INCENT_VIDEO_PAR = "AppConfig_Ad_INCENT_VIDEO_PAR";
            public static final String INCENT_VIDEO_TYPE = "AppConfig_Ad_INCENT_VIDEO_TYPE";
            public static final String INCENT_VIDEO_SEC_DELAY = "AppConfig_Ad_INCENT_VIDEO_SEC_DELAY";
            public static final String INCENT_VIDEO_FAILED_CACHE = "AppConfig_Ad_INCENT_VIDEO_FAILED_CACHE";
        }
    }

    /**
     * Save the default App Config, used when no updated config is stored.
     *
     * @param appConfig - App config JSON string
     */
    public void saveAppConfig(String appConfig) {
        // Null or empty JSON is ignored, so this method can never clear a stored default.
        if (sp == null || TextUtils.isEmpty(appConfig)) return;
        sp.edit().putString(AppConfig.DEFAUFLT + AppConfig.APP_CONFIG, appConfig).apply();
    }

    /**
     * Save App Config.
     *
     * @param appConfig - App config JSON string
     */
    public void updateAppConfig(String appConfig) {
        if (sp == null || TextUtils.isEmpty(appConfig)) return;
        // Writes the override key, which getAppConfigString prefers over the default.
        sp.edit().putString(AppConfig.APP_CONFIG, appConfig).apply();
    }


    public String getAppConfigString() {
        if (sp == null) return null;
        // The default is looked up first and passed in as the fallback. With only
        // saveAppConfig("{a}") called, the override key is absent and "{a}" comes back. After
        // updateAppConfig("{b}"), "{b}" comes back whatever the default holds.
        return sp.getString(AppConfig.APP_CONFIG, sp.getString(AppConfig.DEFAUFLT + AppConfig.APP_CONFIG, null));
    }

    /**
     * Get App Config.
     * return the app config object class
     */
    public SDKAppConfig getAppConfig() {
        // Starts from a fresh SDKAppConfig, so a missing store, an empty string or a failed parse
        // all yield a default object.
        SDKAppConfig sdkAppConfig = new SDKAppConfig();
        if (sp == null) {
            return sdkAppConfig;
        }
        String config = getAppConfigString();
        if (!TextUtils.isEmpty(config)) {
            try {
                System.out.println("getAppConfig response " + config);
                sdkAppConfig = new Gson().fromJson(config, SDKAppConfig.class);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return sdkAppConfig;
    }
    //endregion

    //region MCC/MNC
    public static class MccMnc {
        public static final String MCC_MNC = "MccMnc_MCC_MNC";
        public static final String DEFAULT = "MccMnc_DEFAULT";
    }

    /**
     * Same two-key scheme as the app config: this writes the fallback under
     * "MccMnc_DEFAULTMccMnc_MCC_MNC", and empty input is ignored.
     */
    public void initialSaveMCCMNC(String mccMnc) {
        if (sp == null || TextUtils.isEmpty(mccMnc)) return;
        sp.edit().putString(MccMnc.DEFAULT + MccMnc.MCC_MNC, mccMnc).apply();
    }

    public void updateMCCMNC(String mccMnc) {
        if (sp == null || TextUtils.isEmpty(mccMnc)) return;
        // Writes the override value, which getMCCMNC reads first.
        sp.edit().putString(MccMnc.MCC_MNC, mccMnc).apply();
    }


    public String getMCCMNC() {
        if (sp == null) return null;
        // Returns the updated value if one was stored, else the initial one, else null.
        return sp.getString(MccMnc.MCC_MNC, sp.getString(MccMnc.DEFAULT + MccMnc.MCC_MNC, null));
    }
    //endregion

    //region notification
    public static class Notification {
        public static final String TITLE = "Notification_TITLE";
        public static final String CONTENT = "Notification_CONTENT";
        public static final String RES = "Notification_RES";
        /**
         * Key of the JSON-encoded icon map; TITLE, CONTENT and RES are filled by
         * saveNotificationDecoration.
         */
        public static final String ICON_MAP = "Notification_ICON_MAP";
    }

    /**
     * Save iconMap for Notification Purpose
     *
     * @param iconMap map of Icon resource
     */
    public void saveIconMap(HashMap<Integer, Integer> iconMap) {
        // Null or empty maps are refused and logged, so a stored map cannot be cleared through
        // this method.
        if (iconMap == null || iconMap.size() < 1) {
            NLog.e("Invalid icon map");
            return;
        }
        // Any failure inside this block, whether from Gson or from the preferences, is logged and
        // swallowed, so the caller gets no signal that nothing was saved.
        try {
            // Gson writes Integer map keys as JSON object names, so a map {1=5} is stored as
            // {"1":5}.
            sp.edit().putString(Notification.ICON_MAP, new Gson().toJson(iconMap)).apply();
        } catch (Throwable throwable) {
            NLog.e("Unable to save iconMap");
            throwable.printStackTrace();
        }
    }

    /**
     * Get iconMap for Notification purpose
     *
     * @return iconMap HashMap
     */
    public HashMap<Integer, Integer> getIconMap() {
        if (sp == null) return new HashMap<>();
        try {
            String jsonString = sp.getString(Notification.ICON_MAP, "");
            // The TypeToken carries the generic HashMap<Integer, Integer> type, which a class
            // literal cannot, so the string names come back as Integer keys. When nothing was
            // stored, the "" default is parsed, and Gson returns null for empty input rather than
            // an empty map.
            return new Gson().fromJson(jsonString,
                    new TypeToken<HashMap<Integer, Integer>>() {
                    }.getType());
        } catch (Throwable throwable) {
            // Corrupt JSON yields an empty map instead of an exception.
            NLog.e("Unable to get iconMap");
            throwable.printStackTrace();
            return new HashMap<>();
        }
    }
    //endregion

    //region first launch call
    /**
     * Save True if SDK called for the first time
     *
     * @param isFirstLaunch true- first launch, false- not first launch
     */
    public void firstCallSDK(boolean isFirstLaunch) {
        if (sp == null)
            return;
        sp.edit().putBoolean(SDK_FIRST_LAUNCH, isFirstLaunch).apply();
    }
    /**
     * Get True if SDK called for the first time
     * @return true- first launch, false- not first launch
     */
    public boolean isFirstLaunchSDK() {
        // Reads false both when the flag is unset and when the store is missing, so a fresh
        // install reads as "not first launch" until firstCallSDK(true) has been stored.
        if (sp == null)
            return false;
        return sp.getBoolean(SDK_FIRST_LAUNCH, false);
    }

    //endregion

    //region Create User API Call status
    /**
     * Save Create User Api Call status
     * @param isApiCreateUserCall true- api called, false- api not called
     */
    public void setApiCreateUserCall(boolean isApiCreateUserCall) {
        if (sp == null)
            return;
        sp.edit().putBoolean(API_CREATE_USER_CALLED, isApiCreateUserCall).apply();
    }
    /**
     * Create User Api Call status
     * @return true- api called, false- api not called
     */
    public boolean isApiCreateUserCall() {
        if (sp == null)
            return false;
        // Reads false until setApiCreateUserCall(true) is stored; a missing store also reads
        // false, and callers cannot tell that apart from a real false.
        return sp.getBoolean(API_CREATE_USER_CALLED, false);
    }
    //endregion

    //region User Email ID
    /**
     * Save user email
     * @param email user email id
     */
    public void setUserEmailId(String email) {
        if (sp == null)
            return;
        // Under the SharedPreferences contract, putString with a null value removes the key, so
        // passing null makes getUserEmailId return null again.
        sp.edit().putString(USER_EMAIL_ID, email).apply();
    }

    /**
     * Get user email
     * @return user email id
     */
    public String getUserEmailId() {
        if (sp == null)
            return null;
        return sp.getString(USER_EMAIL_ID, null);
    }
    //endregion

    //region Show log toggle
    private static final String SHOW_LOG = "SHOW_LOG";
    /**
     * Save toggle for showing log for SDK
     * @param toggle true, for enable and false for disable log
     */
    public void setShowLog(boolean toggle) {
        if (sp == null)
            return;
        sp.edit().putBoolean(SHOW_LOG, toggle).apply();
    }

    /**
     * Get toggle status for showing log
     * @return return true if setting is true or else return false
     */
    public boolean isShowLog() {
        if (sp == null)
            return false;
        // Logging stays off unless setShowLog(true) was stored, and it also stays off when the
        // store is missing.
        return sp.getBoolean(SHOW_LOG, false);
    }
    //endregion

    //region In-app prefs
    public static class InAppPref {
        /**
         * Unprefixed keys in the same shared file, so they must stay distinct from RateUsSP's
         * "later" and "no_thanks" and from every other key here.
         */
        public static final String PREF_PAYLOAD_DATE = "payload_date";
        public static final String PREF_INAPP_ONCE_PER_DAY = "once_per_day";
    }
    //endregion
}
