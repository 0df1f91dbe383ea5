/*
 * Tests the preference store singleton under Robolectric. Each test clears the cached instance by
 * reflection, fetches it with the application context, and checks what the setters persist, what
 * getters return before anything is saved, and how the merge-style writes treat later or empty
 * input. Those merge-style writes are the carrier code, icon map, notification decoration and app
 * config. Because the instance is shared, a later getInstance(null) still reads what the first
 * call wrote; only an instance first built from null ignores writes.
 */
package in.co.cc.nsdk;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import in.co.cc.nsdk.managers.SPManager;
import in.co.cc.nsdk.model.notification.NotificationDecoration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SPManagerTest {

    private Context context;

    /** SPManager keeps its first instance for the process: drop it so each test has its own. */
    public static void resetSPManager() throws Exception {
        // Reflects on the private static field by name; a null target works because the field is
        // static. Renaming the field makes getDeclaredField throw, which breaks every setUp in the
        // test classes that call this.
        Field field = SPManager.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Reset comes first so the getInstance inside the test builds a new instance bound to this
        // test's application rather than one left by an earlier test.
        resetSPManager();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void keepsAndReturnsTheSdkPreferences() {
        SPManager sp = SPManager.getInstance(context);
        // Unset values have defaults: the id comes back null and the app version comes back
        // Integer.MIN_VALUE, so a stored version of 0 stays distinguishable from none.
        assertNull(sp.getGCMId());
        assertEquals(Integer.MIN_VALUE, sp.getAppVersion());
        sp.setGCMId("gcm");
        sp.setAppVersion(7);
        sp.setEnabledNotification(true);
        sp.setFirebaseAuthId("fb");
        sp.firstCallSDK(true);
        sp.setApiCreateUserCall(true);
        sp.setUserEmailId("a@b.c");
        sp.setShowLog(true);
        sp.setRateLater("later");
        sp.setRateNoThanks("no");

        // A null context is accepted here because the instance already exists; reading through it
        // shows the values the setters stored.
        SPManager again = SPManager.getInstance(null);
        assertEquals("gcm", again.getGCMId());
        assertEquals(7, again.getAppVersion());
        assertTrue(again.getEnabledNotification());
        assertEquals("fb", again.getFirebaseAuthId());
        assertTrue(again.isFirstLaunchSDK());
        assertTrue(again.isApiCreateUserCall());
        assertEquals("a@b.c", again.getUserEmailId());
        assertTrue(again.isShowLog());
        assertEquals("later", again.getRateLater());
        assertEquals("no", again.getRateNoThanks());
        // After deletion the getter returns null, not an empty string.
        again.deleteGCMId();
        assertNull(again.getGCMId());
    }

    @Test
    public void updatedMccMncWinsOverTheInitialOne() {
        SPManager sp = SPManager.getInstance(context);
        // Trace: the initial save stores "404-10", the update replaces it with "405-20", and a
        // later initial save of "404-11" leaves "405-20" in place. So an initial save never
        // overrides an updated value.
        sp.initialSaveMCCMNC("404-10");
        assertEquals("404-10", sp.getMCCMNC());
        sp.updateMCCMNC("405-20");
        sp.initialSaveMCCMNC("404-11");
        assertEquals("405-20", sp.getMCCMNC());
    }

    @Test
    public void iconMapComesBackWithIntegerKeysAndEmptyMapIsRejected() {
        SPManager sp = SPManager.getInstance(context);
        // With a real context and nothing saved the map is null; the null-context test below gets
        // an empty map instead.
        assertNull(sp.getIconMap());
        HashMap<Integer, Integer> icons = new HashMap<>();
        icons.put(1, 2);
        sp.saveIconMap(icons);
        // Saving an empty map is ignored, so the single 1→2 entry survives, and its key reads back
        // as an Integer.
        sp.saveIconMap(new HashMap<Integer, Integer>());
        HashMap<Integer, Integer> back = sp.getIconMap();
        assertEquals(Integer.valueOf(2), back.get(1));
        assertEquals(1, back.size());
    }

    @Test
    public void notificationDecorationKeepsEarlierTextWhenNewOneIsEmpty() {
        SPManager sp = SPManager.getInstance(context);
        // The second decoration has an empty title, so the earlier "Title" is kept, while its
        // non-empty text and resource 9 replace the old ones.
        sp.saveNotificationDecoration(new NotificationDecoration("Title", "Text", 5));
        sp.saveNotificationDecoration(new NotificationDecoration("", "New text", 9));
        // Reads the raw preference file by name with the Notification key constants, so renaming
        // either breaks this test.
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("nordedexSharedPrefs", Context.MODE_PRIVATE);
        assertEquals("Title", prefs.getString(SPManager.Notification.TITLE, null));
        assertEquals("New text", prefs.getString(SPManager.Notification.CONTENT, null));
        assertEquals(9, prefs.getInt(SPManager.Notification.RES, 0));
    }

    @Test
    public void savedAppConfigDrivesTheHouseAdsSwitchAndTheUpdateWins() {
        // The house-ads switch starts off; saving config JSON with the flag true turns it on as a
        // side effect of saveAppConfig.
        assertFalse(NAZARASDK.HouseAdsOnlineModule.isHouseAdsEnabled());
        SPManager sp = SPManager.getInstance(context);
        sp.saveAppConfig("{\"house_ads_enabled\":true}");
        assertEquals("{\"house_ads_enabled\":true}", sp.getAppConfigString());
        assertTrue(NAZARASDK.HouseAdsOnlineModule.isHouseAdsEnabled());
        // Ordering as with the carrier code: once updateAppConfig has stored false, a later
        // saveAppConfig with true is ignored, both in getAppConfig and in the static switch.
        sp.updateAppConfig("{\"house_ads_enabled\":false}");
        sp.saveAppConfig("{\"house_ads_enabled\":true}");
        assertFalse(sp.getAppConfig().isHouseAdsEnabled());
        assertFalse(NAZARASDK.HouseAdsOnlineModule.isHouseAdsEnabled());
    }

    @Test
    public void badAppConfigJsonGivesAFreshConfig() {
        SPManager sp = SPManager.getInstance(context);
        sp.saveAppConfig("{\"house_ads_enabled\":true}");
        // Unparseable JSON in the update does not throw to the caller. getAppConfig then yields a
        // config with house ads off rather than the earlier true one.
        sp.updateAppConfig("{not json");
        assertFalse(sp.getAppConfig().isHouseAdsEnabled());
    }

    @Test
    public void nullContextMakesEveryCallANoOp() {
        // An instance first built from null makes setters do nothing and getters return defaults:
        // null id, false flags, an empty icon map and a config with house ads off.
        SPManager sp = SPManager.getInstance(null);
        sp.setGCMId("gcm");
        sp.setShowLog(true);
        assertNull(sp.getGCMId());
        assertFalse(sp.isShowLog());
        assertTrue(sp.getIconMap().isEmpty());
        assertFalse(sp.getAppConfig().isHouseAdsEnabled());
    }
}
