/*
 * Checks what NLog writes to logcat and to a file. The showLog flag of the preference singleton
 * and the level set by setLogLevel gate each call. Messages carry a CCUNIQUE marker followed by
 * the calling class and method. Each test resets the singleton and clears ShadowLog first;
 * tearDown turns file logging off and deletes Logs.txt so file output does not leak into later
 * tests.
 */
package in.co.cc.nsdk.utils;

import android.content.Context;
import android.util.Log;

import in.co.cc.nsdk.SPManagerTest;
import in.co.cc.nsdk.analytics.NordedexAnalytics;
import in.co.cc.nsdk.fcm.payload.AppConstants;
import in.co.cc.nsdk.managers.SPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NLogTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        SPManagerTest.resetSPManager();
        context = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // File logging is switched off before the file is deleted so no later write recreates it.
        NLog.enableFileLogging(false);
        new File(context.getFilesDir(), "Logs.txt").delete();
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppConstants.APPTAG)) {
            messages.add(item.type + " " + item.msg);
        }
        return messages;
    }

    @Test
    public void showLogToggleAndLevelDecideWhatReachesLogcat() {
        SPManager.getInstance(context).setShowLog(true);
        // At level 2 info and error pass and debug is dropped. Info joins caller and text with ":"
        // and error with "-", as the expected strings show.
        NLog.setLogLevel(context, 2);
        NLog.i("info");
        NLog.d("debug");
        NLog.e("error");
        String caller = "CCUNIQUE" + NLogTest.class.getName() + " showLogToggleAndLevelDecideWhatReachesLogcat";
        assertEquals(java.util.Arrays.asList(Log.INFO + " " + caller + ":info", Log.ERROR + " " + caller + "-error"),
                messages());
    }

    @Test
    public void withTheToggleOffOnlyWtfWrites() {
        // With the toggle off, error, warn and verbose are all dropped even at level 4; only wtf
        // is written, at ASSERT priority.
        SPManager.getInstance(context).setShowLog(false);
        NLog.setLogLevel(context, 4);
        NLog.e("error");
        NLog.w("warn");
        NLog.v("verbose");
        NLog.wtf("boom");
        List<String> messages = messages();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith(Log.ASSERT + " CCUNIQUE") && messages.get(0).endsWith("boom"));
    }

    @Test
    public void analyticsEventsAreLoggedOnlyWhileSetLogLevelTurnedTheirLogOn() {
        SPManager.getInstance(context).setShowLog(true);
        // Level 5 keeps analytics event logging off and level 0 turns it on, so only the second
        // event is logged. It ends with "logEvent", the name and the map's toString.
        NLog.setLogLevel(context, 5);
        NordedexAnalytics.getInstance().logEvent("hidden", Collections.singletonMap("k", "v"));
        assertTrue(messages().isEmpty());
        NLog.setLogLevel(context, 0);
        NordedexAnalytics.getInstance().logEvent("shown", Collections.singletonMap("k", "v"));
        List<String> messages = messages();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).endsWith("logEvent shown {k=v}"));
    }

    @Test
    public void fileLoggingAppendsEntriesToLogsTxt() throws Exception {
        SPManager.getInstance(context).setShowLog(true);
        NLog.setLogLevel(context, 1);
        NLog.enableFileLogging(true);
        NLog.w("first");
        NLog.w("second");
        // Each entry is two newlines, the caller with " : ", the text and the platform line
        // separator. The second call appends rather than overwrites.
        String text = new String(Files.readAllBytes(new File(context.getFilesDir(), "Logs.txt").toPath()), StandardCharsets.UTF_8);
        String caller = "CCUNIQUE" + NLogTest.class.getName() + " fileLoggingAppendsEntriesToLogsTxt : ";
        String nl = System.lineSeparator();
        assertEquals("\n\n" + caller + "first" + nl + "\n\n" + caller + "second" + nl, text);
    }
}
