package com.norrino.gyrocompass;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Test host fix: registering for a sensor that the device lacks (null) fails, as on Android;
 * Robolectric's sensor manager reports success.
 */
@Implements(SensorManager.class)
public class SensorManagerNullSensorShadow extends ShadowSensorManager {

    @Override
    @Implementation
    protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
        return sensor != null && super.registerListener(listener, sensor, rate);
    }
}
