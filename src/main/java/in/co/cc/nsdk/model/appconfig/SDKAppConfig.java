package in.co.cc.nsdk.model.appconfig;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the app-config JSON.
 */
public class SDKAppConfig {

    @SerializedName("house_ads_enabled")
    private boolean houseAdsEnabled;

    public boolean isHouseAdsEnabled() {
        return houseAdsEnabled;
    }
}
