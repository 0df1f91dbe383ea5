/*
 * Shows a full-screen, auto-advancing carousel of cross-promotion images for one ad spot. onCreate
 * reads the spot id, format and notification icon URL from the launching intent, reports a visit
 * to the static observer set by init, then builds the page list from the campaign JSON stored in
 * default SharedPreferences. It keeps only active image ads for apps that are not yet installed.
 * The inner ViewPagerAdapter draws each entry with Glide and, on tap, reports a click and opens
 * the ad URL. A Timer advances pages while dot indicators and arrow buttons follow the selected
 * page, and onDestroy reports the close and stops the timer.
 */
package in.co.cc.nsdk.modules.crosspromotion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.cc.nsdk.ad.nordedex_adfunnel.AdsFunnel;
import in.co.cc.nsdk.utils.NLog;
import com.nordedex.admobnsdk.utils.NSDKGeneralUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Needs intent extras for format, spot id and icon URL. If filtering leaves no pages, or any setup
 * step throws, the activity finishes itself.
 */
public class CrossPromoViewPagerImageActivity extends Activity {

    private static final String TAG = "CPViewPagerImgActivity";

    /**
     * Self-reference so anonymous and inner classes can pass the activity as context to resource
     * lookups, Glide and startActivity.
     */
    CrossPromoViewPagerImageActivity mActivity;
    /**
     * Static, so the value set by init applies to every instance; it gates all NLog diagnostics in
     * this activity.
     */
    public static boolean toShowLog;

    /**
     * Receives only the visit event from onCreate, while clicks and closes go to AdsFunnel; until
     * init sets it, the visit event is skipped.
     */
    public static CrossPromotionEventsObserver eCrossPromoCallBack;

    /**
     * Filtered pages. The same list object is handed to the adapter, and the timer wraps the page
     * index by this list's size.
     */
    private ArrayList<CrossPromoImagesModel> imageDataList;

    private LinearLayout dotsLayout;
    private ViewPager crossPromoViewPager;
    private ImageView leftArrowImageView, rightArrowImageView;
    /**
     * One indicator per page; dotscount mirrors the adapter count and bounds every loop over this
     * array.
     */
    private ImageView[] dots;
    /**
     * Background timer that auto-advances pages; cancelled in onDestroy.
     */
    private Timer crossPromoTimer;
    private int dotscount;

    public interface CrossPromotionEventsObserver {

        void onListenEvents(String eventName, HashMap<String, String> data);
    }

    /**
     * Spot id from the intent; selects which campaigns apply and is tagged on every click and
     * close event.
     */
    private String adSpotId = null;


