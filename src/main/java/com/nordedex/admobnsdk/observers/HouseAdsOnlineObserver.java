/*
 * Receives the online house-ads answer: whether ads are available, whether the game key changed,
 * and the ad models.
 */
package com.nordedex.admobnsdk.observers;

import com.nordedex.admobnsdk.managers.houseads.NzHouseAdsModel;

import java.util.ArrayList;

public interface HouseAdsOnlineObserver {
    void onResponse(boolean isAvailable, boolean isGameKeyChanged, ArrayList<NzHouseAdsModel> models);
}
