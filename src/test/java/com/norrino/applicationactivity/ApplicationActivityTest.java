/*
 * Verifies that ApplicationActivity forwards a screen capture to the native side after register,
 * and forwards nothing after unregister. captureScreen reproduces the system's notification by
 * reaching into private Activity fields. screenshots counts the lines logged under the
 * ApplicationActivityJNI tag, one for each capture that got through. The test captures, checks the
 * count is 1, unregisters, captures again and checks that the count is unchanged.
 */
package com.norrino.applicationactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {

    /** Plays the system's part: the activity's screen-capture observer is told of a capture. */
    private static void captureScreen(Activity activity) throws Exception {
        // The private field and method names belong to the framework classes Robolectric loads;
        // each lookup throws if a name is absent.
        Field handlerField = Activity.class.getDeclaredField("mScreenCaptureCallbackHandler");
        handlerField.setAccessible(true);
        Object handler = handlerField.get(activity);
        Field observerField = handler.getClass().getDeclaredField("mObserver");
        observerField.setAccessible(true);
        Object observer = observerField.get(handler);
        Method captured = observer.getClass().getDeclaredMethod("onScreenCaptured");
        captured.setAccessible(true);
        captured.invoke(observer);
        // The main looper is idled so that a callback posted there has run before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int screenshots() {
        return ShadowLog.getLogsForTag("ApplicationActivityJNI").size();
    }

    @Test
    public void screenCaptureReachesNativeUntilUnregistered() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationActivity applicationActivity = ApplicationActivity.getInstance(activity);
        applicationActivity.register();

        captureScreen(activity);
        assertEquals(1, screenshots());
        // The message is the method name followed by a single space, with nothing after it.
        assertEquals("OnTakeScreenshot ", ShadowLog.getLogsForTag("ApplicationActivityJNI").get(0).msg);

        applicationActivity.unregister();
        // A capture after unregister must leave the count at 1.
        captureScreen(activity);
        assertEquals(1, screenshots());
    }
}
