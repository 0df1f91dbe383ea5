/*
 * Robolectric tests of NSDKGeneralUtil.askPermission and showAlertDialog. Each test asks with an
 * observer that appends to answers, then checks that answer, any dialog shown, and the permission
 * request or settings intent that was started. The dialog switches, the first-install flag and the
 * external observer are static in NSDKGeneralUtil and persist between tests, so tearDown resets
 * all four.
 */
package com.nordedex.admobnsdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {

    private Activity activity;
    /**
     * Answers in order; an empty list means askPermission has not answered yet.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Leaving any of these set would change the flow of the next test.
        NSDKGeneralUtil.setPermissionDialog(false);
        NSDKGeneralUtil.setFeaturingPermissionDialog(false);
        NSDKGeneralUtil.isFirstTimeInstallGlobal = false;
        NSDKGeneralUtil.externalObserver = null;
    }

    private void ask() {
        // answers::add serves as the AskPermissionObserver, so each answer appends one boolean.
        NSDKGeneralUtil.askPermission(activity, answers::add);
    }

    private static void click(Button button) {
        button.performClick();
        // Button handlers and any work they post run on the main looper, so it is idled before the
        // started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allGrantedAnswersTrueAndShowsNothing() {
        // With every listed permission granted, the answer is true at once, with no dialog and no
        // request.
        shadowOf(activity.getApplication()).grantPermissions(NSDKGeneralUtil.permissions);
        ask();
        assertEquals(Arrays.asList(true), answers);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void belowApi23TheInstallTimeGrantsAnswerTrue() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces API 22, where runtime permissions do not exist; the finally block restores the
        // real level for other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            ask();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Nothing is granted, yet the answer is true.
        assertEquals(Arrays.asList(true), answers);
    }

    @Test
    public void withoutDialogsOnlyTheMissingPermissionsAreRequested() {
        // Only record audio is granted, so the request lists exactly the other three, in this
        // order, under the library's request code.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ask();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(NSDKGeneralUtil.PERMISSIONS_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // No answer while the request is pending, and no dialog, since both dialog switches are
        // off.
        assertTrue(answers.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void explainingDialogListsTheMissingPermissionsAndItsOkRequestsThem() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the explaining dialog on, the request waits until OK is tapped.
        NSDKGeneralUtil.setPermissionDialog(true);
        ask();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // The message gives each missing permission a bulleted group name; the storage permissions
        // show as External Storage, and the granted Record Audio is left out.
        assertTrue(message.contains("\u2022 External Storage"));
        assertFalse(message.contains("Record Audio"));
        assertTrue(message.contains("\u2022 Device Location"));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(NSDKGeneralUtil.PERMISSIONS_REQUEST_CODE, request.requestCode);
        // OK requests the same three permissions as the flow without a dialog.
        assertEquals(3, request.requestedPermissions.length);
    }

    @Test
    public void featuringDialogOffersSettingsAfterTheFirstTime() {
        // Nothing is granted; the first featuring dialog greets the user and hides its negative
        // button.
        NSDKGeneralUtil.setFeaturingPermissionDialog(true);
        ask();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(first).getMessage().toString().startsWith("Thank you for installing!"));
        assertFalse(first.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        first.dismiss();

        // The second ask shows the settings variant, whose SETTINGS button opens this app's
        // details page.
        ask();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(second).getMessage().toString().contains("To allow above permission tap on SETTINGS."));
        Button settings = second.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("SETTINGS", settings.getText().toString());
        click(settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is package: followed by the app's own package name.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void alertDialogYesOpensTheAppSettingsPage() {
        // Its positive button opens the same settings page and closes the dialog.
        NSDKGeneralUtil.showAlertDialog(activity, "Allow it?");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow it?", shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        assertFalse(dialog.isShowing());
    }
}
