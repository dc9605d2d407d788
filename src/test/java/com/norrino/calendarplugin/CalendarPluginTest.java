/*
 * Checks that CalendarPlugin's static entry points reach the native library in the order they were
 * called, with their string arguments passed through unchanged. It also checks that
 * requestNotifications defers its native call to the main looper. nativeCalls reads the lines
 * logged under the CalendarPluginJNI tag and is also used by PlatformApiTest's download checks.
 */
package com.norrino.calendarplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CalendarPluginTest {

    /** What the native stand-in logged, one line a call. */
    static List<String> nativeCalls() {
        return ShadowLog.getLogsForTag("CalendarPluginJNI").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void callsReachTheNativeLibrary() {
        Context context = RuntimeEnvironment.getApplication();
        CalendarPlugin.initialize(context);
        CalendarPlugin.initializeCalculator("{\"lat\":1}", "{}", "[]", "{\"w\":2}");
        CalendarPlugin.testPlatformAsyncMethods();
        CalendarPlugin.testLocalizationMethods();
        CalendarPlugin.testPlatformMethods();

        // initialize logs the context's toString, so the expected line is built from the same
        // context object.
        assertEquals(List.of("initialize " + context,
                "initializeCalculator {\"lat\":1} {} [] {\"w\":2}",
                "testPlatformAsyncMethods", "testLocalizationMethods", "testPlatformMethods"),
                nativeCalls());
    }

    @Test
    public void notificationsUpdateLaterOnTheMainLooper() throws InterruptedException {
        // The call runs on a separate thread and is joined, so it has returned before the check;
        // nothing may be logged until the main looper runs the posted update.
        Thread caller = new Thread(CalendarPlugin::requestNotifications);
        caller.start();
        caller.join();
        assertTrue(nativeCalls().isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("updateNotifications"), nativeCalls());
    }
}
