/*
 * Static helpers for an Android app, covering a runtime-permission flow, app-settings and store
 * links, package and resource lookups, small SharedPreferences flags, selection sorts, random
 * numbers, day counting and display size. The permission flow starts at askPermission. It stores
 * the activity and observer in static fields and reports success at once if everything is already
 * granted. Otherwise it hands the missing permissions to requestPermission, which picks one of
 * three paths by two static flags: the plain explanatory dialog, the featuring dialog, or a direct
 * system request. Both dialogs ask the system only after OK is pressed, and in this class the
 * observer is called only when all permissions are already granted. All state is static, so calls
 * made from different activities share mActivity, the flags, isFirstTimeInstallGlobal and the two
 * dialog builders.
 */
package com.nordedex.admobnsdk.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.nordedex.admobnsdk.observers.AskPermissionObserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class NSDKGeneralUtil {
    /**
     * Activity that requestPermission, hasAllPermissionGranted and the one-argument rationale
     * check work against. askPermission overwrites it on every call, but hasAllPermissionGranted
     * sets it only while it is still null, so it can keep pointing at an earlier activity.
     */
    private static Activity mActivity;
    private SharedPreferences sharedPreferences;

    /**
     * Reads versionCode for the app's own package. Any failure is caught as a Throwable and turned
     * into Integer.MIN_VALUE, which serves as the "unknown" result.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Throwable e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Builds a non-cancelable Yes/No dialog. Yes opens this app's details page in system settings
     * and No only closes it. The dialog is shown only when the activity is not finishing, because
     * showing a window on a finishing activity can fail with a bad token error.
     */
    public static void showAlertDialog(final Activity activity, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling before starting the settings activity keeps the dialog from remaining
                // on the activity underneath.
                dialog.cancel();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS together open settings in a
                // separate task that is dropped once the user leaves it and is not listed in
                // recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);

            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        if(!activity.isFinishing()){
            dialog.show();
        }
    }


    /**
     * Every requestPermissions call in this class passes this code, so the activity's result
     * callback receives 125 whatever code was handed to requestPermission.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 125;
    /**
     * Default set asked for by the two-argument askPermission overload. It is public and mutable,
     * so callers can replace it before asking.
     */
    public static String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Saved by askPermission, which calls it with true when every permission is already granted.
     */
    public static AskPermissionObserver externalObserver;
    /**
     * These flags choose the requestPermission path, and permissionDialog is checked first. If
     * both are false, the system prompt is requested directly. featuringPermissionDialog also
     * makes askPermission refresh isFirstTimeInstallGlobal.
     */
    public static boolean permissionDialog, featuringPermissionDialog;
    /**
     * Shared between showPermissionsDialog and the Runnable it posts. The Runnable reads this
     * field when it runs, not when it is posted.
     */
    private static AlertDialog.Builder builder;
    /**
     * askPermission sets this from checkFirstTime, but only when the featuring dialog is on. The
     * featuring dialog reads it to decide whether to show the welcome text and the SETTINGS hint.
     */
    public static boolean isFirstTimeInstallGlobal = false;

    /**
     * Marked for API 23 because Activity.requestPermissions exists from there on. It checks each
     * requested permission against mActivity and keeps only the ones not granted, and it does
     * nothing when that list is empty. Any exception is logged and swallowed, so the caller gets
     * no signal of failure.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermission(int requestCode, String[] permissionsToRequest) {
        try {

            NSDKUtils.log("e", "===== askPermission 6666");
            // Needed permissions
            ArrayList<String> neededPermissions = new ArrayList<String>();

            // Collect needed permissions
            for (int i = 0; i < permissionsToRequest.length; i++) {
                String permission = permissionsToRequest[i];
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    // A permission is not granted so add it to the list to be asked
                    neededPermissions.add(permission);
                    NSDKUtils.log("e", "===== permission not granted " + permission);
                }
            }

            NSDKUtils.log("e", "===== askPermission 7777");
            // The array is sized to the list so toArray fills it exactly. For example, three of
            // the four default permissions missing gives an array of length 3.
            String[] permissionsArray = neededPermissions.toArray(new String[neededPermissions.size()]);
            // The instanceof test is also false when mActivity is null.
            if (permissionsArray.length > 0 && mActivity instanceof Activity) {
                NSDKUtils.log("e", "===== askPermission 8888");
                // Ask for needed permissions
                NSDKUtils.log("e", "===== askPermission 8888");
                // permissionDialog wins when both flags are true, so the plain dialog is used.
                if (permissionDialog) {
                    NSDKUtils.log("e", "===== askPermission 9999 :: showing Normal Permission Dialog");
                    showPermissionsDialog(mActivity, permissionsArray);
                } else {
                    if (featuringPermissionDialog) {
                        NSDKUtils.log("e", "===== askPermission :: showing Featuring Permission Dialog");
                        showFeaturingPermissionsDialog(mActivity, permissionsArray);
                    } else {
                        NSDKUtils.log("e", "===== askPermission 1010");
                        // Direct system request for only the missing permissions, with no
                        // explanation shown first.
                        mActivity.requestPermissions(permissionsArray, PERMISSIONS_REQUEST_CODE);
                    }
                }
            }
        } catch (Exception e) {
            NSDKUtils.log("e", "===== askPermission 1313");
            e.printStackTrace();
        }
    }

    /**
     * Opens this app's details page in system settings. Uri.fromParts builds the same
     * package:<name> form that showAlertDialog parses from a string. No flags are added, so
     * settings opens in the caller's task. An ActivityNotFoundException is not caught here; the
     * featuring dialog's SETTINGS button wraps this call in a try.
     */
    public static void openAppSetting(Activity activity) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(i);
    }

    /**
     * Asks for the static default permissions array.
     */
    public static void askPermission(Activity activity, final AskPermissionObserver observer) {
        NSDKUtils.log("e", "===== askPermission 2222");
        askPermission(activity, observer, permissions);
    }

    /**
     * Wraps a single permission in a one-element array and follows the same path.
     */
    public static void askPermission(Activity activity, final AskPermissionObserver observer, String permission) {
        askPermission(activity, observer, new String[]{permission});
    }

    /**
     * Stores the activity and observer first, because requestPermission reads mActivity. If all
     * permissions are granted, which is always the case below API 23, the observer gets true
     * immediately. Otherwise the request goes ahead. Exceptions, such as a null observer on the
     * granted path, are logged and swallowed.
     */
    public static void askPermission(Activity activity, final AskPermissionObserver observer, String[] permissions) {
        try {
            mActivity = activity;
            externalObserver = observer;
            NSDKUtils.log("e", "===== askPermission 3333");
            if (hasAllPermissionGranted(mActivity, permissions)) {
                NSDKUtils.log("e", "===== All permissions are granted - askPermission 4444");
                externalObserver.onAskPermission(true);
            } else {
                NSDKUtils.log("e", "===== All permissions NOT granted - askPermission 5555");
                if (featuringPermissionDialog) {
                    // checkFirstTime writes its preference on the first call, so this flag is true
                    // only on the first ask after install or after app data is cleared.
                    isFirstTimeInstallGlobal = NSDKGeneralUtil.checkFirstTime(activity);
                }
                requestPermission(PERMISSIONS_REQUEST_CODE,permissions);
            }
        } catch (Exception e) {
            NSDKUtils.log("e", "===== askPermission 1414");
            e.printStackTrace();
        }
    }


    /**
     * Builds a non-cancelable "PERMISSIONS" dialog with one bullet for each of write storage,
     * record audio and coarse location that is not granted; read storage gets no bullet of its
     * own. OK asks the system for exactly the array passed in. There is no other button, so OK is
     * the only way out. Showing goes through runOnUiThread, so this can be called off the UI
     * thread.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void showPermissionsDialog(final Activity context, final String[] permissions) {
        if (permissions != null && permissions.length > 0) {
            builder = new AlertDialog.Builder(context);
            builder.setTitle("PERMISSIONS");
            builder.setCancelable(false);
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("Thank you for installing!");
            stringBuilder.append("\n");
            stringBuilder.append("\n");
            stringBuilder.append("This game is Ad Supported and Ad revenue helps us build and sustain good games for you!");
            stringBuilder.append("\n");
            stringBuilder.append("\n");

            // Bullets follow the live grant state of fixed permissions, not the contents of the
            // permissions argument.
            if (!hasPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                stringBuilder.append("\u2022 ");
                stringBuilder.append("External Storage : To serve you rewarded ads to earn fuel/coins/boosters/life");
                stringBuilder.append("\n");
            }

            if (!hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
                stringBuilder.append("\u2022 ");
                stringBuilder.append("Record Audio : the app needs microphone access to analyze offline TV viewing habits, to serve fewer but more relevant advertising");
                stringBuilder.append("\n");
            }

            if (!hasPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                stringBuilder.append("\u2022 ");
                stringBuilder.append("Device Location : To serve you location specific orders/ads");
                stringBuilder.append("\n");
            }

            stringBuilder.append("\n");
            stringBuilder.append("For more information, please read the Play Store Description.");
            stringBuilder.append("\n");
            stringBuilder.append("\n");

            builder.setMessage(stringBuilder.toString());
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed first, then the same array passed in is requested.
                    dialog.dismiss();
                    try {
                        if (context instanceof Activity) {
                            context.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The finishing check happens now, not when the posted Runnable runs.
            if (!context.isFinishing()) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the static builder at run time, so it shows whichever dialog was
                        // built last.
                        builder.create().show();
                    }
                });
            }
        }
    }


    /**
     * Returns true only on the first call. It reads the flag with a default of false, and if the
     * flag is unset it stores true and reports a first time. apply updates the in-memory value at
     * once, so a second call in the same process already returns false. It uses its own
     * preferences file, separate from checkIfAppLaunchFirstTime.
     */
    public static boolean checkFirstTime(Context context) {
        boolean isFirstTime = false;
        boolean isFirstTimePermission = context.getSharedPreferences("CHECK_IS_FIRST_TIME_PERMISSION_PREFS", Context.MODE_PRIVATE).getBoolean("IS_FIRST_TIME_PERMISSION", false);

        if (!isFirstTimePermission) {
            SharedPreferences.Editor editor = context.getSharedPreferences("CHECK_IS_FIRST_TIME_PERMISSION_PREFS", Context.MODE_PRIVATE).edit();
            editor.putBoolean("IS_FIRST_TIME_PERMISSION", true);
            editor.apply();
            isFirstTime = true;
        }
        return isFirstTime;
    }


    /**
     * Holds the featuring dialog for its posted Runnable, on the same pattern as builder.
     */
    private static AlertDialog.Builder alertDialogBuilder;

    /**
     * Builds an "IMPORTANT NEWS" dialog whose welcome text appears only when
     * isFirstTimeInstallGlobal is set, followed by bullets for missing permissions. After the
     * first time, if any permission is both not granted and has no rationale to show, it adds a
     * hint naming those permissions and a SETTINGS button that opens app settings. OK requests the
     * passed permissions again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void showFeaturingPermissionsDialog(final Activity context, final String[] permissions) {
        if (permissions != null && permissions.length > 0) {
            alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("IMPORTANT NEWS");
            alertDialogBuilder.setCancelable(false);
            StringBuilder stringBuilder = new StringBuilder();

            if (isFirstTimeInstallGlobal) {
                stringBuilder.append("Thank you for installing!");
                stringBuilder.append("\n");
                stringBuilder.append("\n");
                stringBuilder.append("This game is Ad Supported and Ad revenue helps us build and sustain good games for you!");
                stringBuilder.append("\n");
                stringBuilder.append("\n");
            }

            stringBuilder.append("This game requires few permissions to function properly.");
            stringBuilder.append("\n");
            stringBuilder.append("\n");

            // The storage bullet needs both write and read to be missing; granting either one
            // hides it.
            if (!hasPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !hasPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                stringBuilder.append("\u2022 ");
                stringBuilder.append("External Storage : To serve you rewarded ads to earn fuel/coins/boosters/life.");
                stringBuilder.append("\n");
                stringBuilder.append("\n");
            }

            if (!hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
                stringBuilder.append("\u2022 ");
                stringBuilder.append("Record Audio : the app needs microphone access to analyze offline TV viewing habits, to serve fewer but more relevant advertising.");
                stringBuilder.append("\n");
                stringBuilder.append("\n");
            }
            if (!hasPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                stringBuilder.append("\u2022 ");
                stringBuilder.append("Device Location : To serve you location specific orders/ads.");
                stringBuilder.append("\n");
                stringBuilder.append("\n");
            }

            // Diagnostic logging only, on non-first runs. For each permission it logs the grant
            // state, the rationale flag and the raw check result, then the combined "no rationale
            // and not granted" value. The raw check uses mActivity while the other checks use
            // context.
            if (!isFirstTimeInstallGlobal) {
                NSDKUtils.log("e", "NSDKUtils ACCESS_COARSE_LOCATION " + hasPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION) + " " + shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_COARSE_LOCATION) + " " + ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION));
                NSDKUtils.log("e", "NSDKUtils RECORD_AUDIO " + hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO) + " " + shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO) + " " + ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO));
                NSDKUtils.log("e", "NSDKUtils WRITE_EXTERNAL_STORAGE " + hasPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) + " " + shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) + " " + ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                NSDKUtils.log("e", "NSDKUtils READ_EXTERNAL_STORAGE " + hasPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE) + " " + shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE) + " " + ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE));

                NSDKUtils.log("e", "NSDKUtils ACCESS_COARSE_LOCATION " + (!hasPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION) && !shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_COARSE_LOCATION)));
                NSDKUtils.log("e", "NSDKUtils RECORD_AUDIO " + (!hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO) && !shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO)));
                NSDKUtils.log("e", "NSDKUtils WRITE_EXTERNAL_STORAGE " + (!hasPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
                NSDKUtils.log("e", "NSDKUtils READ_EXTERNAL_STORAGE " + (!hasPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)));
            }

            // A name is kept only when its permission is not granted and the system would show no
            // rationale for it; otherwise it becomes null. Storage is named when either read or
            // write is in that state. For example, write granted and read denied with no rationale
            // makes the second clause false, so the result is "External Storage".
            String writePermission = (hasPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) && (hasPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)) ? null : "External Storage";
            String recordAudioPermission = hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO) || shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO) ? null : "Record Audio";
            String accessLocationPermission = hasPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION) || shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_COARSE_LOCATION) ? null : "Device Location";

            // The hint is added only after the first time and when at least one of the four
            // permissions is not granted with no rationale. Because && binds tighter than ||, each
            // not-granted/no-rationale pair groups as written.
            if (!isFirstTimeInstallGlobal && (!hasPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION) && !shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_COARSE_LOCATION) || !hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO) && !shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO) || ((!hasPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) || (!hasPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE))))) {
                // Joins the kept names with " & " before each name that follows an earlier one.
                // For example, with only audio and location kept, the text is "Record Audio &
                // Device Location".
                String printPermissionStatement = "";

                if (writePermission != null) {
                    printPermissionStatement = printPermissionStatement + writePermission;
                }

                if (recordAudioPermission != null) {
                    if (writePermission != null) {
                        printPermissionStatement = printPermissionStatement + " & ";
                    }
                    printPermissionStatement = printPermissionStatement + recordAudioPermission;
                }
                if (accessLocationPermission != null) {
                    if (writePermission != null || recordAudioPermission != null) {
                        printPermissionStatement = printPermissionStatement + " & ";
                    }
                    printPermissionStatement = printPermissionStatement + accessLocationPermission;
                }

                // When all three names are kept, the message points at the bullets above instead
                // of listing them.
                if (writePermission != null && recordAudioPermission != null && accessLocationPermission != null) {
                    stringBuilder.append("To allow above permission tap on SETTINGS.");
                    stringBuilder.append("\n");
                    stringBuilder.append("\n");
                } else {
                    stringBuilder.append("To allow \"" + printPermissionStatement + "\" permission tap on SETTINGS.");
                    stringBuilder.append("\n");
                    stringBuilder.append("\n");
                }
            }

            stringBuilder.append("For more information, please read the Play Store Description.");
            stringBuilder.append("\n");
            stringBuilder.append("\n");

            alertDialogBuilder.setMessage(stringBuilder.toString());
            // OK requests every passed permission again. For permissions whose rationale flag is
            // false after a denial, the system may deny without showing a prompt.
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        if (context instanceof Activity) {
                            context.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Same condition as the hint text, so the SETTINGS button appears exactly when the
            // hint does.
            if (!isFirstTimeInstallGlobal && (!hasPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION) && !shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_COARSE_LOCATION) || !hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO) && !shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO) || ((!hasPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) || (!hasPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE))))) {
                // SETTINGS uses the negative-button slot and leaves the app for its settings page
                // through openAppSetting.
                alertDialogBuilder.setNegativeButton("SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            if (context instanceof Activity) {
                                openAppSetting(context);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // As in the plain dialog, the finishing check is made at call time and the static
            // builder is read when the Runnable runs.
            if (!context.isFinishing()) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialogBuilder.create().show();
                    }
                });

            }
        }
    }

    /**
     * True below API 23, where permissions are granted at install.
     */
    public static boolean hasPermissionGranted(Context context, String permission) {
        // Short-circuit evaluation means checkSelfPermission is not even called below API 23.
        return !buildVersionCheck() || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 23 this always returns true, as permissions are granted at install. An empty
     * array returns true on API 23 and up, because 0 matches 0. mActivity is set only when still
     * null, and the checks use mActivity rather than the activity passed in.
     */
    public static boolean hasAllPermissionGranted(Activity activity, String[] permissions) {
        // Starts true below API 23 and false otherwise, so the loop only ever needs to switch it
        // to true.
        boolean hasAllPermissionGranted = !buildVersionCheck();
        if (mActivity == null) {
            mActivity = activity;
        }
        if (buildVersionCheck()) {
            ArrayList<String> permissionGrantedList = new ArrayList<>();
            // Counts granted entries and compares the count with the array length. For example,
            // four permissions with three granted gives 3, not 4, so the result is false.
            // Duplicate entries are counted each time they appear.
            for (int i = 0; i < permissions.length; i++) {
                if (hasPermissionGranted(mActivity, permissions[i])) {
                    permissionGrantedList.add("true");
                }
            }
            if (permissionGrantedList.size() == permissions.length) {
                hasAllPermissionGranted = true;
            }
        }
        return hasAllPermissionGranted;
    }



    /**
     * Asks the given activity. The result is false both when the permission was never requested
     * and when the user chose not to be asked again, so this value alone cannot tell those cases
     * apart.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRequestPermissionRationale(Activity context, String permissionName) {
        return context.shouldShowRequestPermissionRationale(permissionName);
    }

    /**
     * Same check against the static mActivity, which throws NullPointerException if no activity
     * has been stored yet.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRequestPermissionRationale(String permissionName) {
        return mActivity.shouldShowRequestPermissionRationale(permissionName);
    }

    /**
     * Takes effect for the next askPermission, because requestPermission reads the flag at that
     * time.
     */
    public static void setPermissionDialog(boolean permissionDialog) {
        NSDKGeneralUtil.permissionDialog = permissionDialog;
    }

    /**
     * Read at askPermission time as well, both for the first-time check and for choosing the
     * dialog.
     */
    public static void setFeaturingPermissionDialog(boolean featuringPermissionDialog) {
        NSDKGeneralUtil.featuringPermissionDialog = featuringPermissionDialog;
    }

    /**
     * True from API 23 onward, because LOLLIPOP_MR1 is API 22.
     */
    public static boolean buildVersionCheck() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }


    /**
     * Parses both entries as int, so each one must be an integer string or a NumberFormatException
     * is thrown. Writing the values back normalises them, for example "007" becomes "7".
     */
    private static void swap(ArrayList<String> data, int n1, int n2) {
        int init = Integer.parseInt(data.get(n1));
        data.set(n1, Integer.parseInt(data.get(n2)) + "");
        data.set(n2, init + "");
    }

    /**
     * In-place ascending selection sort by integer value that returns the same list; it takes time
     * quadratic in its length. For example, ["10","9","2"] finds "2" as the lowest on the first
     * pass and swaps it to give ["2","9","10"], then leaves "9" where it is. Order is numeric, not
     * lexical. Every position passes through swap, even when swapped with itself, so every element
     * is rewritten in normalised form.
     */
    public static ArrayList<String> doSort(ArrayList<String> data) {
        int i, j, lowIndex;

        for (i = 0; i < data.size(); i++) {
            lowIndex = i;
            for (j = i + 1; j < data.size(); j++)
                if (Integer.parseInt(data.get(j)) < Integer.parseInt(data.get(lowIndex)))
                    lowIndex = j;
            swap(data, i, lowIndex);
        }
        return data;
    }

    /**
     * Same selection sort on Long values. The comparison unboxes each element, so a null element
     * throws NullPointerException.
     */
    public static ArrayList<Long> doSortLongValues(ArrayList<Long> data) {
        int i, j, lowIndex;

        for (i = 0; i < data.size(); i++) {
            lowIndex = i;
            for (j = i + 1; j < data.size(); j++)
                if (data.get(j) < data.get(lowIndex))
                    lowIndex = j;
            swapLongValues(data, i, lowIndex);
        }
        return data;
    }


    /**
     * Unboxes the first value to long before overwriting it, then boxes it back into the second
     * slot.
     */
    private static void swapLongValues(ArrayList<Long> data, int n1, int n2) {
        long init = data.get(n1);
        data.set(n1, data.get(n2));
        data.set(n2, init);
    }

    /**
     * Returns a value from 0 to 99 inclusive, using a new Random on each call.
     */
    public static int randomNumber() {
        final Random random = new Random();
        return random.nextInt(100);
    }

    /**
     * Both ends are inclusive; for example, min 3 and max 5 gives nextInt(3) + 3, which is 3 to 5.
     * max below min makes the bound zero or negative, and a range as wide as the whole int range
     * overflows it to a non-positive value; either way nextInt throws IllegalArgumentException.
     */
    public static int getRandomInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }


    /**
     * Returns true only when package lookup succeeds.
     */
    public static boolean appInstalledOrNot(Activity activity, String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean app_installed = false;
        try {
            // GET_ACTIVITIES also loads activity details, though only whether the lookup succeeds
            // is used.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Same existence check via getApplicationInfo with no flags. Only NameNotFoundException is
     * caught; any other exception propagates.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openGameInPlayStore(Activity activity, String packageName) {
        try {
            NSDKUtils.log("e", "package " + packageName);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and any error also leaves 0. ResourceType holds
     * the type strings this method expects.
     */
    public static int getResId(Context mContext, String name, String type) {
        int resId = 0;
        try {
            resId = mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resId;
    }

    /**
     * Returns true when the id resolves to a resource name. A null context gives false, and an id
     * that does not resolve, such as 0, throws NotFoundException, which also becomes false.
     */
    public static boolean isResourcePresent(Context mContext, int resid) {
        boolean returnValue = false;
        try {
            if (mContext != null) {
                if (mContext.getResources().getResourceName(resid) != null)
                    return true;
                else
                    return false;
            }
        } catch (Resources.NotFoundException ex) {
            return false;
        }
        return returnValue;
    }

    /**
     * Counts calendar-day boundaries crossed from date1 to date2 in the calendar's own time zone,
     * returning 0 when date2 is not after date1. It moves the passed calendar and leaves it at
     * date1 shifted by whole years. For example, Dec 31 2023 (day 365) to Jan 2 2024 (day 2) gives
     * 2 - 365 = -363, then the loop adds 365 for 2023, giving 2.
     */
    public static int getDaysBetween(Calendar calendar, long date1, long date2) {

        if (date2 <= date1) {
            return 0;
        }

        // Set calendar to date2 and get year and day of year
        calendar.setTimeInMillis(date2);
        int year2 = calendar.get(Calendar.YEAR);
        int day2 = calendar.get(Calendar.DAY_OF_YEAR);

        // Set calendar to date1 and get number of days since year1
        calendar.setTimeInMillis(date1);
        int day1 = calendar.get(Calendar.DAY_OF_YEAR);
        // This can go negative when date1 falls later in its year than date2 does in its own; the
        // year loop then makes up the difference.
        day2 -= day1;

        // Difference plus the number of days in each intervening year
        while (calendar.get(Calendar.YEAR) < year2) {
            // Adds the length of the year the calendar is currently in, 365 or 366, then steps the
            // calendar forward one year.
            day2 += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            calendar.add(Calendar.YEAR, 1);
        }

        return day2;
    }

    /**
     * Same first-call pattern as checkFirstTime but with its own file and key, so the two flags
     * change independently of each other.
     */
    public static boolean checkIfAppLaunchFirstTime(Context context) {
        boolean isFirstTime = false;
        boolean isFirstTimeAppLaunched = context.getSharedPreferences("CHECK_IF_APP_LAUNCH_FIRST_PREFS", Context.MODE_PRIVATE).getBoolean("IF_APP_LAUNCH_FIRST", false);

        if (!isFirstTimeAppLaunched) {
            SharedPreferences.Editor editor = context.getSharedPreferences("CHECK_IF_APP_LAUNCH_FIRST_PREFS", Context.MODE_PRIVATE).edit();
            editor.putBoolean("IF_APP_LAUNCH_FIRST", true);
            editor.apply();
            isFirstTime = true;
        }
        return isFirstTime;
    }

    /**
     * Stores the flag that isUserAgeCalculated reads back, where an unset flag reads as false.
     */
    public static void ageCalculated(Activity activity, boolean isSet) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("CHECK_IF_AGE_SELECTED_PREFS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("IS_AGE_SELECTED", isSet);
        editor.apply();
    }

    public static boolean isUserAgeCalculated(Activity activity) {
        return activity.getSharedPreferences("CHECK_IF_AGE_SELECTED_PREFS", Context.MODE_PRIVATE).getBoolean("IS_AGE_SELECTED", false);
    }

    /**
     * Stores the age as an int in its own preferences file.
     */
    public static void setUserAge(Activity activity, int userAge) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("USER_AGE_SELECTED_PREFS", Context.MODE_PRIVATE).edit();
        editor.putInt("USER_AGE", userAge);
        editor.apply();
    }

    /**
     * Returns 0 when no age was ever stored, so a stored 0 cannot be told apart from an unset
     * value.
     */
    public static int getUserAge(Activity activity) {
        return activity.getSharedPreferences("USER_AGE_SELECTED_PREFS", Context.MODE_PRIVATE).getInt("USER_AGE", 0);
    }

    /**
     * Width in pixels from the default display's metrics; any exception gives 0.
     */
    public static int getWidth(Activity activity) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            defaultDisplay.getMetrics(metrics);
            return metrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Height in pixels, read the same way; any exception gives 0.
     */
    public static int getHeight(Activity activity) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            defaultDisplay.getMetrics(metrics);
            return metrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Keeps the text after the last dot, or the whole string if there is no dot; for example
     * "a.b.Foo" gives "Foo". One exact segment value, ignoring case, is replaced by a fixed code.
     * Otherwise only the first listed long name found inside the segment is replaced by its short
     * form, and the two spellings of one name both map to the same short form. A null input throws
     * inside the try and returns "".
     */
    public static String shortenHouseAdPackageName(String pkgName) {
        try {
            String pkg = pkgName.substring(pkgName.lastIndexOf(".") + 1);
            if (pkg.equalsIgnoreCase("nordedex"))
                pkg = "cbjr";
            if (pkg.contains("superbheem")) {
                pkg = pkg.replaceAll("superbheem", "sb");
            } else if (pkg.contains("mightyraju")) {
                pkg = pkg.replaceAll("mightyraju", "mr");
            } else if (pkg.contains("chhotabheem")) {
                pkg = pkg.replaceAll("chhotabheem", "cb");
            } else if (pkg.contains("chotabheem")) {
                pkg = pkg.replaceAll("chotabheem", "cb");
            } else if (pkg.contains("motupatlu")) {
                pkg = pkg.replaceAll("motupatlu", "mp");
            }
            return pkg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Type names to pass as the type argument of getResId.
     */
    public static class ResourceType {
        public static final String RAW = "raw";
        public static final String DRAWABLE = "drawable";
        public static final String STRING = "string";
        public static final String ID = "id";
        public static final String LAYOUT = "layout";
        public static final String STYLEABLE = "styleable";
        public static final String COLOR = "color";
        public static final String STYLE = "style";
        public static final String DIMEN = "dimen";
    }
}
