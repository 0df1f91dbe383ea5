/*
 * Robolectric tests of the static helpers in NSDKGeneralUtil, each test on a fresh activity. They
 * cover package and store helpers, resource lookup, screen size, sorting, random ranges,
 * package-name shortening, calendar-day counting, and the first-time and age values kept per app.
 * The assertions pin exact outputs, so they also record each helper's input and output rules.
 */
package com.nordedex.admobnsdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NSDKGeneralUtilTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void appAndDeviceHelpers() {
        // Sets the version code on Robolectric's package info for this app, so getAppVersion has a
        // known value to return.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 12;
        assertEquals(12, NSDKGeneralUtil.getAppVersion(activity));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(activity.getPackageManager()).installPackage(game);
        assertTrue(NSDKGeneralUtil.isAppInstalled(activity, "com.example.game"));
        // The two installed-check helpers must agree for both an installed and a missing package.
        assertTrue(NSDKGeneralUtil.appInstalledOrNot(activity, "com.example.game"));
        assertFalse(NSDKGeneralUtil.isAppInstalled(activity, "com.example.other"));
        assertFalse(NSDKGeneralUtil.appInstalledOrNot(activity, "com.example.other"));

        NSDKGeneralUtil.openGameInPlayStore(activity, "com.example.other");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The web store link carries only the id, with no referrer.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", started.getDataString());

        // Looks up a drawable the library ships; any real resource id is non-zero.
        int dot = NSDKGeneralUtil.getResId(activity, "cross_promo_active_dot", NSDKGeneralUtil.ResourceType.DRAWABLE);
        assertNotEquals(0, dot);
        assertTrue(NSDKGeneralUtil.isResourcePresent(activity, dot));
        // An unknown name yields 0, and isResourcePresent treats both id 0 and a null context as
        // absent.
        assertEquals(0, NSDKGeneralUtil.getResId(activity, "missing", NSDKGeneralUtil.ResourceType.DRAWABLE));
        assertFalse(NSDKGeneralUtil.isResourcePresent(activity, 0));
        assertFalse(NSDKGeneralUtil.isResourcePresent(null, dot));

        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, NSDKGeneralUtil.getWidth(activity));
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, NSDKGeneralUtil.getHeight(activity));
        // Robolectric's default display has non-zero size, so both values must be positive.
        assertTrue(NSDKGeneralUtil.getWidth(activity) > 0 && NSDKGeneralUtil.getHeight(activity) > 0);
    }

    @Test
    public void valueHelpers() {
        // Strings sort by numeric value, not as text: 10 comes after 3, and 02 comes back as 2.
        assertEquals(Arrays.asList("1", "2", "3", "10"),
                NSDKGeneralUtil.doSort(new ArrayList<>(Arrays.asList("3", "10", "1", "02"))));
        // Duplicates are kept, and a value beyond the int range still sorts in its place.
        assertEquals(Arrays.asList(-4L, 5L, 5L, 9000000000L),
                NSDKGeneralUtil.doSortLongValues(new ArrayList<>(Arrays.asList(5L, 9000000000L, -4L, 5L))));
        // Fifty draws check the bounds: randomNumber lies in 0 to 99, and getRandomInt includes
        // both of its ends.
        for (int i = 0; i < 50; i++) {
            int number = NSDKGeneralUtil.randomNumber();
            assertTrue(number >= 0 && number < 100);
            int ranged = NSDKGeneralUtil.getRandomInt(3, 5);
            assertTrue(ranged >= 3 && ranged <= 5);
        }
        // Equal bounds return that single value.
        assertEquals(7, NSDKGeneralUtil.getRandomInt(7, 7));
        // Each input maps to a fixed short string; a name without dots comes back unchanged, and
        // null gives an empty string.
        assertEquals("mrrun", NSDKGeneralUtil.shortenHouseAdPackageName("com.example.mightyrajurun"));
        assertEquals("cbjr", NSDKGeneralUtil.shortenHouseAdPackageName("com.nordedex"));
        assertEquals("game", NSDKGeneralUtil.shortenHouseAdPackageName("game"));
        assertEquals("", NSDKGeneralUtil.shortenHouseAdPackageName(null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void getRandomIntWithMaxBelowMinThrows() {
        // max below min must throw rather than return a value.
        NSDKGeneralUtil.getRandomInt(5, 3);
    }

    @Test
    public void getDaysBetweenCountsCalendarDaysAcrossYearEnds() {
        // UTC and clear() remove local offsets and leftover fields, so the times below are exact.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(2023, Calendar.DECEMBER, 31, 23, 0);
        long newYearsEve = calendar.getTimeInMillis();
        calendar.set(2024, Calendar.JANUARY, 1, 1, 0);
        long newYear = calendar.getTimeInMillis();
        calendar.set(2025, Calendar.JANUARY, 1, 1, 0);
        long yearAfter = calendar.getTimeInMillis();

        // Two hours apart across midnight count as 1 day, a leap year from one New Year to the
        // next as 366, and a reversed pair as 0.
        assertEquals(1, NSDKGeneralUtil.getDaysBetween(calendar, newYearsEve, newYear));
        assertEquals(366, NSDKGeneralUtil.getDaysBetween(calendar, newYear, yearAfter));
        assertEquals(0, NSDKGeneralUtil.getDaysBetween(calendar, newYear, newYearsEve));
    }

    @Test
    public void oneTimeFlagsAndAge() {
        // Each flag reads true on its first call and false afterwards, because the first call
        // records itself.
        assertTrue(NSDKGeneralUtil.checkFirstTime(activity));
        assertFalse(NSDKGeneralUtil.checkFirstTime(activity));
        assertTrue(NSDKGeneralUtil.checkIfAppLaunchFirstTime(activity));
        assertFalse(NSDKGeneralUtil.checkIfAppLaunchFirstTime(activity));

        // The age-calculated flag starts false and is stored by ageCalculated.
        assertFalse(NSDKGeneralUtil.isUserAgeCalculated(activity));
        NSDKGeneralUtil.ageCalculated(activity, true);
        assertTrue(NSDKGeneralUtil.isUserAgeCalculated(activity));

        // The age reads 0 until it is set.
        assertEquals(0, NSDKGeneralUtil.getUserAge(activity));
        NSDKGeneralUtil.setUserAge(activity, 13);
        assertEquals(13, NSDKGeneralUtil.getUserAge(activity));
    }
}
