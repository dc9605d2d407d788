package com.norrino.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {
    private LocationManager locationManager;
    private LocationPlugin plugin;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationPlugin.instance = null;
        plugin = LocationPlugin.getInstance(context);
    }

    private static Location fix(String provider, long time, float accuracy, double latitude) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        location.setLongitude(latitude / 2);
        location.setAltitude(100);
        return location;
    }

    /** Location updates arrive on the plug-in's own thread. */
    private static void deliver() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void startSeedsFromLastKnownAndTakesBetterFixes() {
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(plugin.IsLocationAvailable());
        assertTrue(plugin.EnabledByUser());
        assertFalse(plugin.HasLocation());

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 1_000_000, 10, 10));
        plugin.Start(5);
        assertTrue(plugin.HasLocation());
        assertEquals(10, plugin.GetLatitude(), 0);

        Location better = fix(LocationManager.GPS_PROVIDER, 1_060_000, 5, 20);
        shadowOf(locationManager).simulateLocation(better);
        deliver();
        assertEquals(20, plugin.GetLatitude(), 0);
        assertEquals(10, plugin.GetLongitude(), 0);
        assertEquals(100, plugin.GetAltitude(), 0);
        assertEquals(1_060_000, plugin.GetTime());

        // Older but more accurate, within two minutes: taken. Robolectric delivers a fix only when
        // it comes at least the requested 1000 ms after the last one by its elapsed-time clock.
        Location olderMoreAccurate = fix(LocationManager.GPS_PROVIDER, 1_000_000, 1, 30);
        olderMoreAccurate.setElapsedRealtimeNanos(2_000_000_000L);
        shadowOf(locationManager).simulateLocation(olderMoreAccurate);
        deliver();
        assertEquals(30, plugin.GetLocation().getLatitude(), 0);

        plugin.Stop();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(plugin.IsLocationAvailable());
    }

    @Test
    public void betterLocationRules() {
        Location current = fix("gps", 1_000_000, 50, 0);
        assertTrue(plugin.isBetterLocation(current, null));
        // More than two minutes newer wins, more than two minutes older loses, whatever the accuracy.
        assertTrue(plugin.isBetterLocation(fix("network", 1_120_001, 900, 0), current));
        assertFalse(plugin.isBetterLocation(fix("gps", 879_999, 1, 0), current));
        // Within two minutes: more accurate wins even when older.
        assertTrue(plugin.isBetterLocation(fix("network", 990_000, 40, 0), current));
        // Newer and no less accurate wins; the truncated delta of 0.9 m counts as no less accurate.
        assertTrue(plugin.isBetterLocation(fix("network", 1_000_001, 50.9f, 0), current));
        // Newer and less accurate only from the same provider, and not by more than 200 m.
        assertTrue(plugin.isBetterLocation(fix("gps", 1_000_001, 250, 0), current));
        assertFalse(plugin.isBetterLocation(fix("network", 1_000_001, 250, 0), current));
        assertFalse(plugin.isBetterLocation(fix("gps", 1_000_001, 251, 0), current));
        assertFalse(plugin.isBetterLocation(fix("gps", 999_999, 60, 0), current));
    }

    @Test
    public void startAfterARefusedStartRequestsUpdatesAndStopEndsItsThread() throws Exception {
        // With location off no provider fits the criteria, and the request is refused.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        plugin.Start(5);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        plugin.Start(5);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        Field looper = LocationPlugin.class.getDeclaredField("looper");
        looper.setAccessible(true);
        Thread updates = ((Looper) looper.get(plugin)).getThread();
        plugin.Stop();
        updates.join(5000);
        assertFalse(updates.isAlive());
    }
}
