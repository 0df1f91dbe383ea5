package in.co.cc.nsdk.modules.crosspromotion;

public class CrossPromoManager {

    private static CrossPromoManager sInstance;

    /**
     * The game id sent with every cross-promotion event.
     */
    public String key;
    /**
     * Seconds before the first auto scroll, and between scrolls. The period must stay positive.
     */
    public int auto_scroll_delay = 3;
    public int auto_scroll_period = 3;

    public static synchronized CrossPromoManager getInstance() {
        if (sInstance == null) {
            sInstance = new CrossPromoManager();
        }
        return sInstance;
    }
}
