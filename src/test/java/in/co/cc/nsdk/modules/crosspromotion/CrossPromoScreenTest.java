/*
 * Runs the cross-promotion image screen end to end under Robolectric. Campaign lists written as
 * JSON are put into default SharedPreferences, and the activity is launched with an intent naming
 * the format, ad spot and notified icon. The tests then inspect the pager adapter's list, the
 * slider dots, started activities and the tagged log. setUp resets the preference singleton,
 * enables logging at level 0 so funnel lines reach ShadowLog, and records every reported event
 * map. It also installs a package so that filtering of installed games can be checked. Tests that
 * change fields of the shared CrossPromoManager singleton restore them in finally blocks.
 */
package in.co.cc.nsdk.modules.crosspromotion;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import in.co.cc.nsdk.SPManagerTest;
import in.co.cc.nsdk.fcm.payload.AppConstants;
import in.co.cc.nsdk.managers.SPManager;
import in.co.cc.nsdk.utils.NLog;

import com.nordedex.admobnsdk.utils.NSDKGeneralUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoScreenTest {

    /**
     * Event maps handed to the listener, in the order reported.
     */
    private final List<HashMap<String, String>> observed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SPManagerTest.resetSPManager();
        // Logging must be on at level 0 for the Action= lines that funnelLog searches to be
        // written.
        SPManager.getInstance(RuntimeEnvironment.getApplication()).setShowLog(true);
        NLog.setLogLevel(RuntimeEnvironment.getApplication(), 0);
        ShadowLog.clear();
        // Every reported event must carry this name; any other name fails the test from inside the
        // callback.
        CrossPromoViewPagerImageActivity.init((name, data) -> {
            assertEquals("NSDK_Cross_Promotion", name);
            observed.add(data);
        }, true);
        // Images whose packageName is this installed package are expected to be left out of the
        // pager.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
    }

    /**
     * Each image gets package com.example.<name> and icon path icon_<name>; the intent's
     * ImageIconUrl "icon_third" therefore matches the image named third. Status and priority are
     * passed as strings.
     */
    private static String image(String name, String status, String priority) {
        return "{\"adImagePath\":\"http://127.0.0.1:9/" + name + ".png\",\"adIconPath\":\"icon_" + name
                + "\",\"adUrl\":\"https://games.example/" + name + "\",\"adStatus\":\"" + status
                + "\",\"packageName\":\"com.example." + name + "\",\"priority\":\"" + priority + "\"}";
    }

    /**
     * A campaign binds its images to one gameSpotName; autoShuffle "Yes" or "No" selects how
     * images are filtered and ordered.
     */
    private static String campaign(String spot, String autoShuffle, String... images) {
        return "{\"campaignName\":\"c_" + spot + "\",\"campaignFormat\":\"Image\",\"autoShuffle\":\"" + autoShuffle
                + "\",\"spotItems\":[{\"gameSpotName\":\"" + spot + "\"}],\"imagesItems\":["
                + String.join(",", images) + "]}";
    }

    private static ActivityController<CrossPromoViewPagerImageActivity> open(String spot, String... campaigns) {
        // apply() updates the in-memory preferences at once, so the activity started right after
        // sees the list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CROSS_PROMO_MAIN_LIST", "[" + String.join(",", campaigns) + "]").apply();
        return start(spot);
    }

    private static ActivityController<CrossPromoViewPagerImageActivity> start(String spot) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrossPromoViewPagerImageActivity.class)
                .putExtra("Value", "Image").putExtra("AdSpotId", spot).putExtra("ImageIconUrl", "icon_third");
        // setup() runs create, start, resume and visible, so the views are laid out before the
        // assertions.
        return Robolectric.buildActivity(CrossPromoViewPagerImageActivity.class, intent).setup();
    }

    private static ViewPager pager(CrossPromoViewPagerImageActivity activity) {
        return activity.findViewById(NSDKGeneralUtil.getResId(activity, "cross_promo_viewPager", "id"));
    }

    private static List<String> shownPackages(CrossPromoViewPagerImageActivity activity) {
        List<String> packages = new ArrayList<>();
        // Reads the adapter's list field directly, tying the test to the nested ViewPagerAdapter
        // class.
        for (CrossPromoImagesModel model : ((CrossPromoViewPagerImageActivity.ViewPagerAdapter) pager(activity).getAdapter()).crossPromoImageDataList) {
            packages.add(model.getPackageName());
        }
        return packages;
    }

    private static String funnelLog() {
        StringBuilder text = new StringBuilder();
        // Joins every message under the app tag with newlines so contains() checks match any
        // single entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppConstants.APPTAG)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void showsTheActiveNotInstalledImagesOfTheSpotWithTheNotifiedIconFirst() {
        // Trace for spot menu: installed is dropped as installed and paused as Inactive. Third
        // matches the notified icon and moves to the front, giving [third, first]. The level_end
        // campaign is ignored.
        ActivityController<CrossPromoViewPagerImageActivity> controller = open("menu",
                campaign("level_end", "Yes", image("other", "Active", "1")),
                campaign("menu", "Yes", image("first", "Active", "1"), image("installed", "Active", "2"),
                        image("paused", "Inactive", "3"), image("third", "Active", "4")));
        CrossPromoViewPagerImageActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("com.example.third", "com.example.first"), shownPackages(activity));
        LinearLayout dots = activity.findViewById(NSDKGeneralUtil.getResId(activity, "cross_promo_sliderDots", "id"));
        assertEquals(2, dots.getChildCount());
        assertEquals(1, observed.size());
        assertEquals("visit", observed.get(0).get("action"));
        assertEquals("menu", observed.get(0).get("spot_id_promotion"));

        // The right arrow moves the pager from page 0 to page 1.
        activity.findViewById(NSDKGeneralUtil.getResId(activity, "cross_promo_right_nav", "id")).performClick();
        assertEquals(1, pager(activity).getCurrentItem());
        controller.destroy();
    }

    @Test
    public void withoutAutoShuffleOnlyImagesWhosePriorityIsTheirPlaceAreShownAndTheTimerTurnsPages() throws Exception {
        // A zero delay lets the timer turn the page at once. The loop idles the main looper every
        // 20 ms, up to 250 times, until the page changes.
        CrossPromoManager.getInstance().auto_scroll_delay = 0;
        try {
            // Trace without shuffle, per the test name: first has priority 1 at place 1 and is
            // kept, and second has priority 3 at place 2 and is dropped. Third has priority 3 at
            // place 3 and is kept, then moved first as the notified icon.
            ActivityController<CrossPromoViewPagerImageActivity> controller = open("menu",
                    campaign("menu", "No", image("first", "Active", "1"), image("second", "Active", "3"),
                            image("third", "Active", "3")));
            assertEquals(Arrays.asList("com.example.third", "com.example.first"), shownPackages(controller.get()));
            for (int i = 0; i < 250 && pager(controller.get()).getCurrentItem() == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, pager(controller.get()).getCurrentItem());
            controller.destroy();
        } finally {
            // Restores the value the other tests run with, since the singleton outlives this test.
            CrossPromoManager.getInstance().auto_scroll_delay = 3;
        }
    }

    @Test
    public void tappingAPageSendsClickedAndOpensItsUrlAndLeavingSendsClosed() {
        // The key set here appears as gameId in the Closed funnel line checked at the end.
        CrossPromoManager.getInstance().key = "game42";
        ActivityController<CrossPromoViewPagerImageActivity> controller = open("menu",
                campaign("menu", "Yes", image("first", "Active", "1")));
        CrossPromoViewPagerImageActivity activity = controller.get();
        // The first page's first child is the ImageView that handles the tap.
        ImageView image = (ImageView) ((ViewGroup) pager(activity).getChildAt(0)).getChildAt(0);
        assertNotNull(image.getDrawable());
        image.performClick();
        assertTrue(funnelLog().contains("Action=Clicked"));
        assertTrue(funnelLog().contains("game_clicked=com.example.first"));
        // The tap starts an ACTION_VIEW intent carrying the image's adUrl.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://games.example/first", opened.getDataString());

        // Closed is not logged on the tap; it appears only once the activity is paused, stopped
        // and destroyed.
        assertFalse(funnelLog().contains("Action=Closed"));
        controller.pause().stop().destroy();
        assertTrue(funnelLog().contains("Action=Closed"));
        assertTrue(funnelLog().contains("gameId=game42"));
    }

    @Test
    public void aSpotWithNothingToShowClosesTheScreen() {
        // Every menu image is filtered out, and the level_end image does not count for menu, so
        // the activity finishes during setup.
        ActivityController<CrossPromoViewPagerImageActivity> controller = open("menu",
                campaign("menu", "Yes", image("installed", "Active", "1"), image("paused", "Inactive", "2")),
                campaign("level_end", "Yes", image("other", "Active", "1")));
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void withNoStoredListOrANonPositiveScrollPeriodTheScreenCloses() {
        // With no stored list the activity finishes at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("CROSS_PROMO_MAIN_LIST").apply();
        ActivityController<CrossPromoViewPagerImageActivity> controller = start("menu");
        assertTrue(controller.get().isFinishing());
        controller.destroy();

        // A scroll period of 0 also finishes the activity, even with a valid campaign for the
        // spot; the finally block restores 3.
        CrossPromoManager.getInstance().auto_scroll_period = 0;
        try {
            controller = open("menu", campaign("menu", "Yes", image("first", "Active", "1")));
            assertTrue(controller.get().isFinishing());
            controller.destroy();
        } finally {
            CrossPromoManager.getInstance().auto_scroll_period = 3;
        }
    }
}
