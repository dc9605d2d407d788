package com.norrino.cameraviewplugin;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host: keeps the requests that the camera session is given, with their callbacks, and the
 * request that repeats, so a test can play the camera's answers. Robolectric's session drops them.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class CaptureSessionRecorderShadow extends ShadowCameraCaptureSessionImpl {
    static final List<CaptureRequest> captures = new ArrayList<>();
    static final List<CameraCaptureSession.CaptureCallback> callbacks = new ArrayList<>();
    static CaptureRequest repeating;

    @Override
    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        captures.add(request);
        callbacks.add(callback);
        return captures.size();
    }

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        repeating = request;
        return 0;
    }

    @Implementation
    protected void stopRepeating() {
        repeating = null;
    }

    @Implementation
    protected void abortCaptures() {
    }
}
