/*
 * Static logging helpers that send messages to Android's log under one app tag and can also append
 * some of them to a text file. setLogLevel should run first: it reads the SDK's show-log setting,
 * records the folder used for the file, sets the per-level flags, and sets Flurry and analytics
 * logging to match. Each logging method returns its input, so a call can wrap a value inline.
 * Caller class and method names come from the stack trace.
 */
package in.co.cc.nsdk.utils;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.analytics.NordedexAnalytics;
import in.co.cc.nsdk.fcm.payload.AppConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class NLog {
    private static final boolean sEnableCallerClassName = true;
    private static final String sFileName = "Logs.txt";
    private static boolean sShowError = true;
    private static boolean sShowWarn = true;
    private static boolean sShowInfo = true;
    private static boolean sShowDebug = true;
    private static boolean sShowVerbose = true;
    private static boolean sEnableFileLogging = false;
    /**
     * Starts false, so until setLogLevel reads the config, only wtf reaches Logcat.
     */
    private static boolean showLogs = false;
    /**
     * Null until setLogLevel runs; writeToFile builds the log file path from it.
     */
    private static File sLogDir;

    public static void enableFileLogging(boolean enable) {
        sEnableFileLogging = enable;
    }

    // Levels: 0 = error, 1 = warn, 2 = info, 3 = debug, 4 = verbose, 5 = Flurry logging off
    public static void setLogLevel(Context context, int logLevel) {
        showLogs = NAZARASDK.AppConfig.isShowLog(context);
        sLogDir = context.getFilesDir();
        sShowError = false;
        sShowWarn = false;
        sShowInfo = false;
        sShowDebug = false;
        sShowVerbose = false;
        // Each level falls through to enable all less verbose levels
        switch (logLevel) {
            case 4:
                sShowVerbose = true;
            case 3:
                sShowDebug = true;
            case 2:
                sShowInfo = true;
            case 1:
                sShowWarn = true;
            case 0:
                sShowError = true;
                break;
            // Level 5 and any unknown value end here with every flag false, although e and wtf
            // still log because they ignore these flags.
            default:
                break;
        }
        // Analytics logging follows the error flag, so it is off only for levels outside 0 to 4.
        NordedexAnalytics.getInstance().enableLog(sShowError);
        switch (logLevel) {
            case 0:
                FlurryAgent.setLogLevel(android.util.Log.ERROR);
                break;
            case 1:
                FlurryAgent.setLogLevel(android.util.Log.WARN);
                break;
            case 2:
                FlurryAgent.setLogLevel(android.util.Log.INFO);
                break;
            case 3:
                FlurryAgent.setLogLevel(android.util.Log.DEBUG);
                break;
            case 4:
                FlurryAgent.setLogLevel(android.util.Log.VERBOSE);
                break;
            case 5:
                // No case here turns Flurry logging back on, so a later call with levels 0 to 4
                // only changes its level.
                FlurryAgent.setLogEnabled(false);
                break;
            default:
                break;
        }

    }

    /**
     * Checks only showLogs, not sShowError, so errors print at every level once the config allows
     * logs.
     */
    public static String e(String pError) {

        if (showLogs) {
            Log.e(AppConstants.APPTAG, getCallerClassName() + "-" + pError);
        }

        return pError;
    }

    public static int e(Context pContext, int pErrorResourceId) {
        if (pContext != null) {
            if (showLogs) {
                try {
                    // Uses the caller name as the tag instead of the app tag, and the file gets
                    // the resource id rather than its text.
                    android.util.Log.e(getCallerClassName(), pContext.getString(pErrorResourceId));
                    writeToFile(getCallerClassName() + " : " + pErrorResourceId);
                } catch (Throwable e) {
                    // Also reached when getString fails on an unknown resource id, so a bad id
                    // never escapes to the caller.
                    Log.e(AppConstants.APPTAG, "Error while reporting error, having a bad day?");
                }
            }
        }

        return pErrorResourceId;
    }


    public static String d(String pDebug) {

        if (sShowDebug && showLogs) {
            android.util.Log.d(AppConstants.APPTAG, getCallerClassName() + ":" + pDebug);
        }

        return pDebug;
    }

    public static String v(String pVerbose) {
        if (sShowVerbose && showLogs) {
            android.util.Log.v(AppConstants.APPTAG, getCallerClassName() + ":"
                    + pVerbose);
        }

        return pVerbose;
    }

    public static String i(String pInfo) {

        if (sShowInfo && showLogs) {
            android.util.Log.i(AppConstants.APPTAG, getCallerClassName() + ":" + pInfo);
        }

        return pInfo;
    }

    public static int i(Context pContext, int pInfoResourceId) {
        if (pContext != null) {
            if (sShowInfo && showLogs) {
                try {
                    android.util.Log.i(AppConstants.APPTAG, getCallerClassName() + ":" + pContext.getString(pInfoResourceId));
                    writeToFile(getCallerClassName() + " : " + pInfoResourceId);
                } catch (Throwable e) {
                    Log.e(AppConstants.APPTAG, "Error while reporting error, having a bad day?");
                }
            }
        }

        return pInfoResourceId;
    }

    public static String w(String pWarn) {
        if (sShowWarn && showLogs) {
            android.util.Log.w(AppConstants.APPTAG, getCallerClassName() + ":"
                    + pWarn);
            // Warnings are the only level-gated messages written to the file as text.
            writeToFile(getCallerClassName() + " : " + pWarn);
        }

        return pWarn;
    }

    /**
     * Ignores both showLogs and the level flags; the caller name and message are joined with no
     * separator.
     */
    public static String wtf(String pWtf) {
        android.util.Log.wtf(AppConstants.APPTAG, getCallerClassName() + pWtf);
        writeToFile(getCallerClassName() + " : " + pWtf);
        return pWtf;
    }

    public static String getCallerClassName() {
        if (sEnableCallerClassName) {
            // Index 0 is this method and index 1 is the NLog method that called it, so index 2 is
            // the code that called NLog.
            return "CCUNIQUE" + new Exception().getStackTrace()[2].getClassName() + " "
                    + new Exception().getStackTrace()[2].getMethodName();
        } else {
            return "";
        }

    }

    public static String getCallerFileName() {
        return new Exception().getStackTrace()[2].getFileName() + " "
                + new Exception().getStackTrace()[2].getMethodName();
    }

    /**
     * Synchronized so entries from different threads don't interleave in the file.
     */
    private static synchronized void writeToFile(String value) {
        if (!sEnableFileLogging)
            return;
        try {

            // The second argument opens in append mode. The file is in the app's files folder, as
            // given by the context of setLogLevel.
            FileWriter fw = new FileWriter(new File(sLogDir, sFileName), true);
            BufferedWriter bw = new BufferedWriter(fw);

            // Each entry gets two line breaks before it and one after.
            bw.write("\n\n" + value);
            bw.newLine();
            bw.close();

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the message unchanged without logging it anywhere.
     */
    public static String l(String pLog) {
        return pLog;
    }
}
