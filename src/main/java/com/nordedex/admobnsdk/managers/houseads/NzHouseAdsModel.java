/*
 * Plain data holder for one house ad. Setters fill all ten fields, but only the image URL, package
 * name and game name have getters, so those three are the only values that code reading a model
 * can get back.
 */
package com.nordedex.admobnsdk.managers.houseads;

/**
 * One house ad of the online list. Gson also stores and reads it back as part of the saved list.
 */
public class NzHouseAdsModel {

    /**
     * Gson takes its JSON keys from these field names, so renaming a field changes the key it
     * writes, and a list saved before the rename would read back with that field unset.
     */
    private int hashid;
    private int from_game_id;
    private int promo_game_id;
    private String gameVersion;
    private String imageUrl;
    private String clickUrl;
    private String status;
    private int priority;
    private String packageName;
    private String gameName;

    public void setHashid(int hashid) {
        this.hashid = hashid;
    }

    public void setFrom_game_id(int from_game_id) {
        this.from_game_id = from_game_id;
    }

    public void setPromo_game_id(int promo_game_id) {
        this.promo_game_id = promo_game_id;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }
}
