/*
 * Tests CameraViewPlugin's view placement and settings and its Camera2 flow on a fresh Robolectric
 * activity for each test. Cameras are registered with fixed characteristics through the shadow
 * CameraManager, and the preview surface is made available by hand. CaptureSessionRecorderShadow
 * records the capture requests, their callbacks and the current repeating request, so tests
 * complete or fail captures by calling the recorded callbacks directly. Because the plug-in's
 * layout and the recorder's lists are static, setUp resets them before each test, and tearDown
 * destroys the plug-in so nothing carries into the next test.
 */
package com.norrino.cameraviewplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureSessionRecorderShadow.class)
public class CameraViewPluginTest {
    private Activity activity;
    private CameraViewPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // The plug-in's layout is static, made once for the app's one activity; each test has its own.
        Field layout = CameraViewPlugin.class.getDeclaredField("layout");
        layout.setAccessible(true);
        layout.set(null, null);
        // The recorder's lists are static and shared by every test in the JVM; clearing them makes
        // indexes such as captures.get(0) refer to this test's requests.
        CaptureSessionRecorderShadow.captures.clear();
        CaptureSessionRecorderShadow.callbacks.clear();
        CaptureSessionRecorderShadow.repeating = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        plugin = new CameraViewPlugin();
    }

    @After
    public void tearDown() {
        // Runs even when a test already destroyed the plug-in; the idle runs whatever the teardown
        // posted to the main looper.
        plugin.Destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CameraFragment fragment() throws Exception {
        // Read through reflection because the field is private; it is null after Destroy, as the
        // first test asserts.
        Field field = CameraViewPlugin.class.getDeclaredField("mCamFragment");
        field.setAccessible(true);
        return (CameraFragment) field.get(plugin);
    }

    private TextureView cameraView() throws Exception {
        return (TextureView) fragment().getViewChecked();
    }

    /** Registers a camera, as a device would report it. */
    private void addCamera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // The values are chosen so the getters can be checked: ISO 100 to 3200, exposure from 1000
        // ns to 0.5 s, a minimum focus distance of 10, a 4000 × 3000 active array for zoom
        // cropping and a maximum digital zoom of 4.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(1000L, 500000000L));
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{1});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 3000))
                .addOutputSize(new Size(1440, 1080))
                .addOutputSize(new Size(640, 480))
                .build());
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Each test registers at most one camera, always under id "0".
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** Plays the system's part: the preview surface becomes available. */
    private void makeSurfaceAvailable() throws Exception {
        TextureView view = cameraView();
        // Robolectric never makes the texture available itself, so the listener is called by hand
        // with a 1080 × 1920 portrait size.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> item.msg)
                .collect(Collectors.toList());
    }

    @Test
    public void viewOverTheActivityTakesEarlierAndLaterSettings() throws Exception {
        // Margins and alpha are set before Init; the asserts below show they are kept and applied
        // once the view exists.
        plugin.SetMargins(1, 2, 3, 4);
        plugin.SetAlpha(0.5f);
        plugin.Init("Camera");
        shadowOf(Looper.getMainLooper()).idle();

        View view = cameraView();
        ViewGroup layout = (ViewGroup) view.getParent();
        assertSame(layout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // The view starts hidden as GONE until SetVisibility(true).
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0.5f, view.getAlpha(), 0f);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(List.of(1, 2, 3, 4), List.of(margins.leftMargin, margins.topMargin,
                margins.rightMargin, margins.bottomMargin));

        // Settings made after Init go straight to the existing view.
        plugin.SetVisibility(true);
        plugin.SetAlpha(0.25f);
        plugin.SetMargins(0, 0, 0, 100);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(0.25f, view.getAlpha(), 0f);
        assertEquals(100, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin);

        plugin.Init("Other");
        // A second Init with another name reuses the same view instead of adding a new one.
        assertSame(view, cameraView());

        // Destroy detaches the view and clears the fragment; the next Init puts a new view into
        // the same static layout.
        plugin.Destroy();
        assertNull(view.getParent());
        assertNull(fragment());

        plugin.Init("Again");
        assertSame(layout, cameraView().getParent());
    }

    @Test
    public void visibilityAskedBeforeTheViewExistsIsApplied() throws Exception {
        plugin.SetVisibility(true);
        plugin.Init("Camera");
        assertEquals(View.VISIBLE, cameraView().getVisibility());
    }

    @Test
    public void cameraParametersReachUnityAndSettingsReachTheFragment() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera(CameraCharacteristics.LENS_FACING_BACK);
        plugin.Init("Camera");
        // Before the surface exists, no camera is open and the getters report -1.
        assertEquals(-1, plugin.GetMinIso());

        makeSurfaceAvailable();
        // The parameters message carries an empty argument, hence the trailing space.
        assertTrue(unityMessages().contains("UnitySendMessage Camera CameraViewPlugin_OnParamsReady "));
        assertEquals(100, plugin.GetMinIso());
        assertEquals(3200, plugin.GetMaxIso());
        assertEquals(1000L, plugin.GetMinExposure());
        assertEquals(500000000L, plugin.GetMaxExposure());
        // In Camera2 the minimum focus distance is in diopters, with 0 meaning infinity, so the
        // range runs from 0 to the reported 10.
        assertEquals(0f, plugin.GetMinFocus(), 0f);
        assertEquals(10f, plugin.GetMaxFocus(), 0f);

        // These settings are passed straight to the fragment, whose getters read them back.
        plugin.SetIsAutoModeEnabled(false);
        plugin.SetIso(800);
        plugin.SetExposure(40000000L);
        plugin.SetFocus(2.5f);
        plugin.SetIsMirrored(true);
        CameraFragment fragment = fragment();
        assertFalse(fragment.getIsAutoModeEnabled());
        assertEquals(800, fragment.getDesiredIso());
        assertEquals(40000000L, fragment.getDesiredExposure());
        assertEquals(2.5f, fragment.getDesiredFocus(), 0f);
        assertTrue(fragment.getIsMirrored());
    }

    private static MotionEvent twoFingers(int action, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The two pointers sit spread apart on either side of x = 160 at y = 200: a spread of
            // 100 puts them at 110 and 210.
            coords[i].x = 160 + (i == 0 ? -spread : spread) / 2;
            coords[i].y = 200;
        }
        // After the coordinates come meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomCropsTheSensorTowardsTheFingers() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera(CameraCharacteristics.LENS_FACING_BACK);
        plugin.Init("Camera");
        plugin.SetVisibility(true);
        makeSurfaceAvailable();

        TextureView view = cameraView();
        // ACTION_POINTER_DOWN with pointer index 1 shifted in says the second finger went down;
        // the move then widens the spread from 100 to 300, a pinch outwards.
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 300));
        Field zoomField = CameraFragment.class.getDeclaredField("zoom");
        zoomField.setAccessible(true);
        Rect crop = (Rect) zoomField.get(fragment());
        assertTrue(crop.width() < 4000 && crop.height() < 3000);
        assertTrue(new Rect(0, 0, 4000, 3000).contains(crop));
        // The crop is smaller than the array, lies inside it and keeps the array's 4:3 shape
        // within 0.01.
        assertEquals(4000f / 3000f, (float) crop.width() / crop.height(), 0.01f);
    }

    @Test
    public void withoutCameraPermissionNoCameraOpens() throws Exception {
        addCamera(CameraCharacteristics.LENS_FACING_BACK);
        plugin.Init("Camera");
        makeSurfaceAvailable();

        // Without the permission the camera never opens: no parameters message is sent and the
        // getters stay at -1.
        assertFalse(unityMessages().stream().anyMatch(message -> message.contains("OnParamsReady")));
        assertEquals(-1, plugin.GetMinIso());
        assertEquals(-1, plugin.GetMaxExposure());
        assertEquals(-1f, plugin.GetMaxFocus(), 0f);

        // A manual still with no open camera reports that no picture was taken.
        plugin.SetIsAutoModeEnabled(false);
        plugin.CaptureStillImage();
        assertTrue(unityMessages().contains("UnitySendMessage Camera CameraViewPlugin_OnCaptureStillPicture "));
    }

    /** Opens the back camera and waits, on the camera's own thread, for the preview to repeat. */
    private void openCamera() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera(CameraCharacteristics.LENS_FACING_BACK);
        plugin.Init("Camera");
        makeSurfaceAvailable();
        // Every looper is idled, for up to 100 rounds, because camera callbacks run on the camera
        // thread's looper; the loop stops once a repeating preview has been recorded.
        for (int i = 0; i < 100 && CaptureSessionRecorderShadow.repeating == null; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        assertNotNull(CaptureSessionRecorderShadow.repeating);
    }

    /** The stills' callbacks: all but the first request's, which is the fragment's own result callback. */
    private static List<CameraCaptureSession.CaptureCallback> stillCallbacks() {
        // Compared by identity, so every request that shares the preview's callback object is left
        // out.
        CameraCaptureSession.CaptureCallback preview = CaptureSessionRecorderShadow.callbacks.get(0);
        return CaptureSessionRecorderShadow.callbacks.stream().filter(callback -> callback != preview)
                .collect(Collectors.toList());
    }

    @Test
    public void manualStillResumesThePreview() throws Exception {
        openCamera();
        plugin.SetIsAutoModeEnabled(false);
        plugin.CaptureStillImage();
        // Taking the still stops the repeating preview, which the recorder shows as a null
        // repeating request.
        assertNull(CaptureSessionRecorderShadow.repeating);

        CaptureRequest still = CaptureSessionRecorderShadow.captures.get(0);
        // Completing the still, with null session and result, must bring the preview back.
        CaptureSessionRecorderShadow.callbacks.get(0).onCaptureCompleted(null, still, null);
        assertNotNull(CaptureSessionRecorderShadow.repeating);
    }

    @Test
    public void autoStillIsTakenOnceAndAFailedOneResumesThePreviewWithoutTriggers() throws Exception {
        openCamera();
        plugin.CaptureStillImage();
        // The focus lock's request; results without an AF state take the still at once, and only once.
        CameraCaptureSession.CaptureCallback results = CaptureSessionRecorderShadow.callbacks.get(0);
        CaptureRequest lock = CaptureSessionRecorderShadow.captures.get(0);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) lock.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The same result is delivered twice; only one still may follow.
        results.onCaptureCompleted(null, lock, TotalCaptureResultBuilder.newBuilder().build());
        results.onCaptureCompleted(null, lock, TotalCaptureResultBuilder.newBuilder().build());
        assertEquals(1, stillCallbacks().size());
        assertNull(CaptureSessionRecorderShadow.repeating);

        CaptureRequest still = CaptureSessionRecorderShadow.captures.get(1);
        stillCallbacks().get(0).onCaptureFailed(null, still,
                new CaptureFailure(still, CaptureFailure.REASON_ERROR, false, 1, 1, null));
        // A failed still is still reported to Unity with an empty argument, and the preview
        // resumes.
        assertTrue(unityMessages().contains("UnitySendMessage Camera CameraViewPlugin_OnCaptureStillPicture "));
        assertNotNull(CaptureSessionRecorderShadow.repeating);

        // A setting change rebuilds the preview, which must not fire focus or metering again.
        plugin.SetIso(400);
        CaptureRequest preview = CaptureSessionRecorderShadow.repeating;
        // The rebuilt preview carries both triggers as IDLE.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE,
                (int) preview.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
    }

    @Test
    public void aFrontCameraAloneOpensNothingAndLetsGo() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera(CameraCharacteristics.LENS_FACING_FRONT);
        plugin.Init("Camera");
        makeSurfaceAvailable();
        // With only a front camera, nothing opens and the getters stay at -1.
        assertEquals(-1, plugin.GetMinIso());

        // The open/close lock is free again, so Destroy's close does not wait forever.
        Field lock = CameraFragment.class.getDeclaredField("mCameraOpenCloseLock");
        lock.setAccessible(true);
        // One free permit means no open or close currently holds the lock.
        assertEquals(1, ((Semaphore) lock.get(fragment())).availablePermits());
    }
}
