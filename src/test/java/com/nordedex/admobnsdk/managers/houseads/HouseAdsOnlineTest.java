/*
 * Robolectric tests of NzHouseAdsOnlineManager against a local HTTP server on 127.0.0.1. The
 * server answers the list path with listJson and any other path with a generated PNG, and it
 * counts both kinds of request. setUp clears the manager singleton and SPManager, starts the
 * server, points the manager's static base URL at it and saves a config with house ads on;
 * tearDown stops the server and restores the URL. Each test builds a list with serve, runs
 * initAndWait, then shows ads and checks the dialog, the callbacks, the started intents and the
 * funnel log lines. The test class is itself the InterstitialCallback and records each call in
 * callbacks.
 */
package com.nordedex.admobnsdk.managers.houseads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.nordedex.admobnsdk.mediation.InterstitialCallback;
import com.nordedex.admobnsdk.utils.NSDKGeneralUtil;
import com.nordedex.admobnsdk.utils.NSDKUtils;
import com.sun.net.httpserver.HttpServer;

import in.co.cc.nsdk.SPManagerTest;
import in.co.cc.nsdk.fcm.payload.AppConstants;
import in.co.cc.nsdk.managers.SPManager;
import in.co.cc.nsdk.utils.NLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The house-ads server is an ad service: a local HTTP server on 127.0.0.1 stands in for it,
 * serving the list JSON and a PNG for each image_url.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseAdsOnlineTest implements InterstitialCallback {

    /**
     * Read at class initialization, before any setUp rewrites the static URL, so tearDown can put
     * back the value later tests expect.
     */
    private static final String DEFAULT_BASE_URL = NzHouseAdsOnlineManager.houseAdsBaseUrl;
    private HttpServer server;
    /**
     * Volatile because the server thread reads it while the test thread replaces it in serve.
     */
    private volatile String listJson;
    /**
     * Atomic because the server thread increments both counters while the test thread polls them
     * in waitFor.
     */
    private final AtomicInteger listRequests = new AtomicInteger();
    private final AtomicInteger imageRequests = new AtomicInteger();
    private Activity activity;
    /**
     * Callback names in call order; assertions compare the whole list, so both order and count
     * matter.
     */
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so that no manager, and none of its loaded state, carries over from
        // an earlier test.
        Field field = NzHouseAdsOnlineManager.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
        SPManagerTest.resetSPManager();
        // Port 0 lets the system pick a free port, which is read back for the base URL and the
        // image URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            // Only this exact path counts as a list request; every other path is an image request.
            if (path.equals("/gethouseads/nsdk_game")) {
                listRequests.incrementAndGet();
                body = listJson.getBytes("UTF-8");
            } else {
                imageRequests.incrementAndGet();
                // The name is the last path segment minus its 4-character extension:
                // /img/runner.png gives runner, served as a PNG 6 pixels wide.
                body = png(path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            }
            // The body length is announced up front, so the whole body has to be written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URL is static and outlives the test, which is why tearDown restores it.
        NzHouseAdsOnlineManager.houseAdsBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/gethouseads/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // House ads are switched on in the saved config, which the readiness check reads; the last
        // test turns the switch off again.
        SPManager.getInstance(activity).saveAppConfig("{\"house_ads_enabled\":true}");
    }

    @After
    public void tearDown() {
        server.stop(0);
        NzHouseAdsOnlineManager.houseAdsBaseUrl = DEFAULT_BASE_URL;
    }

    @Override
    public void onAdShown() {
        callbacks.add("shown");
    }

    @Override
    public void onAdClicked() {
        callbacks.add("clicked");
    }

    @Override
    public void onAdDismissed() {
        callbacks.add("dismissed");
    }

    /** The image served for a game: a PNG as wide as its name is long, so a shown bitmap tells its game. */
    private static byte[] png(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(name.length(), 1, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private String imageUrl(String name) {
        // Same host and port as the list, so image downloads reach the same handler and count as
        // image requests.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/img/" + name + ".png";
    }

    private void serve(String gameKey, String... imageNames) {
        StringBuilder ads = new StringBuilder();
        for (String name : imageNames) {
            // A comma goes before every ad but the first. All ads share the same ids and priority
            // 1, so they differ only in image URL, package com.example.<name> and game name Game
            // <name>.
            ads.append(ads.length() == 0 ? "" : ",").append("{\"hadsid\":1,\"promo_gameid\":2,\"image_url\":\"")
                    .append(imageUrl(name)).append("\",\"package_name\":\"com.example.").append(name)
                    .append("\",\"game_name\":\"Game ").append(name).append("\",\"priority\":1}");
        }
        // One data entry holding this gamekey and the ads; calling serve again with only a new key
        // is what makes the manager replace the images, as the key test shows.
        listJson = "{\"Success\":true,\"Data\":[{\"gamekey\":\"" + gameKey + "\",\"ads\":[" + ads + "]}]}";
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. Each failed check runs the pending main-looper tasks, so results
        // posted by background work can land, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The deadline is checked only after the condition fails, so a condition that turns
            // true on the last poll still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private File imageFile(String name) {
        // Resolves through the same getFilePath mapping the downloads use, so it names the file
        // the manager writes.
        return new File(NSDKUtils.getFilePath(activity, imageUrl(name)));
    }

    /** Inits and waits until the list was answered and handled, and the image files are whole. */
    private void initAndWait(String... downloadedNames) throws Exception {
        // Taken before init, so the wait needs a list request newer than any from an earlier init
        // in the same test.
        final int before = listRequests.get();
        NzHouseAdsOnlineManager.getInstance().init(activity, this);
        waitFor(() -> listRequests.get() > before);
        for (String name : downloadedNames) {
            // Waiting for the exact PNG length, not just for the file to exist, keeps the test
            // from reading a file that is still being written.
            long length = png(name).length;
            waitFor(() -> imageFile(name).length() == length);
        }
        // A received list request proves only that the request arrived; ten more idle rounds of 20
        // ms give the parsed answer and its main-thread handling time to finish.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void initSavesTheListDownloadsTheImagesAndShowsOne() throws Exception {
        serve("key1", "runner");
        initAndWait("runner");
        assertTrue(NzHouseAdsOnlineManager.getInstance().isHAOnlineInterstitialReady());
        // One served ad means exactly one image download.
        assertEquals(1, imageRequests.get());

        // Turns on SPManager's show-log flag and sets NLog's level to 0, so the funnel events
        // reach ShadowLog, where funnelLog reads them.
        SPManager.getInstance(activity).setShowLog(true);
        NLog.setLogLevel(activity, 0);
        // Dropping earlier lines leaves only the events of this show.
        ShadowLog.clear();
        NzHouseAdsOnlineManager.getInstance().showHouseAdsOnlineInterstitial("level_end");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // shown is recorded during the show call itself, before any looper idle.
        assertEquals(Arrays.asList("shown"), callbacks);

        // Tapping the main image is expected to close the dialog, start a VIEW intent and report
        // clicked.
        dialog.findViewById(NSDKGeneralUtil.getResId(activity, "mainImage", "id")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The web store page for the ad's package, with referrer text that ends in the game name,
        // here Game runner.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.runner&referrer=utm_source=H_Ads-nsdk-Game runner",
                store.getDataString());
        assertEquals(Arrays.asList("shown", "clicked"), callbacks);
        // The clicked event arrives later than the tap, so the test waits for it before checking
        // all three actions.
        waitFor(() -> funnelLog().contains("action=clicked"));
        for (String action : new String[]{"show_interstitial", "started", "clicked"}) {
            // The trailing comma means the action must be followed by another map entry, so only a
            // whole value such as action=started, matches.
            assertTrue(action + " in " + funnelLog(), funnelLog().contains("action=" + action + ","));
        }
    }

    /**
     * Collects the app-tag lines that carry NSDK_Ad_Funnel events; NordedexAnalytics writes such a
     * line as logEvent, the event name, then the map.
     */
    private static String funnelLog() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppConstants.APPTAG)) {
            if (item.msg.contains("logEvent NSDK_Ad_Funnel")) {
                text.append(item.msg).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void eachShowPicksOneNotInstalledGameForImageAndStoreLink() throws Exception {
        // jumper is marked installed, so over all the shows it is expected never to be picked.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.jumper";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        serve("key1", "run", "jumper", "racer");
        initAndWait("run", "jumper", "racer");
        HashSet<String> shown = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            NzHouseAdsOnlineManager.getInstance().showHouseAdsOnlineInterstitial("level_end");
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("show " + i, dialog != null && dialog.isShowing());
            ImageView image = (ImageView) dialog.findViewById(NSDKGeneralUtil.getResId(activity, "mainImage", "id"));
            // The bitmap width tells which game's image is on screen, because each PNG is as wide
            // as its name.
            int width = ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
            image.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String link = shadowOf(activity).getNextStartedActivity().getDataString();
            // 15 is the length of id=com.example., so this cuts out the game name between it and
            // &referrer, for example racer.
            String game = link.substring(link.indexOf("id=com.example.") + 15, link.indexOf("&referrer"));
            assertTrue(link, link.endsWith("Game " + game));
            // Referrer and image width must name the same game, so the image and the store link
            // come from one pick.
            assertEquals(link, game.length(), width);
            shown.add(game);
        }
        // The two games that are not installed both appear, and nothing else does.
        assertEquals(new HashSet<>(Arrays.asList("run", "racer")), shown);
    }

    private void showAndTapTheAd() {
        NzHouseAdsOnlineManager.getInstance().showHouseAdsOnlineInterstitial("level_end");
        ShadowDialog.getLatestDialog().findViewById(NSDKGeneralUtil.getResId(activity, "mainImage", "id")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapWithNoAppForTheWebStoreLinkTriesTheStoreAppAndNeverCrashes() throws Exception {
        serve("key1", "runner");
        initAndWait("runner");
        // With checkActivities on, starting an intent that nothing resolves throws in Robolectric.
        // The web link has no handler here, so the first tap is expected to start nothing and not
        // crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        showAndTapTheAd();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Same id and referrer as the web link, but with the market scheme.
        Uri storeApp = Uri.parse("market://details?id=com.example.runner&referrer=utm_source=H_Ads-nsdk-Game runner");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        // Registering a resolver for exactly this intent makes only the market link startable.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, storeApp), store);
        showAndTapTheAd();
        assertEquals(storeApp, shadowOf(activity).getNextStartedActivity().getData());
        // Both taps report clicked, including the first one, which started nothing.
        assertEquals(Arrays.asList("shown", "clicked", "shown", "clicked"), callbacks);
    }

    @Test
    public void closeButtonAndBackDismissOnce() throws Exception {
        serve("key1", "runner");
        initAndWait("runner");
        NzHouseAdsOnlineManager.getInstance().showHouseAdsOnlineInterstitial("level_end");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close button dismisses the dialog and reports dismissed once.
        dialog.findViewById(NSDKGeneralUtil.getResId(activity, "button_close", "id")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("shown", "dismissed"), callbacks);

        NzHouseAdsOnlineManager.getInstance().showHouseAdsOnlineInterstitial("level_end");
        Dialog second = ShadowDialog.getLatestDialog();
        // Back on the second dialog also dismisses it once; neither way out starts the store.
        second.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertEquals(Arrays.asList("shown", "dismissed", "shown", "dismissed"), callbacks);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameGameKeyDownloadsNothingNewAndANewKeyReplacesTheImages() throws Exception {
        serve("key1", "runner");
        initAndWait("runner");
        // A second init with the same key downloads nothing, so the image count stays at 1.
        initAndWait();
        assertEquals(1, imageRequests.get());

        serve("key2", "jumper");
        initAndWait("jumper");
        // After the key changes, the old image file is deleted; the deletion can lag, so the test
        // waits for it.
        waitFor(() -> !imageFile("runner").exists());
        // Only the new image is fetched, bringing the total to 2.
        assertEquals(2, imageRequests.get());
    }

    @Test
    public void notReadyWhenTheServerHasNoAdsOrEveryGameIsInstalled() throws Exception {
        // A failed list answer; serve is not called, so there are no images to wait for.
        listJson = "{\"Success\":false}";
        initAndWait();
        assertFalse(NzHouseAdsOnlineManager.getInstance().isHAOnlineInterstitialReady());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.runner";
        // The only served game is installed, so nothing is left to show even after its image
        // downloads.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        serve("key1", "runner");
        initAndWait("runner");
        assertFalse(NzHouseAdsOnlineManager.getInstance().isHAOnlineInterstitialReady());
    }

    @Test
    public void notReadyWhenTheSavedConfigTurnsHouseAdsOff() throws Exception {
        serve("key1", "runner");
        initAndWait("runner");
        // Turning the switch off after a full init is enough, because readiness reads the saved
        // config on every call.
        SPManager.getInstance(activity).updateAppConfig("{\"house_ads_enabled\":false}");
        assertFalse(NzHouseAdsOnlineManager.getInstance().isHAOnlineInterstitialReady());
    }
}