    /**
     * Writes static fields, so it must run before the activity is launched for the visit event and
     * logging to take effect.
     */
    public static void init(CrossPromotionEventsObserver eCrossPromoCallBacks, boolean toShowLogs) {

        eCrossPromoCallBack = eCrossPromoCallBacks;
        toShowLog = toShowLogs;
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getExtras() is used without a null check, so the activity must be started with extras.
        // Value picks the ad format, and only "Image" ever produces pages.
        String crossPromoTypeFormat = getIntent().getExtras().getString("Value");
        adSpotId = getIntent().getExtras().getString("AdSpotId");
        String notificationIconURL = getIntent().getExtras().getString("ImageIconUrl");

        HashMap<String, String> eventDataMap = new HashMap<>();
        eventDataMap.put("action", "visit");
        eventDataMap.put("spot_id_promotion", adSpotId);
        eventDataMap.put("image_icon_url", notificationIconURL);

        // Observer exceptions are caught so a failing listener cannot stop the screen from being
        // built.
        try {
            if (eCrossPromoCallBack != null) {
                eCrossPromoCallBack.onListenEvents("NSDK_Cross_Promotion", eventDataMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Layouts, ids and drawables are resolved by name at run time through
        // NSDKGeneralUtil.getResId.
        setContentView(NSDKGeneralUtil.getResId(mActivity, "cross_promo_view_pager_image_activity", "layout"));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();

        // If parsing yields null, the size() call in the filter loop throws and the outer catch
        // finishes the activity.
        ArrayList<CrossPromoMainModel> crossPromoDetailList = gson.fromJson(preferences.getString("CROSS_PROMO_MAIN_LIST", ""),
                new TypeToken<ArrayList<CrossPromoMainModel>>() {
                }.getType());

        if (toShowLog && crossPromoDetailList != null) {
            NLog.e(TAG + " :: Campaign List size :: " + crossPromoDetailList.size());
            for (int i = 0; i < crossPromoDetailList.size(); i++) {
                NLog.e(TAG + " :: Campaign Name :: " + crossPromoDetailList.get(i).getCampaignName());
                NLog.e(TAG + " :: Campaign Format :: " + crossPromoDetailList.get(i).getCampaignFormat());
            }
        }

        crossPromoViewPager = findViewById(NSDKGeneralUtil.getResId(mActivity, "cross_promo_viewPager", "id"));

        // Works alongside the dot listener added later and only toggles the arrows. Because it
        // fires only on page changes, the arrows start with whatever visibility the layout gives
        // them.
        crossPromoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                handleVisibility();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        dotsLayout = findViewById(NSDKGeneralUtil.getResId(mActivity, "cross_promo_sliderDots", "id"));
        leftArrowImageView = findViewById(NSDKGeneralUtil.getResId(mActivity, "cross_promo_left_nav", "id"));
        rightArrowImageView = findViewById(NSDKGeneralUtil.getResId(mActivity, "cross_promo_right_nav", "id"));

        // Walks campaigns, then their spot entries whose name equals adSpotId ignoring case, then
        // that campaign's images. A campaign with two matching spot entries contributes its images
        // twice.
        imageDataList = new ArrayList<>();
        try {
            for (int i = 0; i < crossPromoDetailList.size(); i++) {

                ArrayList<CrossPromoSpotModel> spotModelDetails = crossPromoDetailList.get(i).getSpotItems();

                for (int j = 0; j < spotModelDetails.size(); j++) {

                    if (spotModelDetails.get(j).getGameSpotName().equalsIgnoreCase(adSpotId)) {

                        ArrayList<CrossPromoImagesModel> imagesItems = crossPromoDetailList.get(i).getImagesItems();

                        String autoShuffleEnabledOrDisabled = crossPromoDetailList.get(i).getAutoShuffle();

                        for (int k = 0; k < imagesItems.size(); k++) {

                            // With auto shuffle set to "Yes", every image is considered in stored
                            // order. An item is kept only if its package is not installed, the
                            // format is Image and its status is Active.
                            if (autoShuffleEnabledOrDisabled.equalsIgnoreCase("Yes")) {

                                String gamePackageName = imagesItems.get(k).getPackageName();
                                if (!NSDKGeneralUtil.isAppInstalled(this, gamePackageName)) {

                                    // Any format other than Image only logs in this branch.
                                    if (crossPromoTypeFormat.equalsIgnoreCase("Image")) {

                                        String imageURL = imagesItems.get(k).getAdImagePath();
                                        if (imagesItems.get(k).getAdStatus().equalsIgnoreCase("Active")) {

                                            CrossPromoImagesModel imagesModel = new CrossPromoImagesModel();
                                            imagesModel.setAdImagePath(imageURL);
                                            imagesModel.setAdUrl(imagesItems.get(k).getAdUrl());
                                            imagesModel.setPackageName(gamePackageName);

                                            // The image whose icon was shown in the notification goes first
                                            if (notificationIconURL != null) {
                                                // The match ignores case. If several items match the
                                                // icon URL, the last one matched ends up at index 0.
                                                if (imagesItems.get(k).getAdIconPath().equalsIgnoreCase(notificationIconURL)) {
                                                    imageDataList.add(0, imagesModel);
                                                } else {
                                                    imageDataList.add(imagesModel);
                                                }
                                            } else {
                                                imageDataList.add(imagesModel);
                                            }
                                        }
                                    } else {

                                        if (toShowLog) {

                                            NLog.e(TAG + " :: crossPromoTypeFormat is Video 11");
                                        }
                                    }
                                } else {

                                    if (toShowLog) {

                                        NLog.e(TAG + " :: ********************* GAME ALREADY INSTALLED 1111 *****************************");
                                    }
                                }
                            } else {

                                // Without shuffling, only items whose priority matches their position are taken
                                if (imagesItems.get(k).getPriority().equalsIgnoreCase(String.valueOf(k + 1))) {

                                    // Reached only when the priority check passed. With priorities
                                    // "1", "3", "2", index 0 passes, but index 1 expects "2" and
                                    // index 2 expects "3", so only the first item continues.
                                    String gamePackageName = imagesItems.get(k).getPackageName();
                                    if (!NSDKGeneralUtil.isAppInstalled(this, gamePackageName)) {

                                        if (crossPromoTypeFormat.equalsIgnoreCase("Image")) {

                                            String imageURL = imagesItems.get(k).getAdImagePath();

                                            if (imagesItems.get(k).getAdStatus().equalsIgnoreCase("Active")) {

                                                CrossPromoImagesModel imagesModel = new CrossPromoImagesModel();
                                                imagesModel.setAdImagePath(imageURL);
                                                imagesModel.setAdUrl(imagesItems.get(k).getAdUrl());
                                                imagesModel.setPackageName(gamePackageName);

                                                if (notificationIconURL != null) {
                                                    if (imagesItems.get(k).getAdIconPath().equalsIgnoreCase(notificationIconURL)) {
                                                        imageDataList.add(0, imagesModel);
                                                    } else {
                                                        imageDataList.add(imagesModel);
                                                    }
                                                } else {
                                                    imageDataList.add(imagesModel);
                                                }
                                            }
                                        } else if (crossPromoTypeFormat.equalsIgnoreCase("Video")) {

                                            if (toShowLog) {

                                                NLog.e(TAG + " :: crossPromoTypeFormat is Video 22");
                                            }
                                        }
                                    } else {

                                        if (toShowLog) {

                                            NLog.e(TAG + " :: ********************* GAME ALREADY INSTALLED 222 *****************************");
                                        }
                                    }
                                }
                            }
                        }

                        if (toShowLog) {

                            NLog.e(TAG + " :: imageDataList.size() " + imageDataList.size());
                        }
                    }
                }
            }

            // The adapter holds a reference to imageDataList rather than a copy, so its count
            // equals the filtered size.
            final ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this, imageDataList);
            crossPromoViewPager.setAdapter(viewPagerAdapter);

            dotscount = viewPagerAdapter.getCount();
            dots = new ImageView[dotscount];

            // Timer callbacks run on a background thread, so the page change is posted to the
            // pager's UI thread. The modulo wraps past the end: with 3 pages the index goes 0, 1,
            // 2, 0.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    crossPromoViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            crossPromoViewPager.setCurrentItem((crossPromoViewPager.getCurrentItem() + 1) % imageDataList.size());
                        }
                    });
                }
            };

            crossPromoTimer = new Timer();

            if (toShowLog) {

                NLog.e(TAG + " :: Auto Scroll delay " + CrossPromoManager.getInstance().auto_scroll_delay +
                        " Auto Scroll Period " + CrossPromoManager.getInstance().auto_scroll_period);
            }
            // Delay and period are configured in seconds and converted to milliseconds here, so a
            // value of 3 gives 3000 ms. A period of 0 or less makes Timer.schedule throw
            // IllegalArgumentException, and the catch at the end of onCreate closes the screen.
            crossPromoTimer.schedule(timerTask, CrossPromoManager.getInstance().auto_scroll_delay * 1000,
                    CrossPromoManager.getInstance().auto_scroll_period * 1000);

            // dots is never null here, and a length of 0 means no page survived filtering, which
            // leads to finish(). The timer is already scheduled by then and is stopped in
            // onDestroy.
            if (dots != null && dots.length > 0) {
                for (int i = 0; i < dotscount; i++) {
                    dots[i] = new ImageView(this);
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), NSDKGeneralUtil.getResId(mActivity, "cross_promo_non_active_dot", "drawable")));

                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Margins are raw pixels: 8 on the left and right, none vertically.
                    params.setMargins(8, 0, 8, 0);

                    dotsLayout.addView(dots[i], params);
                }

                // The first dot is marked active because the pager opens on index 0.
                dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), NSDKGeneralUtil.getResId(mActivity, "cross_promo_active_dot", "drawable")));

                crossPromoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Every dot is reset before the selected one is highlighted, so exactly
                        // one is active. position stays in range because there is one dot per
                        // adapter page.
                        for (int i = 0; i < dotscount; i++) {
                            dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), NSDKGeneralUtil.getResId(mActivity, "cross_promo_non_active_dot", "drawable")));
                        }

                        dots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), NSDKGeneralUtil.getResId(mActivity, "cross_promo_active_dot", "drawable")));
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                leftArrowImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Asks the pager to move one page left through its arrow-key handling;
                        // handleVisibility hides this arrow on the first page.
                        crossPromoViewPager.arrowScroll(View.FOCUS_LEFT);
                    }
                });

                rightArrowImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        crossPromoViewPager.arrowScroll(View.FOCUS_RIGHT);
                    }
                });
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Pages are plain views: instantiateItem returns the inflated view itself, so isViewFromObject
     * can compare by identity and destroyItem can cast the key back to View.
     */
    class ViewPagerAdapter extends PagerAdapter {

        private Context context;
        ArrayList<CrossPromoImagesModel> crossPromoImageDataList;
        private LayoutInflater layoutInflater;

        ViewPagerAdapter(Context context, ArrayList<CrossPromoImagesModel> crossPromoImageDataList) {

            this.context = context;
            this.crossPromoImageDataList = crossPromoImageDataList;
        }

        @Override
        public int getCount() {

            // A null list counts as zero pages.
            if (crossPromoImageDataList != null) {
                return crossPromoImageDataList.size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @SuppressLint("LongLogTag")
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // Inflates a fresh page on each call; the pager calls this only for the pages it keeps
            // around the current one.
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(NSDKGeneralUtil.getResId(mActivity, "cross_promo_custom_image_layout", "layout"), container, false);
            ImageView crossPromoImageView = view.findViewById(NSDKGeneralUtil.getResId(mActivity, "cross_promo_custom_imageView", "id"));

            // The same placeholder drawable shows while the image loads and when the load fails.
            Glide.with(mActivity).load(crossPromoImageDataList.get(position).getAdImagePath())
                    .placeholder(NSDKGeneralUtil.getResId(mActivity, "cross_promo_img_placeholder", "drawable"))
                    .error(NSDKGeneralUtil.getResId(mActivity, "cross_promo_img_placeholder", "drawable"))
                    .into(crossPromoImageView);

            crossPromoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // position is captured as final, so each listener refers to the entry its page
                    // was built for.
                    String gameURL = crossPromoImageDataList.get(position).getAdUrl();

                    String gameID = CrossPromoManager.getInstance().key;
                    String gameClicked = crossPromoImageDataList.get(position).getPackageName();

                    HashMap<String, String> eventMap = new HashMap<>();
                    eventMap.put("Action", "Clicked");
                    eventMap.put("gameId", gameID);
                    eventMap.put("AdSpotId", adSpotId);
                    eventMap.put("Value", "Image");
                    eventMap.put("game_clicked", gameClicked);

                    // The click is reported before the URL check, so taps on entries with a null
                    // or empty URL are still counted.
                    AdsFunnel.getInstance().crossPromoEvent(eventMap);

                    if (toShowLog) {

                        NLog.e(TAG + " :: gameID " + gameID + " adspotId " + adSpotId + " gameClicked " + gameClicked);
                    }

                    // Opens the ad URL in any app that handles ACTION_VIEW. If no app can, the
                    // exception is printed and the carousel stays open.
                    try {

                        if (gameURL != null && gameURL.length() > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gameURL));
                            mActivity.startActivity(intent);
                        }
                    } catch (ActivityNotFoundException e) {

                        e.printStackTrace();
                    }

                    if (toShowLog) {

                        NLog.e(TAG + " :: image Clicked gameURL " + gameURL);
                    }
                }
            });

            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);
        }
    }

    /**
     * Hides the left arrow on the first page and the right arrow on the last; with a single page
     * both are hidden.
     */
    private void handleVisibility() {

        if (isFirstPage())
            leftArrowImageView.setVisibility(View.INVISIBLE);
        else
            leftArrowImageView.setVisibility(View.VISIBLE);

        if (isLastPage())
            rightArrowImageView.setVisibility(View.INVISIBLE);
        else
            rightArrowImageView.setVisibility(View.VISIBLE);
    }

    private boolean isLastPage() {

        // Reads the adapter count, so it follows the size of the filtered list.
        int totalCount = crossPromoViewPager.getAdapter().getCount();

        return (crossPromoViewPager.getCurrentItem() == totalCount - 1);
    }

    private boolean isFirstPage() {

        return (crossPromoViewPager.getCurrentItem() == 0);
    }

    @Override
    protected void onDestroy() {

        if (toShowLog) {

            NLog.e(TAG + " :: onDestroy");
        }

        // Sent on every destroy, even when onCreate finished early because nothing matched or
        // setup threw.
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("Action", "Closed");
        eventMap.put("gameId", CrossPromoManager.getInstance().key);
        eventMap.put("AdSpotId", adSpotId);
        eventMap.put("Value", "Image");

        AdsFunnel.getInstance().crossPromoEvent(eventMap);

        // Cancelling stops further posts to the destroyed pager. The timer is null only if
        // onCreate threw before creating it.
        if (crossPromoTimer != null) {

            crossPromoTimer.cancel();
        }

        super.onDestroy();
    }
}
