/*
 * Runs as a plain program: main hands this class to JUnitCore, which starts the Robolectric runner
 * for the single test and turns its outcome into the exit status. playUnitysPart builds one
 * activity, publishes it through UnityPlayer.currentActivity, then calls the plug-ins one after
 * another, replaying by hand each event a real device or engine would deliver. After each call,
 * print echoes only the new log lines under the STAND_INS tags, tracked by the logsShown cursor.
 * The order matters: events are injected and loopers idled between a call and the read of its
 * result.
 */
package com.norrino.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.norrino.appindexing.AppIndexing;
import com.norrino.applicationactivity.ApplicationActivity;
import com.norrino.calendarplugin.CalendarPlugin;
import com.norrino.calendarplugin.Localization;
import com.norrino.calendarplugin.PlatformApi;
import com.norrino.cameraviewplugin.CameraViewPlugin;
import com.norrino.common.SharePlugin;
import com.norrino.common.TextToSpeechPlugin;
import com.norrino.common.obbaccesspermissionplugin.ObbPermissionFragment;
import com.norrino.edittext.EditTextPlugin;
import com.norrino.edittext.EditTextPluginCallback;
import com.norrino.gyrocompass.SensorPlugin;
import com.norrino.location.LocationPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * The start: plays the part of Unity's scripts (and of the native calendar library) under
 * Robolectric, calling each plug-in once and printing what it gives back. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Log tags whose lines print echoes; lines under any other tag are skipped but still counted
     * when the cursor moves.
     */
    private static final List<String> STAND_INS = List.of("UnityPlayer", "FirebaseUserActions",
            "CalendarPluginJNI", "ApplicationActivityJNI");
    /**
     * Index into ShadowLog.getLogs() of the first line not yet considered; only print moves it, so
     * it relies on that list only growing during the test.
     */
    private int logsShown = 0;

    /**
     * Lets the Robolectric test start from an ordinary main method rather than from a test tool.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Example.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only when every test passed and 1 otherwise; the stack traces of
        // any failures are printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints a result, then what the stand-ins logged since the last print. */
    private void print(String what, Object value) {
        System.out.println(what + ": " + value);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // The sublist from the cursor to the current size holds just the new lines: with 3 lines
        // already handled and 5 logged, items 3 and 4 are checked.
        for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
            if (STAND_INS.contains(item.tag)) {
                System.out.println("    [" + item.tag + "] " + item.msg);
            }
        }
        // The cursor moves past every new line, shown or not, so a line under another tag is never
        // looked at again.
        logsShown = logs.size();
    }

    /**
     * Idles every looper Robolectric tracks, not just the main one, so callbacks posted to
     * background handler threads also run.
     */
    private static void idleAllLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void playUnitysPart() throws Exception {
        // setup drives the activity through its lifecycle until it is resumed and visible; every
        // plug-in below then works against this one activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-ins created without an activity argument are only set up after this static has
        // been assigned.
        UnityPlayer.currentActivity = activity;

        CameraViewPlugin camera = new CameraViewPlugin();
        camera.Init("CameraView");
        camera.SetVisibility(true);
        // No camera is registered with the camera service here, so the value printed is whatever
        // the plug-in reports for a missing camera.
        print("camera view: GetMinIso (no camera on this host)", camera.GetMinIso());

        EditTextPlugin text = new EditTextPlugin();
        // Each callback prints indented, so field events show up under the print line of the call
        // that caused them.
        text.Init(new EditTextPluginCallback() {
            public void onReturn() {
                System.out.println("    text field callback: return");
            }

            public void onTextChanged(String changed) {
                System.out.println("    text field callback: text " + changed);
            }

            public void onFocusChanged(boolean hasFocus) {
                System.out.println("    text field callback: focus " + hasFocus);
            }
        });
        text.SetText("Orion");
        print("text field: GetText", text.GetText());

        // The file is written into the activity's files directory before sharing, so
        // openSharePanel receives the path of a file that exists.
        File note = new File(activity.getFilesDir(), "note.txt");
        try (FileWriter writer = new FileWriter(note)) {
            writer.write("Tonight's sky");
        }
        SharePlugin.getInstance(activity).openSharePanel("Sky", "Tonight", note.getPath(), "text/plain");
        // getNextStartedActivity returns the intent the share call launched, or null if nothing
        // was started.
        print("sharing: started", shadowOf(activity).getNextStartedActivity());

        // Declaring the default locale available makes Robolectric's text-to-speech engine report
        // support for it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        TextToSpeechPlugin speech = TextToSpeechPlugin.getInstance();
        print("text to speech: start", speech.start(activity));
        // The engine's part: its initialisation succeeds.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // speak is called only after onInit has been delivered by hand, so the plug-in sees an
        // engine that reported success.
        print("text to speech: speak", speech.speak("Hello"));

        ObbPermissionFragment permission = ObbPermissionFragment.getInstance();
        // The main looper is idled before and after the check, so tasks posted to the main thread
        // around it have run before moving on.
        shadowOf(Looper.getMainLooper()).idle();
        print("storage permission: checkPermissionsAndShowAlert", permission.checkPermissionsAndShowAlert());
        shadowOf(Looper.getMainLooper()).idle();

        // The device's part: it has these sensors and sends one sample of each.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The sensors are added before the plug-in is obtained, so they already exist whenever it
        // looks them up.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        SensorPlugin sensorPlugin = SensorPlugin.getInstance();
        sensorPlugin.ResetFilter();
        sensorPlugin.RefreshDeclination(-105, 40, 1600);
        // Both samples carry a timestamp of one second, given in nanoseconds; gravity lies
        // entirely on the z axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{-20, 0, -40}).setTimestamp(1_000_000_000L).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY))
                .setValues(new float[]{0, 0, 9.8f}).setTimestamp(1_000_000_000L).build());
        print("sensors: Heading (facing east, with declination)", sensorPlugin.Heading());

        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are both switched on before Start.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationPlugin location = LocationPlugin.getInstance(activity);
        location.Start(10);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0);
        fix.setLongitude(-105.0);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // simulateLocation hands the fix to the registered listeners; idling every looper then
        // runs any listener whose callbacks arrive through a handler.
        idleAllLoopers();
        print("location: GetLatitude", location.GetLatitude());

        AppIndexing indexing = new AppIndexing();
        indexing.startAction("Mars", "The red planet", "app://sky/mars");
        indexing.endAction("Mars", "The red planet", "app://sky/mars");
        print("app indexing: startAction, endAction", "done");

        // The native side calls register, whatever its access.
        ApplicationActivity screenshots = ApplicationActivity.getInstance(activity);
        // getDeclaredMethod together with setAccessible reaches register whatever its access
        // modifier; invoke passes no arguments.
        Method register = ApplicationActivity.class.getDeclaredMethod("register");
        register.setAccessible(true);
        register.invoke(screenshots);
        print("screenshot detection: register", "done");

        CalendarPlugin.initialize(activity.getApplicationContext());
        CalendarPlugin.requestNotifications();
        // requestNotifications only posts its work to the main looper (CalendarPluginTest shows
        // nothing logged before an idle), so the idle runs it before the print.
        shadowOf(Looper.getMainLooper()).idle();
        print("calendar bridge: initialize, requestNotifications", "done");

        // The native library's part: it calls these back.
        PlatformApi platform = new PlatformApi(activity.getApplicationContext());
        print("PlatformApi.getTimeZoneOffset(Asia/Kolkata)", platform.getTimeZoneOffset("Asia/Kolkata"));
        // The default locale is switched to German before the Localization is built, and it is not
        // restored afterwards.
        Locale.setDefault(Locale.GERMANY);
        Localization localization = new Localization(activity.getApplicationContext());
        print("Localization.getActiveLanguage", localization.getActiveLanguage());
        print("Localization.localize(Hello), from the app's tables", localization.localize("Hello"));
    }
}
