package com.norrino.gyrocompass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SensorPluginTest {
    private SensorManager sensorManager;

    @Before
    public void setUp() throws Exception {
        Field instance = SensorPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Opens the activity, with these sensors on the device, and makes the plug-in. */
    private SensorPlugin start(int... sensorTypes) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        for (int type : sensorTypes) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        return SensorPlugin.getInstance();
    }

    private SensorPlugin startWithAllSensors() {
        return start(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY);
    }

    private void send(int type, double seconds, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(type)).setValues(values)
                .setTimestamp((long) (seconds * 1e9)).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }

    @Test
    public void readingsAreFilteredByTheTimeBetweenSamples() {
        SensorPlugin plugin = start(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY);
        assertTrue(plugin.GyroAvailable());
        assertFalse(plugin.HasGameRotation());
        assertTrue(plugin.MagneticAvailable());
        plugin.ResetFilter();

        send(Sensor.TYPE_ACCELEROMETER, 1, 1, 2, 3);
        send(Sensor.TYPE_ACCELEROMETER, 1.05, 3, 2, 1);
        assertArrayEquals(new float[]{1.5f, 2, 2.5f}, plugin.Acceleration(), 1e-4f);
        send(Sensor.TYPE_GRAVITY, 1, 0, 0, 9.8f);
        send(Sensor.TYPE_GRAVITY, 1.01, 0, 9.8f, 0);
        // 10 ms gives the lowest weight, a tenth.
        assertArrayEquals(new float[]{0, 0.98f, 8.82f}, plugin.Gravity(), 1e-4f);
        send(Sensor.TYPE_MAGNETIC_FIELD, 1, 0, 20, -40);
        assertArrayEquals(new float[]{0, 20, -40}, plugin.Magnetic(), 1e-4f);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, plugin.MagneticAccuracy());
        plugin.onAccuracyChanged(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_LOW, plugin.MagneticAccuracy());
        send(Sensor.TYPE_GYROSCOPE, 1, 0.1f, 0.2f, 0.3f);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, plugin.RotationRate(), 0f);

        // A quarter turn about z; a later sample 10 ms on moves a tenth of the way back.
        float half = (float) Math.sqrt(0.5);
        send(Sensor.TYPE_ROTATION_VECTOR, 1, 0, 0, half);
        assertArrayEquals(new double[]{0, 0, half, half}, plugin.GyroRotation(), 1e-5);
        send(Sensor.TYPE_ROTATION_VECTOR, 1.001, 0, 0, 0);
        double angle = Math.toRadians(45) * 0.9;
        assertArrayEquals(new double[]{0, 0, Math.sin(angle), Math.cos(angle)}, plugin.GyroRotation(), 1e-4);
    }

    @Test
    public void gameRotationVectorIsPreferred() {
        SensorPlugin plugin = startWithAllSensors();
        assertTrue(plugin.HasGameRotation());
        assertTrue(plugin.GyroAvailable());
        plugin.ResetFilter();
        send(Sensor.TYPE_ROTATION_VECTOR, 1, 0, 0, (float) Math.sqrt(0.5));
        assertArrayEquals(new double[]{0, 0, 0, 1}, plugin.GyroRotation(), 0);
    }

    @Test
    public void axesAreRemappedOnALandscapeDevice() {
        // A device whose natural orientation is landscape, held upright.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SensorPlugin plugin = startWithAllSensors();
        assertTrue(plugin.NeedToRemapOrientation());
        plugin.ResetFilter();
        send(Sensor.TYPE_ACCELEROMETER, 1, 1, 2, 3);
        assertArrayEquals(new float[]{2, -1, 3}, plugin.Acceleration(), 0f);
        send(Sensor.TYPE_GYROSCOPE, 1, 1, 2, 3);
        assertArrayEquals(new float[]{2, -1, 3}, plugin.RotationRate(), 0f);
        // The identity rotation seen from the landscape axes is a quarter turn about z.
        send(Sensor.TYPE_GAME_ROTATION_VECTOR, 1, 0, 0, 0);
        double[] q = plugin.GyroRotation();
        assertEquals(Math.sqrt(0.5), Math.abs(q[2]), 1e-5);
        assertEquals(Math.sqrt(0.5), Math.abs(q[3]), 1e-5);
    }

    @Test
    public void headingFollowsGravityMagneticAndDeclination() {
        SensorPlugin plugin = startWithAllSensors();
        plugin.ResetFilter();
        float longitude = -105, latitude = 40, altitude = 1600;
        plugin.RefreshDeclination(longitude, latitude, altitude);
        float declination = new GeomagneticField(latitude, longitude, altitude,
                System.currentTimeMillis()).getDeclination();
        assertEquals(declination, plugin.MagneticDeclination(), 0.01f);

        send(Sensor.TYPE_MAGNETIC_FIELD, 1, 0, 20, -40);
        assertEquals(0f, plugin.Heading(), 0f);
        send(Sensor.TYPE_GRAVITY, 1, 0, 0, 9.8f);
        assertEquals(declination, plugin.Heading(), 0.01f);
        // Facing east, magnetic north lies to the device's left.
        send(Sensor.TYPE_MAGNETIC_FIELD, 2, -20, 0, -40);
        assertEquals(90 + declination, plugin.Heading(), 0.01f);

        plugin.Stop();
        send(Sensor.TYPE_MAGNETIC_FIELD, 3, 0, 20, -40);
        assertEquals(90 + declination, plugin.Heading(), 0.01f);
    }

    @Test
    public void controlResetsFiltersListenersAndLocation() {
        SensorPlugin plugin = startWithAllSensors();
        send(Sensor.TYPE_ACCELEROMETER, 1, 1, 2, 3);
        plugin.ResetFilter();
        assertArrayEquals(new float[]{0, 0, -1}, plugin.Acceleration(), 0f);
        assertArrayEquals(new float[]{0, 0, -1}, plugin.Gravity(), 0f);
        assertArrayEquals(new float[]{0, 0, -1}, plugin.Magnetic(), 0f);
        assertArrayEquals(new double[]{0, 0, 0, 1}, plugin.GyroRotation(), 0);
        assertEquals(-1, plugin.MagneticAccuracy());

        plugin.Stop();
        assertFalse(shadowOf(sensorManager).hasListener(plugin));
        send(Sensor.TYPE_ACCELEROMETER, 2, 5, 5, 5);
        assertArrayEquals(new float[]{0, 0, -1}, plugin.Acceleration(), 0f);
        plugin.Resume();
        assertTrue(shadowOf(sensorManager).hasListener(plugin, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)));
        send(Sensor.TYPE_ACCELEROMETER, 3, 5, 5, 5);
        assertArrayEquals(new float[]{5, 5, 5}, plugin.Acceleration(), 0f);

        LocationManager locationManager = (LocationManager) UnityPlayer.currentActivity
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        plugin.StartLocationManager();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(plugin.locationListener));
        assertTrue(plugin.handlerThread.isAlive());
        plugin.StopLocationManager();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(plugin.locationListener));
    }
}
