package in.co.cc.nsdk;

import android.content.Context;

import in.co.cc.nsdk.managers.SPManager;

public class NAZARASDK {

    public static class AppConfig {
        public static boolean isShowLog(Context context) {
            return SPManager.getInstance(context).isShowLog();
        }
    }

    public static class HouseAdsOnlineModule {
        /**
         * The house-ads switch of the saved app config. False while no SPManager exists.
         */
        public static boolean isHouseAdsEnabled() {
            SPManager spManager = SPManager.getBlindInstance();
            return spManager != null && spManager.getAppConfig().isHouseAdsEnabled();
        }
    }
}
