/*
 * Forwards Android screenshot notifications to native code as a single shared instance. Loading
 * the class loads the JNI library. On API 34 and later, construction creates a callback that calls
 * OnTakeScreenshot with an empty string, and register and unregister attach or detach it on the
 * stored context.
 */
package com.norrino.applicationactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class ApplicationActivity {

    static {
        System.loadLibrary("ApplicationActivityJNI");
    }

    private static ApplicationActivity mInstance = null;

    private Context mContext;
    private Activity.ScreenCaptureCallback screenCaptureCallback;


    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static ApplicationActivity getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApplicationActivity(context);
        }
        return mInstance;
    }

    private ApplicationActivity(Context context) {
        mContext = context;
        // The callback exists only on API 34 and later, and register and unregister check the same
        // level, so they never pass a null callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            screenCaptureCallback = () -> OnTakeScreenshot("");
        }
    }

    native void OnTakeScreenshot(String string);

    void register() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The stored context must be an Activity, or this cast throws ClassCastException.
            Activity context = (Activity) mContext;
            context.registerScreenCaptureCallback(context.getMainExecutor(), screenCaptureCallback);
        }
    }

    void unregister() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Activity context = (Activity) mContext;
            context.unregisterScreenCaptureCallback(screenCaptureCallback);
        }
    }

}
