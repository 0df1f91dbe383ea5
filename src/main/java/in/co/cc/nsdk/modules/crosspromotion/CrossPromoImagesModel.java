/*
 * Holds the image and icon paths, link, status, package and priority of one promoted image. The
 * image path, link and package can be changed after reading; the icon path, status and priority
 * are read-only.
 */
package in.co.cc.nsdk.modules.crosspromotion;

/**
 * Gson model of one promoted image of a campaign.
 */
public class CrossPromoImagesModel {

    private String adImagePath;
    private String adIconPath;
    private String adUrl;
    private String adStatus;
    private String packageName;
    /**
     * Priority is kept as text, so any numeric ordering has to parse it first.
     */
    private String priority;

    public String getAdImagePath() {
        return adImagePath;
    }

    public void setAdImagePath(String adImagePath) {
        this.adImagePath = adImagePath;
    }

    public String getAdIconPath() {
        return adIconPath;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getAdStatus() {
        return adStatus;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPriority() {
        return priority;
    }
}
