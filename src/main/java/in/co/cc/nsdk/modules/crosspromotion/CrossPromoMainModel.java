/*
 * Read-only campaign record: name, format, shuffle flag, and the lists of spots and images. Each
 * getter returns the held list itself, so a change made through it alters the model.
 */
package in.co.cc.nsdk.modules.crosspromotion;

import java.util.ArrayList;

/**
 * Gson model of one campaign in the cross-promotion list.
 */
public class CrossPromoMainModel {

    private String campaignName;
    private String campaignFormat;
    /**
     * The shuffle flag is a string, not a boolean, and either list is null when the JSON has no
     * key for it.
     */
    private String autoShuffle;
    private ArrayList<CrossPromoSpotModel> spotItems;
    private ArrayList<CrossPromoImagesModel> imagesItems;

    public String getCampaignName() {
        return campaignName;
    }

    public String getCampaignFormat() {
        return campaignFormat;
    }

    public String getAutoShuffle() {
        return autoShuffle;
    }

    public ArrayList<CrossPromoSpotModel> getSpotItems() {
        return spotItems;
    }

    public ArrayList<CrossPromoImagesModel> getImagesItems() {
        return imagesItems;
    }
}
