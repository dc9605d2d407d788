/*
 * Reads Android motion and magnetic sensors for a Unity host, smooths each stream and keeps the
 * latest values in arrays that the getters return as they are. A single lazily created instance
 * registers itself as the listener, and onSensorChanged dispatches each event by sensor type. When
 * the display is flagged, it swaps the X and Y axes, then blends the sample into the stored value
 * with a factor based on the time since that stream's previous sample. Rotation vectors become
 * quaternions that are slerped into gyro, and gravity and magnetic vectors feed Heading, which
 * adds a declination computed from a supplied location.
 */
package com.norrino.gyrocompass;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class SensorPlugin implements SensorEventListener
{

	protected final static String LogTag = "SensorPlugin";
	/**
	 * Created on the first getInstance call and never cleared, so every caller shares one set of
	 * arrays and one State.
	 */
	private static SensorPlugin instance;
	/**
	 * Quaternion stored as x, y, z, w with the scalar at index 3, matching QuaternionFromMatrix
	 * and the identity that ResetFilter writes.
	 */
	double[] gyro = new double[4];
	float[] acceleration = new float[3];
	float[] magnetic = new float[3];
	float[] gravity = new float[3];
	/**
	 * Copied straight from gyroscope events, with no smoothing.
	 */
	float[] rotationRate = new float[3];
	/**
	 * Degrees; stays 0 until RefreshDeclination runs.
	 */
	float magneticDeclination;
	/**
	 * Last computed heading; Heading returns this unchanged when no rotation matrix can be built.
	 */
	float heading;
	State state = new State();
	/**
	 * Set by a successful game rotation vector registration or by the first game rotation event;
	 * while true, plain rotation vector events are ignored.
	 */
	boolean hasGameRotation = false;
	boolean gyroAvailable = false;
	boolean magneticAvailable = false;
	/**
	 * Computed once in the constructor; Resume does not recompute it.
	 */
	boolean needToRemapOrientation = false;
	private SensorManager mSensorManager = null;
	LocationManager locationManager = null;
	Criteria criteria;
	HandlerThread handlerThread;
	private Looper looper;
	/**
	 * Location fixes are ignored here; the callbacks only log provider changes.
	 */
	LocationListener locationListener = new LocationListener()
	{
		public void onLocationChanged(Location newLocation)
		{
		}

		public void onProviderDisabled(String provider)
		{
			Log.i(LogTag, provider + " disabled");
		}

		public void onProviderEnabled(String provider)
		{
			Log.i(LogTag, provider + " enabled");
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			Log.i(LogTag, provider + " " + status);
		}
	};

	private SensorPlugin()
	{
		// Requires UnityPlayer.currentActivity to be set before the first getInstance call.
		mSensorManager = (SensorManager) UnityPlayer.currentActivity.getSystemService(Activity.SENSOR_SERVICE);
		RegisterListeners();
		needToRemapOrientation = NeedToRemapOrientation();
	}

	public static SensorPlugin getInstance()
	{
		if (instance == null)

		{
			instance = new SensorPlugin();
		}
		return instance;
	}

	/**
	 * A failed registration is only logged, so the available flags are the only record of which
	 * streams will arrive.
	 */
	private void RegisterListeners()
	{
		if (!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
		                                     SensorManager.SENSOR_DELAY_GAME))
		{
			Log.i(LogTag, "fail register TYPE_ACCELEROMETER");
		}
		if (!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
		                                     SensorManager.SENSOR_DELAY_GAME))
		{
			Log.i(LogTag, "fail register TYPE_GYROSCOPE");
		}

		magneticAvailable = mSensorManager.registerListener(this,
		                                                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
		                                                    SensorManager.SENSOR_DELAY_GAME);
		if (!magneticAvailable)
		{
			Log.i(LogTag, "fail register TYPE_MAGNETIC_FIELD");
		}

		// The game rotation vector is tried first; the plain rotation vector is registered only as
		// a fallback, and either success marks gyro output as available.
		gyroAvailable = hasGameRotation = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(
				Sensor.TYPE_GAME_ROTATION_VECTOR),
		                                                                  SensorManager.SENSOR_DELAY_GAME);
		if (!hasGameRotation)
		{
			Log.i(LogTag, "fail register TYPE_GAME_ROTATION_VECTOR");
			gyroAvailable = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(
					Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
			if (!gyroAvailable)
			{
				Log.i(LogTag, "fail register TYPE_ROTATION_VECTOR");
			}
		}
		if (!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
		                                     SensorManager.SENSOR_DELAY_GAME))
		{
			Log.i(LogTag, "fail register TYPE_GRAVITY");
		}
	}

	private void UnregisterListeners()
	{
		if (mSensorManager != null)
		{
			mSensorManager.unregisterListener(this);
		}
	}

	public float[] Acceleration()
	{
		return acceleration;
	}

	public float[] Gravity()
	{
		return gravity;
	}

	public boolean GyroAvailable()
	{
		return gyroAvailable;
	}

	public double[] GyroRotation()
	{
		return gyro;
	}

	public boolean HasGameRotation()
	{
		return hasGameRotation;
	}

	public float Heading()
	{
		// gravityTime is positive only after a gravity sample has arrived since the last reset, so
		// no heading is computed from the initial placeholder vectors.
		if (state.gravityTime > 0)
		{
			float[] mR = new float[9];
			float[] mI = new float[9];
			// Uses the gravity vector, not acceleration. getRotationMatrix returns false for
			// degenerate input such as near-free-fall, and the previous heading is then kept.
			if (SensorManager.getRotationMatrix(mR, mI, gravity, magnetic))
			{
				float[] orientation = new float[3];
				SensorManager.getOrientation(mR, orientation);
				// Azimuth minus roll, in degrees, not wrapped to 0..360; e.g. azimuth 0.5 rad and
				// roll 0.1 rad give 0.4 rad, about 22.9°, and a declination of 3 makes it 25.9.
				double azimuth = Math.toDegrees(orientation[0] - orientation[2]);
				heading = (float) azimuth + magneticDeclination;
			}
		}
		return heading;
	}

	public float[] Magnetic()
	{
		return magnetic;
	}

	public int MagneticAccuracy()
	{
		return state.magneticAccuracy;
	}

	public boolean MagneticAvailable()
	{
		return magneticAvailable;
	}

	public float MagneticDeclination()
	{
		return magneticDeclination;
	}

	public boolean NeedToRemapOrientation()
	{
		Display display = ((WindowManager) UnityPlayer.currentActivity.getSystemService(Activity.WINDOW_SERVICE))
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// The size reflects the current rotation, so this is the current shape. The test is true
		// only for a landscape-natural device: 1920x1080 at ROTATION_0 gives true, while a phone
		// held sideways at 2400x1080 with ROTATION_90 gives false.
		int screenNaturalOrientation = (width > height) ? Configuration.ORIENTATION_LANDSCAPE
		                                                : Configuration.ORIENTATION_PORTRAIT;
		int currentDisplayRotation = display.getRotation();
		Log.i(LogTag, "NeedToRemapOrientation " + screenNaturalOrientation + " " + currentDisplayRotation);
		return
				(screenNaturalOrientation == Configuration.ORIENTATION_LANDSCAPE &&
						(currentDisplayRotation == Surface.ROTATION_0 || currentDisplayRotation == Surface.ROTATION_180))
						||
						(screenNaturalOrientation == Configuration.ORIENTATION_PORTRAIT &&
								(currentDisplayRotation == Surface.ROTATION_90 || currentDisplayRotation == Surface.ROTATION_270));
	}

	/**
	 * Converts a row-major 3x3 rotation matrix to x, y, z, w. It picks the trace branch or the
	 * branch of the largest diagonal term so that s stays well away from zero; the identity gives
	 * t=3, s=4, w=1 and x=y=z=0.
	 */
	void QuaternionFromMatrix(double[] q, float[] m)
	{
		double t = m[0] + m[4] + m[8];
		if (t > 0)
		{
			double s = 2.0 * Math.sqrt(t + 1.0);
			q[3] = 0.25 * s;
			q[0] = (m[7] - m[5]) / s;
			q[1] = (m[2] - m[6]) / s;
			q[2] = (m[3] - m[1]) / s;
		}
		else if ((m[0] > m[4]) & (m[0] > m[8]))
		{
			double s = 2.0 * Math.sqrt(1.0 + m[0] - m[4] - m[8]);
			q[3] = (m[7] - m[5]) / s;
			q[0] = 0.25 * s;
			q[1] = (m[1] + m[3]) / s;
			q[2] = (m[2] + m[6]) / s;
		}
		else if (m[4] > m[8])
		{
			double s = 2.0 * Math.sqrt(1.0 + m[4] - m[0] - m[8]);
			q[3] = (m[2] - m[6]) / s;
			q[0] = (m[1] + m[3]) / s;
			q[1] = 0.25 * s;
			q[2] = (m[5] + m[7]) / s;
		}
		else
		{
			double s = 2.0 * Math.sqrt(1.0 + m[8] - m[0] - m[4]);
			q[3] = (m[3] - m[1]) / s;
			q[0] = (m[2] + m[6]) / s;
			q[1] = (m[5] + m[7]) / s;
			q[2] = 0.25 * s;
		}
		// Recomputes w from the unit-length constraint, keeping its sign; if the branch produced w
		// of exactly 0, signum makes it 0.
		q[3] = Math.signum(q[3]) * Math.sqrt(Math.max(0, 1 - q[0] * q[0] - q[1] * q[1] - q[2] * q[2]));
	}

	/**
	 * Each out component depends only on the same index of q1 and q3, so out may be the same array
	 * as q1, as the rotation vector handler relies on. The result is not renormalised.
	 */
	void QuaternionSlerp(double[] q1, double[] q2, double t, double[] out)
	{
		double[] q3 = new double[4];
		// Calculate angle between them.
		double cosHalftheta = q1[0] * q2[0] + q1[1] * q2[1] + q1[2] * q2[2] + q1[3] * q2[3];

		// A negative dot product means q2 lies on the far hemisphere; negating it makes the blend
		// take the shorter arc.
		if (cosHalftheta < 0)
		{
			cosHalftheta = -cosHalftheta;
			q3[0] = -q2[0];
			q3[1] = -q2[1];
			q3[2] = -q2[2];
			q3[3] = -q2[3];
		}
		else
		{
			q3[0] = q2[0];
			q3[1] = q2[1];
			q3[2] = q2[2];
			q3[3] = q2[3];
		}
		double ratioA;
		double ratioB;
		// Close quaternions fall back to linear blending so the code never divides by a near-zero
		// sine.
		if ((1.0 - cosHalftheta) > 0.01)
		{
			// Standard case (slerp)
			double halftheta = Math.acos(cosHalftheta);
			double sinHalftheta = Math.sin(halftheta);
			ratioA = Math.sin((1 - t) * halftheta) / sinHalftheta;
			ratioB = Math.sin(t * halftheta) / sinHalftheta;
		}
		else
		{
			ratioA = 1.0 - t;
			ratioB = t;
		}
		out[0] = q1[0] * ratioA + q3[0] * ratioB;
		out[1] = q1[1] * ratioA + q3[1] * ratioB;
		out[2] = q1[2] * ratioA + q3[2] * ratioB;
		out[3] = q1[3] * ratioA + q3[3] * ratioB;
	}

	/**
	 * Parameters come in longitude, latitude order but are passed to GeomagneticField as latitude,
	 * longitude. The declination is in degrees, with east positive.
	 */
	public void RefreshDeclination(float longitude, float latitude, float altitude)
	{
		GeomagneticField geomagneticField = new GeomagneticField(latitude, longitude, altitude,
		                                                         System.currentTimeMillis());
		magneticDeclination = geomagneticField.getDeclination();
	}

	/**
	 * Sets an identity quaternion and vectors pointing along -Z. Because the timestamps become 0,
	 * the next sample of each stream gets a factor of 1 and replaces its value outright.
	 * rotationRate and heading are left untouched.
	 */
	public void ResetFilter()
	{
		state.Reset();
		gyro[0] = gyro[1] = gyro[2] = 0;
		gyro[3] = 1f;
		acceleration[0] = acceleration[1] = 0;
		acceleration[2] = -1f;
		magnetic[0] = magnetic[1] = 0;
		magnetic[2] = -1f;
		gravity[0] = gravity[1] = 0;
		gravity[2] = -1f;
	}

	/**
	 * Unregisters before re-registering so the listener is never added twice, and resets between
	 * the two so stale values are not blended with new samples.
	 */
	public void Resume()
	{
		UnregisterListeners();
		ResetFilter();
		RegisterListeners();
	}

	public float[] RotationRate()
	{
		return rotationRate;
	}

	public State SensorState()
	{
		return state;
	}

	public void StartLocationManager()
	{
		locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		criteria.setSpeedRequired(false);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(false);
		try
		{
			handlerThread = new HandlerThread("SensorLocation");
			handlerThread.start();
			looper = handlerThread.getLooper();
			// Asks for updates at most every 1000 ms or 100 m, delivered on the background looper.
			// Failures such as a missing location permission are only logged.
			locationManager.requestLocationUpdates(1000, 100, criteria, locationListener, looper);
		}
		catch (Exception ex)
		{
			Log.e(LogTag, ex.getLocalizedMessage());
		}
	}

	/**
	 * Unlike Resume, this leaves the value arrays as they were, so the getters keep returning the
	 * last readings.
	 */
	public void Stop()
	{
		UnregisterListeners();
		state.Reset();
	}

	public void StopLocationManager()
	{
		if (locationManager != null)
		{
			locationManager.removeUpdates(locationListener);
		}
		if (looper != null)
		{
			looper.quit();
		}
		if (handlerThread != null)
		{
			handlerThread.quit();
		}
		locationManager = null;
	}

	// Blend factor in 0.1..1 from the time elapsed since s0; 1 for a non-positive timestamp
	double filterValue(double s0, double timestamp, double processingLevel)
	{
		double iFilter = 1;
		if (timestamp > 0)
		{
			// For example, with level 5 a 0.02 s gap gives 0.1, 0.1 s gives 0.5, and 0.3 s clamps
			// to 1. The gyro stream's level 15 turns a 0.02 s gap into 0.3.
			iFilter = Math.min(1, Math.max(0.1, processingLevel * (timestamp - s0)));
		}
		return iFilter;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// Only magnetometer accuracy is tracked; accuracy changes of other sensors are ignored.
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			if (state.magneticAccuracy != accuracy)
			{
				Log.i(LogTag,
				      String.format("onAccuracyChanged old: %d new :%d", state.magneticAccuracy, accuracy));
			}
			state.magneticAccuracy = accuracy;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		Sensor sensor = event.sensor;

		if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			float[] proceed = new float[3];
			if (needToRemapOrientation)
			{
				proceed[0] = event.values[1];
				proceed[1] = -event.values[0];
				proceed[2] = event.values[2];
			}
			else
			{
				System.arraycopy(event.values, 0, proceed, 0, 3);
			}
			// Event timestamps are in nanoseconds; dividing converts them to the seconds that
			// filterValue and State use.
			double currentTime = event.timestamp / 1000000000.0;
			double iFilter = filterValue(state.accelerationTime, currentTime, 5);
			for (int i = 0; i != 3; i++)
			{
				// Exponential smoothing: a factor of 1 takes the new sample and 0.1 moves only a
				// tenth of the way toward it.
				acceleration[i] = (float) (acceleration[i] * (1 - iFilter) + proceed[i] * iFilter);
			}
			state.accelerationTime = currentTime;
		}
		else if (sensor.getType() == Sensor.TYPE_GYROSCOPE)
		{
			if (needToRemapOrientation)
			{
				rotationRate[0] = event.values[1];
				rotationRate[1] = -event.values[0];
				rotationRate[2] = event.values[2];
			}
			else
			{
				System.arraycopy(event.values, 0, rotationRate, 0, 3);
			}
		}
		else if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			if (state.magneticAccuracy != event.accuracy)
			{
				Log.i(LogTag,
				      String.format("onSensorChanged old: %d new :%d", state.magneticAccuracy,
				                    event.accuracy));
			}
			float[] proceed = new float[3];
			if (needToRemapOrientation)
			{
				proceed[0] = event.values[1];
				proceed[1] = -event.values[0];
				proceed[2] = event.values[2];
			}
			else
			{
				System.arraycopy(event.values, 0, proceed, 0, 3);
			}
			double currentTime = event.timestamp / 1000000000.0;
			double iFilter = filterValue(state.magneticTime, currentTime, 5);
			for (int i = 0; i != 3; i++)
			{
				magnetic[i] = (float) (magnetic[i] * (1 - iFilter) + proceed[i] * iFilter);
			}
			state.magneticTime = currentTime;
			state.magneticAccuracy = event.accuracy;
		}
		else if (sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR || (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR &&
		                                                                   !hasGameRotation))
		{
			if (sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR)
			{
				hasGameRotation = true;
			}

			// Only x, y and z are copied; getRotationMatrixFromVector derives the scalar part from
			// unit length when given three values.
			float[] quat = new float[3];
			System.arraycopy(event.values, 0, quat, 0, 3);
			float[] mRotationMatrix = new float[9];
			SensorManager.getRotationMatrixFromVector(mRotationMatrix, quat);

			// Rotate the matrix axes to match the display orientation
			if (needToRemapOrientation)
			{
				float[] remapped = new float[9];
				if (!SensorManager.remapCoordinateSystem(mRotationMatrix,
				                                         SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapped))
				{
					Log.i(LogTag, "remap fail 9 9");
				}
				System.arraycopy(remapped, 0, mRotationMatrix, 0, 9);
			}
			double[] filteredValue = new double[4];
			QuaternionFromMatrix(filteredValue, mRotationMatrix);
			double currentTime = event.timestamp / 1000000000.0;
			double iFilter = filterValue(state.gyroTime, currentTime, 15);
			// Slerps the stored quaternion toward the new one in place.
			QuaternionSlerp(gyro, filteredValue, iFilter, gyro);
			state.gyroTime = currentTime;
		}
		else if (sensor.getType() == Sensor.TYPE_GRAVITY)
		{
			float[] proceed = new float[3];
			if (needToRemapOrientation)
			{
				proceed[0] = event.values[1];
				proceed[1] = -event.values[0];
				proceed[2] = event.values[2];
			}
			else
			{
				System.arraycopy(event.values, 0, proceed, 0, 3);
			}
			double currentTime = event.timestamp / 1000000000.0;
			double iFilter = filterValue(state.gravityTime, currentTime, 5);
			for (int i = 0; i != 3; i++)
			{
				gravity[i] = (float) (gravity[i] * (1 - iFilter) + proceed[i] * iFilter);
			}
			state.gravityTime = currentTime;
		}
	}

	/**
	 * Per-stream timestamps in seconds, where 0 means no sample since the last reset.
	 * magneticAccuracy holds a SensorManager accuracy level, or -1 after Reset; before any Reset
	 * every field is 0.
	 */
	public class State
	{
		public int magneticAccuracy;
		public double magneticTime;
		public double gyroTime;
		public double gravityTime;
		public double accelerationTime;

		public void Reset()
		{
			magneticAccuracy = -1;
			magneticTime = 0;
			gyroTime = 0;
			gravityTime = 0;
			accelerationTime = 0;
		}
	}
}
