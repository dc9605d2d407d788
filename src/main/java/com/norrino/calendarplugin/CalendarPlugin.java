/*
 * Bridges Java callers to native calendar code. The static block loads the JNI library before any
 * native method can run, and requestNotifications forwards the notification update to native code.
 */
package com.norrino.calendarplugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class CalendarPlugin
{
	public static native void initialize( Context context );

	public static native void initializeCalculator( String observatoryJson,
													String atmosphereJson,
													String miscJson,
													String resolutionJson );

    public static void requestNotifications()
	{
		// Posting to the main looper runs the native update on the main thread, whichever thread
		// calls this.
		new Handler( Looper.getMainLooper() ).post( new Runnable() {
			public void run() {
				updateNotifications();
			}
		});
	}

	private static native void updateNotifications();

	public static native void testPlatformAsyncMethods();

	public static native void testLocalizationMethods();

	public static native void testPlatformMethods();

	static
	{
		System.loadLibrary( "CalendarPluginJNI" );
	}
}
