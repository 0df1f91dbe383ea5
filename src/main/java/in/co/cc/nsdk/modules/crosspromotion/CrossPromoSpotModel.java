package in.co.cc.nsdk.modules.crosspromotion;

/**
 * Gson model of an ad spot that a campaign runs in.
 */
public class CrossPromoSpotModel {

    private String gameSpotName;

    public String getGameSpotName() {
        return gameSpotName;
    }
}
