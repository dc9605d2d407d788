/*
 * Runs a camera2 preview of the first non-front camera in a TextureView and takes JPEG stills. It
 * supports an auto mode (continuous autofocus with a focus-lock and AE-precapture sequence),
 * manual ISO, exposure and focus, horizontal mirroring and pinch zoom through a crop region.
 * onResume starts the background thread, then opens the camera once the texture exists.
 * setUpCameraOutputs picks the camera, sizes and ranges, and mStateCallback builds the preview
 * session. takePicture drives mCaptureCallback through mState until captureStillPicture, whose
 * JPEG the ImageReader listener writes to a cache file and reports to the Listener. Setters and
 * pinches call updateMode, which rebuilds the repeating preview request through updateBuilder.
 */
package com.norrino.cameraviewplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A single instance holds the camera device, session, reader and background thread, so the
 * lifecycle methods must keep their pairing: onResume opens and onPause closes.
 */
public class CameraFragment extends Fragment {
    /**
     * Callbacks reach whoever the host passes to setListener. Each notify helper skips the call
     * when no listener is set.
     */
    public interface Listener {
        /**
         * Called inside onCreateView once the TextureView exists and before default layout params
         * are applied, so getViewChecked already returns the new view here.
         */
        void onCameraFragmentCreateView(CameraFragment cameraFragment);
        /**
         * Called from setUpCameraOutputs after a camera is chosen and its ISO, exposure, focus and
         * zoom limits are stored, so the range getters hold that camera's values at this point.
         */
        void onCameraFragmentParamsReady(CameraFragment cameraFragment);
        /**
         * The path is null on any failure: no activity or device, a capture failure, an aborted
         * sequence, a CameraAccessException or a failed file write. On success it runs on the
         * background thread.
         */
        void onCameraFragmentCaptureStillPicture(CameraFragment cameraFragment, String path);
    }

    /**
     * Maps Surface.ROTATION_* constants to degrees; getOrientation combines them with the sensor
     * orientation.
     */
    private static final SparseIntArray ORIENTATIONS;
    /**
     * Upper bounds on the preview stream size, applied after the display size limit in
     * setUpCameraOutputs.
     */
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    private static final int MAX_PREVIEW_WIDTH = 1920;
    /**
     * mState values. An auto capture goes PREVIEW, WAITING_LOCK, optionally WAITING_PRECAPTURE and
     * WAITING_NON_PRECAPTURE, then PICTURE_TAKEN, and unlockFocus returns it to PREVIEW.
     */
    private static final int STATE_PICTURE_TAKEN = 4;
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final String TAG = "CameraViewPlugin";

    // Display rotation to JPEG orientation
    static {
        ORIENTATIONS = new SparseIntArray();
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Used by getActivityChecked whenever getActivity returns null, such as when the fragment is
     * not attached.
     */
    private Activity mFallbackActivity;
    /**
     * Registered in onCreateView and unregistered and cleared in onDestroyView.
     */
    DisplayManager.DisplayListener displayListener;

    /**
     * The single JPEG destination, so each new still overwrites the previous file.
     */
    private File mFile;
    /**
     * Camera device, session, image and file-writing callbacks run on this handler. It is null
     * between stopBackgroundThread and the next startBackgroundThread.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    /**
     * Set in onOpened, and cleared on disconnect, error or closeCamera. captureStillPicture and
     * onConfigured check it for null.
     */
    private CameraDevice mCameraDevice;
    /**
     * Stays null until setUpCameraOutputs finds a suitable camera.
     */
    private String mCameraId;
    private CameraCaptureSession mCaptureSession;
    /**
     * The limits reported by the chosen camera, null until setUpCameraOutputs stores them.
     * updateBuilder clamps manual values into them and skips any that are null.
     */
    private Range<Long> mExposureRange;
    private Range<Float> mFocusRange;
    /**
     * Receives the JPEG stills. It is created in setUpCameraOutputs and must exist before
     * createCameraPreviewSession lists its surface.
     */
    private ImageReader mImageReader;
    private Range<Integer> mIsoRange;
    private Listener mListener;
    /**
     * The last repeating preview request built. unlockFocus restarts the preview with it, not with
     * a fresh build.
     */
    private CaptureRequest mPreviewRequest;
    /**
     * Shared by the repeating preview and by the one-shot AF and AE trigger captures, so trigger
     * keys set on it persist until unlockFocus resets them.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private Size mPreviewSize;
    /**
     * Degrees from CameraCharacteristics.SENSOR_ORIENTATION, read by configureTransform and
     * getOrientation.
     */
    private int mSensorOrientation;
    private TextureView mTextureView;

    /**
     * Written by takePicture's helpers and by mCaptureCallback on the background thread. Any value
     * other than STATE_PREVIEW makes getActualIsAutoModeEnabled return true.
     */
    private int mState = STATE_PREVIEW;
    /**
     * One permit. openCamera takes it before opening and mStateCallback gives it back, so
     * closeCamera cannot run while an open is still pending.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * True only when the camera lists the MANUAL_SENSOR capability; recomputed for each camera
     * setup.
     */
    private boolean mManualControlSupported = false;
    private boolean mIsAutoModeEnabled = true;
    /**
     * Default manual values: ISO 200, exposure 20,000,000 ns (20 ms) and focus 0.5 in
     * LENS_FOCUS_DISTANCE units. All are clamped to the camera's ranges before use.
     */
    private int mDesiredIso = 200;
    private long mDesiredExposure = 20000000L;
    private float mDesiredFocus = 0.5f;
    private boolean mIsMirrored = false;
    /**
     * The values reported by the latest capture result. They stay null until one arrives or when
     * the camera omits that key.
     */
    private Integer mActualIso = null;
    private Long mActualExposure = null;
    private Float mActualFocus = null;

    /**
     * The camera's SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, or 1 when it is not reported, which makes
     * pinching unable to zoom in.
     */
    private float maximumZoomLevel;
    /**
     * The current crop in active-array coordinates. It is null until the first pinch and then
     * never reset, so updateBuilder keeps applying it.
     */
    private Rect zoom;

    /**
     * Finger distance at the previous two-pointer event. A value of 0 marks the first event of a
     * gesture, which only records the spacing.
     */
    private float fingerSpacing = 0;
    /**
     * Pinch center in sensor coordinates, computed once per gesture and cleared when the pointer
     * count leaves two.
     */
    private PointF zoomCenter = null;
    /**
     * Kept within 1..maximumZoomLevel by onTextureTouchEvent.
     */
    private float zoomLevel = 1.0f;

    /**
     * True when the lowercased Build.MODEL contains the substring. Locale.US keeps the lowercasing
     * independent of the device locale, and updateBuilder reads the flag.
     */
    boolean is_samsung_s7 = Build.MODEL.toLowerCase(Locale.US).contains("sm-g93");

    /**
     * Characteristics of the chosen camera. Touch handling ignores input until this is set.
     */
    private CameraCharacteristics cameraCharacteristics;

    /**
     * Installed by onResume only when the texture is not yet available, so the camera opens once
     * the surface appears.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera(width, height);
        }
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // The view size changed, so the preview transform is recomputed for the new
            // dimensions.
            configureTransform(width, height);
        }
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Each of the three callbacks releases the permit that openCamera acquired, so a later open or
     * close does not block.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraOpenCloseLock.release();
            mCameraDevice = camera;
            // Runs on the background handler given to openCamera, so the session is created from
            // that thread.
            createCameraPreviewSession();
        }
        @Override
        public void onDisconnected(CameraDevice camera) {
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
        }
        @Override
        public void onError(CameraDevice camera, int error) {
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
            Log.e(TAG, String.format("CameraDevice.StateCallback.OnError: %d", error));
        }
    };

    /**
     * Runs on mBackgroundHandler, as set in setUpCameraOutputs. It takes one image per call and
     * hands the rest of the work to the same handler.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            final Image image = reader.acquireNextImage();
            final File file = mFile;

            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A JPEG image arrives as one plane holding the whole compressed file, so
                    // plane 0 is copied out.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    
                    if (mIsMirrored) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        Matrix matrix = new Matrix();
                        // A scale of -1 on x around the bitmap center maps x to width minus x. The
                        // bitmap is then re-encoded as a JPEG at quality 100.
                        matrix.postScale(-1f, 1f, bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f);

                        Bitmap mirroredBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        mirroredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        bytes = byteArrayOutputStream.toByteArray();
                    }
                    FileOutputStream fileOutputStream = null;
                    // path stays null if opening or writing fails, so the listener then receives
                    // null.
                    String path = null;
                    
                    try {
                        fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(bytes);
                        path = file.getPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closing in finally returns the image to the reader even on failure. The
                        // reader holds at most two, and acquireNextImage fails once both are held.
                        image.close();

                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Notified only after the image and stream are closed, on the background
                        // thread.
                        notifyOnCameraFragmentStillPicture(path);
                    }
                }
            });
        }
    };

    /**
     * Serves both the repeating preview and the AF and AE trigger captures, so every frame result
     * passes through process.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        private void process(CaptureResult result) {
            // The actual values are recorded on every result, including in manual mode, before the
            // mode check returns.
            mActualIso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            mActualExposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            mActualFocus = result.get(CaptureResult.LENS_FOCUS_DISTANCE);

            // In manual mode with no sequence running, the capture state machine is skipped.
            if (!getActualIsAutoModeEnabled()) {
                return;
            }
            int state = mState;
            if (state != STATE_WAITING_LOCK) {
                if (state != STATE_WAITING_PRECAPTURE) {
                    if (state != STATE_WAITING_NON_PRECAPTURE) {
                        // STATE_PREVIEW and STATE_PICTURE_TAKEN ignore results.
                        return;
                    }
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

                    // Waits while AE reports PRECAPTURE. Setting STATE_PICTURE_TAKEN first keeps
                    // later results from starting a second capture.
                    if (aeState == null || aeState != CameraMetadata.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    return;
                }
                // In STATE_WAITING_PRECAPTURE the state moves on once AE reports PRECAPTURE or
                // FLASH_REQUIRED. Any other AE state keeps waiting.
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // A null AE state also counts as the precapture having started.
                if (aeState == null || aeState == CameraMetadata.CONTROL_AE_STATE_PRECAPTURE || aeState == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    mState = STATE_WAITING_NON_PRECAPTURE;
                }
            } else {
                // With no AF state reported, the picture is taken at once, and STATE_PICTURE_TAKEN
                // keeps later results from starting another.
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                if (afState == null) {
                    mState = STATE_PICTURE_TAKEN;
                    captureStillPicture();
                } else if (afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Unless AE has converged, an AE precapture metering sequence runs before the
                    // still.
                    if (aeState == null || aeState == CameraMetadata.CONTROL_AE_STATE_CONVERGED) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    } else {
                        // AE has not converged, so runPrecaptureSequence sets mState to
                        // STATE_WAITING_PRECAPTURE and sends the trigger.
                        runPrecaptureSequence();
                    }
                }
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Both complete and partial results run through process, so an early AF or AE state
            // can advance mState before the full result arrives.
            process(result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            process(partialResult);
        }
    };

    /**
     * Orders sizes by pixel count. The products are computed as long so they cannot overflow int,
     * and signum turns the difference into -1, 0 or 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((((long) lhs.getWidth()) * lhs.getHeight()) - (((long) rhs.getWidth()) * rhs.getHeight()));
        }
    }

    /**
     * Keeps sizes within maxWidth by maxHeight whose height equals width times h over w in integer
     * arithmetic. It returns the smallest that covers the view, else the largest that does not,
     * else sizeArr[0]. Example: aspect 4000x3000, view 1920x1080, max 1920x1080: 1920x1080 fails
     * the ratio (1920*3000/4000=1440), and 1440x1080 passes but is narrower than the view, so
     * 1440x1080 is chosen as the largest not-big-enough size.
     */
    private static Size chooseOptimalSize(Size[] sizeArr, int viewWidth, int viewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        ArrayList<Size> bigEnough = new ArrayList<>();
        ArrayList<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : sizeArr) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == (option.getWidth() * h) / w) {
                if (option.getWidth() >= viewWidth && option.getHeight() >= viewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        }
        if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        }
        Log.e(TAG, "Couldn't find any suitable preview size");
        // This fallback ignores both the aspect ratio and the size limits.
        return sizeArr[0];
    }

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    /**
     * Prefers the attached activity over the one from setFallbackActivity. It returns null when
     * neither is available.
     */
    public Activity getActivityChecked() {
        Activity activity = getActivity();
        if (activity != null) {
            return activity;
        }
        return getFallbackActivity();
    }

    /**
     * The three actual getters return the last values from mCaptureCallback and may be null.
     */
    public Long getActualExposure() {
        return this.mActualExposure;
    }

    public Float getActualFocus() {
        return this.mActualFocus;
    }

    public Integer getActualIso() {
        return this.mActualIso;
    }

    public long getDesiredExposure() {
        return this.mDesiredExposure;
    }

    public float getDesiredFocus() {
        return this.mDesiredFocus;
    }

    public int getDesiredIso() {
        return this.mDesiredIso;
    }

    /**
     * The three range getters return null until setUpCameraOutputs has run for a camera.
     */
    public Range<Long> getExposureRange() {
        return this.mExposureRange;
    }

    public Activity getFallbackActivity() {
        return this.mFallbackActivity;
    }

    public Range<Float> getFocusRange() {
        return this.mFocusRange;
    }

    /**
     * Returns the requested mode only. getActualIsAutoModeEnabled also treats a running capture
     * sequence as auto.
     */
    public boolean getIsAutoModeEnabled() {
        return this.mIsAutoModeEnabled;
    }

    public boolean getIsMirrored() {
        return this.mIsMirrored;
    }

    public Range<Integer> getIsoRange() {
        return this.mIsoRange;
    }

    public Listener getListener() {
        return this.mListener;
    }

    /**
     * Returns the TextureView, which is null before onCreateView.
     */
    public View getViewChecked() {
        return this.mTextureView;
    }

    /**
     * Each notify helper calls the listener synchronously on the caller's thread, or does nothing
     * without a listener.
     */
    protected void notifyOnCameraFragmentStillPicture(String path) {
        if (this.mListener != null) {
            this.mListener.onCameraFragmentCaptureStillPicture(this, path);
        }
    }

    protected void notifyOnCreateView() {
        if (this.mListener != null) {
            this.mListener.onCameraFragmentCreateView(this);
        }
    }

    protected void notifyOnParamsReady() {
        if (this.mListener != null) {
            this.mListener.onCameraFragmentParamsReady(this);
        }
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The still file goes in the app's external cache directory under a fixed name.
        this.mFile = new File(getActivityChecked().getExternalCacheDir(), "CameraViewStillImage.jpg");
    }

    /**
     * The view is a TextureView built in code, so the inflater and container are not used.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mTextureView = new TextureView(getActivityChecked());
        // The listener is notified before the default layout params are set, so params it sets are
        // kept. MATCH_PARENT is used only when none are set.
        notifyOnCreateView();

        if (this.mTextureView.getLayoutParams() == null) {
            this.mTextureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // onDisplayChanged fires for any display change and re-fits the preview using the view's
        // current size.
        this.displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {

            }

            @Override
            public void onDisplayRemoved(int displayId) {

            }

            @Override
            public void onDisplayChanged(int displayId) {
                if(mTextureView != null){
                    configureTransform(mTextureView.getWidth(), mTextureView.getHeight());
                }
            }
        };

        DisplayManager displayManager = (DisplayManager) getActivityChecked().getSystemService(Context.DISPLAY_SERVICE);
        if(displayManager != null){
            // With a null handler, the display callbacks run on the looper of the calling thread.
            displayManager.registerDisplayListener(displayListener, null);
        } else {
            Log.e(TAG, "onCreateView: null DisplayManager");
        }

        return this.mTextureView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener is unregistered with the same instance that was registered, then cleared so
        // a second call does nothing.
        if(displayListener != null){
            DisplayManager displayManager = (DisplayManager) getActivityChecked().getSystemService(Context.DISPLAY_SERVICE);
            if(displayManager != null) {
                displayManager.unregisterDisplayListener(displayListener);
            } else {
                Log.e(TAG, "onDestroyView: null DisplayManager");
            }
            displayListener = null;
        }
    }

    /**
     * The camera closes before the thread stops, because its callbacks are posted to that thread's
     * handler.
     */
    public void onPause() {
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // The thread starts first because openCamera passes mBackgroundHandler for the device
        // callbacks.
        startBackgroundThread();
        if (this.mTextureView.isAvailable()) {
            openCamera(this.mTextureView.getWidth(), this.mTextureView.getHeight());
        } else {
            this.mTextureView.setSurfaceTextureListener(this.mSurfaceTextureListener);
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every touch is forwarded, and the return value of onTextureTouchEvent decides whether
        // the view consumes it.
        this.mTextureView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return CameraFragment.this.onTextureTouchEvent(event);
            }
        });
    }

    /**
     * The desired setters act only on a changed value. updateMode does nothing before the session
     * exists, and onConfigured picks up the stored value later through updateBuilder.
     */
    public void setDesiredExposure(long exposure) {
        if (exposure != this.mDesiredExposure) {
            this.mDesiredExposure = exposure;
            updateMode();
        }
    }

    public void setDesiredFocus(float focus) {
        if (focus != this.mDesiredFocus) {
            this.mDesiredFocus = focus;
            updateMode();
        }
    }

    public void setDesiredIso(int iso) {
        if (iso != this.mDesiredIso) {
            this.mDesiredIso = iso;
            updateMode();
        }
    }

    public void setFallbackActivity(Activity activity) {
        this.mFallbackActivity = activity;
    }

    /**
     * Switching modes rebuilds the repeating request. During a capture sequence,
     * getActualIsAutoModeEnabled keeps auto behaviour until it ends.
     */
    public void setIsAutoModeEnabled(boolean isAutoModeEnabled) {
        if (isAutoModeEnabled != this.mIsAutoModeEnabled) {
            this.mIsAutoModeEnabled = isAutoModeEnabled;
            updateMode();
        }
    }

    /**
     * Only the preview transform changes here. Saved stills read mIsMirrored when the image is
     * written.
     */
    public void setIsMirrored(boolean isMirrored) {
        if (isMirrored != this.mIsMirrored) {
            this.mIsMirrored = isMirrored;
            configureTransform(this.mTextureView.getWidth(), this.mTextureView.getHeight());
        }
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Manual mode captures at once. Auto mode first applies the auto AF and AE modes to the
     * preview builder, then starts the focus lock that mCaptureCallback continues.
     */
    public void takePicture() {
        if (!getActualIsAutoModeEnabled()) {
            captureStillPicture();
        } else {
            updateBuilder(this.mPreviewRequestBuilder);
            lockFocus();
        }
    }

    /**
     * Builds and sends a single still request. A missing activity or device, or an access error,
     * reports a null path to the listener.
     */
    private void captureStillPicture() {
        try {
            Activity activity = getActivityChecked();

            if (activity == null || this.mCameraDevice == null) {
                notifyOnCameraFragmentStillPicture(null);
                return;
            }

            // The still's output goes only to the JPEG ImageReader, not to the preview surface.
            final CaptureRequest.Builder captureBuilder = this.mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(this.mImageReader.getSurface());
            updateBuilder(captureBuilder);
            // For example, ROTATION_0 with a sensor orientation of 90 gives a JPEG_ORIENTATION of
            // 90 through getOrientation.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation(activity.getWindowManager().getDefaultDisplay().getRotation()));
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);

            // capture is given a null handler below, so these callbacks run on the looper of
            // whichever thread calls captureStillPicture.
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // After the still, auto mode unlocks focus and resumes the preview.
                    // unlockFocus resets mState to STATE_PREVIEW, so if auto mode is off, by now or
                    // from the start, the preview resumes with the manual settings.
                    if (getActualIsAutoModeEnabled()) {
                        unlockFocus();
                    }
                    if (!getActualIsAutoModeEnabled()) {
                        updateMode();
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    Log.e(TAG, String.format("Capture failed: %d", failure.getReason()));
                    notifyOnCameraFragmentStillPicture(null);
                    // A failed still resumes the preview as a completed one does.
                    onCaptureCompleted(session, request, null);
                }

                // An aborted still reports null but does not restart the preview.
                @Override
                public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                    notifyOnCameraFragmentStillPicture(null);
                }
            };

            // Stops the repeating preview and drops queued requests so the still request is not
            // delayed behind preview frames. Preview resumes when the still completes or fails.
            this.mCaptureSession.stopRepeating();
            this.mCaptureSession.abortCaptures();
            this.mCaptureSession.capture(captureBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            notifyOnCameraFragmentStillPicture(null);
        }
    }

    /**
     * Holding the semaphore keeps this from overlapping a pending open. The session closes before
     * the device, and the reader last.
     */
    private void closeCamera() {
        try {
            this.mCameraOpenCloseLock.acquire();
            if (this.mCaptureSession != null) {
                this.mCaptureSession.close();
                this.mCaptureSession = null;
            }
            if (this.mCameraDevice != null) {
                this.mCameraDevice.close();
                this.mCameraDevice = null;
            }
            if (this.mImageReader != null) {
                this.mImageReader.close();
                this.mImageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            this.mCameraOpenCloseLock.release();
        }
    }

    /**
     * Fits the preview buffer into the view and applies display rotation and mirroring. Example:
     * ROTATION_0, sensor 90, preview 1440x1080, view 1080x1920. The buffer becomes 1080x1440,
     * ratioTB=1920/1080≈1.78 and sizeRatio=1440/1080≈1.33. Since 1.78>1.33, scaleX≈1.33 and the y
     * scale is 1.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = getActivityChecked();
        // Does nothing until a preview size exists and the view has a non-zero size, as in
        // onResume before layout.
        if (this.mTextureView != null && this.mPreviewSize != null && activity != null && viewWidth != 0 && viewHeight != 0) {
            float sizeRatio;
            RectF viewRect = new RectF(0.0f, 0.0f, viewWidth, viewHeight);
            RectF bufferRect = new RectF();

            // A sensor at 90 or 270 degrees delivers buffers rotated against the display, so width
            // and height are swapped in bufferRect.
            if (this.mSensorOrientation != 90 && this.mSensorOrientation != 270) {
                if (this.mSensorOrientation == 0 || this.mSensorOrientation == 180) {
                    bufferRect = new RectF(0.0f, 0.0f, this.mPreviewSize.getWidth(), this.mPreviewSize.getHeight());
                } else {
                    Log.e(TAG, "configureTransform: Bad sensor orientation: " + this.mSensorOrientation);
                }
            } else {
                bufferRect = new RectF(0.0f, 0.0f, this.mPreviewSize.getHeight(), this.mPreviewSize.getWidth());
            }

            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            float ratioTB;

            // Display rotations 90 and 270 are landscape and compare width/height. Rotations 0 and
            // 180 compare height/width.
            if (Surface.ROTATION_90 != rotation && Surface.ROTATION_270 != rotation) {
                if (Surface.ROTATION_180 != rotation && rotation != Surface.ROTATION_0) {
                    Log.e(TAG, "configureTransform: Bad rotation: " + rotation);
                    sizeRatio = 1.0f;
                    ratioTB = 1.0f;
                } else {
                    ratioTB = viewRect.height() / viewRect.width();
                    sizeRatio = bufferRect.height() / bufferRect.width();
                }
            } else {
                ratioTB = viewRect.width() / viewRect.height();
                sizeRatio = bufferRect.width() / bufferRect.height();
            }

            Matrix matrix = new Matrix();
            PointF centerPoint = new PointF(viewRect.centerX(), viewRect.centerY());
            // Surface rotation constants are 0 to 3, so multiplying by 90 gives degrees. For
            // example, ROTATION_90 rotates by -90 degrees.
            matrix.postRotate(-rotation * 90, centerPoint.x, centerPoint.y);

            // Stretch one axis so the preview keeps its aspect ratio
            float scaleX;
            if (ratioTB > sizeRatio) {
                scaleX = ratioTB / sizeRatio;
                ratioTB = 1.0f;
            } else {
                // Example: view 1080x1200 at ROTATION_0 gives ratioTB≈1.11 against sizeRatio≈1.33,
                // so x stays 1 and y scales by 1.2.
                sizeRatio /= ratioTB;
                scaleX = 1.0f;
                ratioTB = sizeRatio;
            }

            // A negative x scale around the view center flips the preview horizontally when
            // mirroring is on.
            matrix.postScale(scaleX * (this.mIsMirrored ? -1 : 1), ratioTB, centerPoint.x, centerPoint.y);
            this.mTextureView.setTransform(matrix);
        }
    }

    /**
     * Creates the session with both the preview surface and the JPEG reader surface. Later still
     * requests can only target outputs listed here.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = this.mTextureView.getSurfaceTexture();
            // The buffer size must be set before the Surface is created so the preview stream uses
            // the chosen preview size.
            texture.setDefaultBufferSize(this.mPreviewSize.getWidth(), this.mPreviewSize.getHeight());

            Surface surface = new Surface(texture);
            this.mPreviewRequestBuilder = this.mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            this.mPreviewRequestBuilder.addTarget(surface);
            // With a null handler, the session callbacks run on the current looper, which is the
            // background thread when this is called from onOpened.
            this.mCameraDevice.createCaptureSession(Arrays.asList(surface, this.mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // If the device closed while the session was configuring, the session is not
                    // stored and no preview starts.
                    if (CameraFragment.this.mCameraDevice != null) {
                        CameraFragment.this.mCaptureSession = session;
                        try {
                            CameraFragment.this.updateBuilder(CameraFragment.this.mPreviewRequestBuilder);
                            CameraFragment.this.mPreviewRequest = CameraFragment.this.mPreviewRequestBuilder.build();
                            // The repeating request uses mCaptureCallback on the background
                            // handler, which keeps the actual values and mState updated.
                            CameraFragment.this.mCaptureSession.setRepeatingRequest(CameraFragment.this.mPreviewRequest, CameraFragment.this.mCaptureCallback, CameraFragment.this.mBackgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "createCameraPreviewSession: Failed to create capture session. ");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private boolean getActualIsAutoModeEnabled() {
        // Treats a capture sequence in progress (mState not STATE_PREVIEW) as auto mode, so turning
        // auto off mid-sequence still lets the focus lock, precapture and unlock steps finish.
        return getIsAutoModeEnabled() || this.mState != STATE_PREVIEW;
    }

    /**
     * Euclidean distance between pointers 0 and 1, so it requires at least two pointers. Example:
     * dx 3 and dy 4 give 5.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * Example: ROTATION_90 with sensor 90 gives (0+90+270)%360 = 0, and ROTATION_180 with sensor
     * 90 gives (270+90+270)%360 = 270.
     */
    private int getOrientation(int rotation) {
        return (((CameraFragment.ORIENTATIONS.get(rotation) + this.mSensorOrientation) + 270) % 360);
    }

    /**
     * mState becomes STATE_WAITING_LOCK before the request is sent so mCaptureCallback treats the
     * next results as waiting for focus lock.
     */
    private void lockFocus() {
        // Does nothing before the session has created the preview builder. The START trigger stays
        // on the builder until unlockFocus replaces it.
        if (this.mPreviewRequestBuilder != null) {
            try {
                this.mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                this.mState = STATE_WAITING_LOCK;
                this.mCaptureSession.capture(this.mPreviewRequestBuilder.build(), this.mCaptureCallback, this.mBackgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles pinch zoom by turning finger spacing into zoomLevel and zoomLevel into a crop
     * rectangle that drifts toward the pinch center. It returns false only when the activity,
     * view, characteristics or active array are missing. Any other touch, including a single
     * finger, is consumed.
     */
    private boolean onTextureTouchEvent(MotionEvent event)
    {
        try {
            Activity activity = getActivityChecked();

            if(activity == null || mTextureView == null || cameraCharacteristics == null){
                return false;
            }

            Rect original = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if(original == null){
                return false;
            }

            if (event.getPointerCount() == 2) {
                float fingerSpacing = getFingerSpacing(event);
                float viewWidth = mTextureView.getWidth();
                float viewHeight = mTextureView.getHeight();

                // The change is measured against the view diagonal and scaled by the current zoom.
                // Example: a 1080x1920 view has a diagonal of about 2203, so spacing going from
                // 400 to 422 gives 0.01, and at zoom 2 the delta is 0.02, giving zoom 2.02.
                float change = Math.abs(fingerSpacing - this.fingerSpacing) / (float)Math.hypot(viewWidth, viewHeight);
                float delta = change * zoomLevel;
                if (this.fingerSpacing != 0) {
                    float minZoomLevel = 1;
                    if (fingerSpacing > this.fingerSpacing) {
                        // The increase is cut to reach exactly maximumZoomLevel when the delta
                        // would pass it. The decrease below is cut at 1 the same way.
                        zoomLevel = zoomLevel + (maximumZoomLevel - zoomLevel <= delta ? maximumZoomLevel - zoomLevel : delta);
                    } else if (fingerSpacing < this.fingerSpacing) {
                        zoomLevel = zoomLevel - (zoomLevel - delta < minZoomLevel ? zoomLevel-minZoomLevel : delta);
                    }
                    Rect zoom = this.zoom;
                    if (zoom == null) {
                        zoom = original;
                    }
                    // The previous crop center, or the full array center on the first zoom, is
                    // where the new crop starts from.
                    PointF position = new PointF(zoom.centerX(), zoom.centerY());
                    float scale = 1.0f / zoomLevel;
                    // Example: active array 4000x3000 at zoom 2 gives scale 0.5, cropw 2000 and
                    // croph 1500, so the rectangle is (1000,750,3000,2250), centered at the array
                    // center.
                    int cropw = original.width() - Math.round(original.width() * scale);
                    int croph = original.height() - Math.round(original.height() * scale);
                    this.zoom = new Rect(cropw / 2, croph / 2, original.width() - (cropw / 2), original.height() - (croph / 2));

                    // Map the pinch center into sensor coordinates once per gesture
                    if (this.zoomCenter == null) {
                        float centerX = (event.getX(0) + event.getX(1)) * 0.5f;
                        float centerY = (event.getY(0) + event.getY(1)) * 0.5f;
                        PointF relativeTouchPoint = new PointF((centerX - mTextureView.getLeft()) / viewWidth, (centerY - mTextureView.getTop()) / viewHeight);
                        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

                        // Converts view fractions into sensor fractions for each display rotation,
                        // so that sensor x and y line up with the view axes.
                        if (rotation == Surface.ROTATION_0) {
                            relativeTouchPoint = new PointF(relativeTouchPoint.y, 1.0f - relativeTouchPoint.x);
                        } else if (rotation == Surface.ROTATION_90) {
                            relativeTouchPoint = new PointF(relativeTouchPoint.x, relativeTouchPoint.y);
                        } else if (rotation == Surface.ROTATION_180) {
                            relativeTouchPoint = new PointF(1.0f - relativeTouchPoint.y, relativeTouchPoint.x);
                        } else if (rotation == Surface.ROTATION_270) {
                            relativeTouchPoint = new PointF(1.0f - relativeTouchPoint.x, 1.0f - relativeTouchPoint.y);
                        }
                        // Uses the crop that was in effect at the gesture start, so the center
                        // stays fixed for the rest of the pinch.
                        this.zoomCenter = new PointF(zoom.left + (relativeTouchPoint.x * zoom.width()), zoom.top + (relativeTouchPoint.y * zoom.height()));
                    }
                    // Move the crop center gradually towards the pinch center
                    float previousCenterWeight = 1.0f - 0.1f;
                    // Each event moves 10% of the way toward the pinch center. Example: a position
                    // x of 2000 and a center x of 3000 give 0.1*3000+0.9*2000 = 2100.
                    PointF target = new PointF((zoomCenter.x * 0.1f) + (previousCenterWeight * position.x), (zoomCenter.y * 0.1f) + (previousCenterWeight * position.y));
                    // The new crop is centered on the array center, so shifting it by target minus
                    // that center places its center at the target, less integer truncation.
                    this.zoom.offset((int) (target.x - original.centerX()), (int) (target.y - original.centerY()));
                    // The crop is pushed right or down if it crosses the left or top edge, then
                    // left or up if it crosses the right or bottom edge, so a crop no larger than
                    // the array ends up inside it.
                    this.zoom.offset(Math.max(0, -this.zoom.left + original.left), Math.max(0, -this.zoom.top + original.top));
                    this.zoom.offset(-Math.max(0, this.zoom.right - original.right), -Math.max(0, this.zoom.bottom - original.bottom));

                    // updateMode rebuilds the repeating request, and updateBuilder adds the new
                    // crop region.
                    updateMode();
                }

                this.fingerSpacing = fingerSpacing;
                return true;
            }
            // Any pointer count other than two ends the gesture, so the next pinch starts by
            // recording its spacing.
            this.fingerSpacing = 0.0f;
            this.zoomCenter = null;
            return true;

        } catch (Exception e){
            // All exceptions during touch handling are swallowed and the event is still consumed.
            return true;
        }
    }

    /**
     * Without the CAMERA permission this only logs and returns. Nothing here requests the
     * permission or retries.
     */
    private void openCamera(int width, int height) {
        Activity activity = getActivityChecked();

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "openCamera: No permission for camera. ");
            return;
        }

        // Output setup must come first because configureTransform reads mPreviewSize and
        // mSensorOrientation, which it sets.
        setUpCameraOutputs(width, height);
        configureTransform(width, height);
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        if(manager == null){
            Log.e(TAG, "openCamera: null CameraManager. ");
            return;
        }

        try {
            // Waits up to 2500 ms for any close in progress. The lock is released in
            // mStateCallback, or below when the open is refused, and a timeout throws.
            if (this.mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                // The device state callbacks are delivered on mBackgroundHandler.
                manager.openCamera(this.mCameraId, this.mStateCallback, this.mBackgroundHandler);
            } else {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            // No state callback follows a refused open, so the lock is released here. With no
            // back camera found, mCameraId is null and the open is refused too.
            this.mCameraOpenCloseLock.release();
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Called from mCaptureCallback on the background thread when focus has locked but AE has not
     * converged.
     */
    private void runPrecaptureSequence() {
        try {
            // STATE_WAITING_PRECAPTURE waits for the precapture to begin.
            this.mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            this.mState = STATE_WAITING_PRECAPTURE;
            this.mCaptureSession.capture(this.mPreviewRequestBuilder.build(), this.mCaptureCallback, this.mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the camera and prepares its reader, preview size, manual-control support, ranges and
     * zoom limit. It stops at the first camera that qualifies. If none does, or an exception is
     * caught, mCameraId keeps its previous value, null on first use.
     */
    private void setUpCameraOutputs(int width, int height) {
        Activity activity = getActivityChecked();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        if(manager == null){
            Log.e(TAG, "setUpCameraOutputs: null CameraManager. ");
            return;
        }

        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                // Takes the first camera that is not LENS_FACING_FRONT or that reports no
                // facing, and that has a stream map. mCameraId and the ranges are set only when
                // such a camera is found.
                if (facing == null || facing != CameraMetadata.LENS_FACING_FRONT) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        // The still ImageReader uses the largest JPEG size the camera offers, and
                        // at most 2 images can be held at once.
                        Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());
                        this.mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
                        this.mImageReader.setOnImageAvailableListener(this.mOnImageAvailableListener, this.mBackgroundHandler);

                        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                        // This value is unboxed into an int, so a camera without it throws
                        // NullPointerException, which the catch below logs.
                        this.mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                        boolean swappedDimensions = false;
                        // Dimensions are swapped when the display rotation and sensor orientation
                        // differ by 90 degrees. Example: a portrait ROTATION_0 display with a
                        // sensor at 90 swaps, so a 1080x1920 view is compared as 1920x1080.
                        if (rotation != Surface.ROTATION_0) {
                            if (rotation != Surface.ROTATION_90) {
                                if (rotation != Surface.ROTATION_180) {
                                    if (rotation == Surface.ROTATION_270) {
                                        if (this.mSensorOrientation == 0 || this.mSensorOrientation == 180) {
                                            swappedDimensions = true;
                                        }
                                    } else {
                                        Log.e(TAG, "Display rotation is invalid: " + rotation);
                                    }
                                } else if (this.mSensorOrientation == 90 || this.mSensorOrientation == 270) {
                                    swappedDimensions = true;
                                }
                            } else if (this.mSensorOrientation == 0 || this.mSensorOrientation == 180) {
                                swappedDimensions = true;
                            }

                        } else if (this.mSensorOrientation == 90 || this.mSensorOrientation == 270) {
                            swappedDimensions = true;
                        }

                        // The display size is in current display orientation and is swapped along
                        // with the view size to match the sensor frame.
                        Point displaySize = new Point();
                        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
                        int rotatedPreviewWidth = width;
                        int rotatedPreviewHeight = height;
                        int maxPreviewWidth = displaySize.x;
                        int maxPreviewHeight = displaySize.y;
                        if (swappedDimensions) {
                            rotatedPreviewWidth = height;
                            rotatedPreviewHeight = width;
                            maxPreviewWidth = displaySize.y;
                            maxPreviewHeight = displaySize.x;
                        }
                        // Example: a swapped portrait display of 1080x2400 gives a maximum of
                        // 2400x1080, capped to 1920x1080.
                        if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                            maxPreviewWidth = MAX_PREVIEW_WIDTH;
                        }
                        if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                            maxPreviewHeight = MAX_PREVIEW_HEIGHT;
                        }
                        // The preview must share the aspect ratio of the largest JPEG size, so
                        // stills and preview frame the same scene.
                        this.mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, largest);
                        int[] availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                        this.mManualControlSupported = false;
                        if (availableCapabilities != null) {
                            for (int cap : availableCapabilities) {
                                // Without MANUAL_SENSOR, updateBuilder never applies manual ISO,
                                // exposure or focus.
                                if (cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                                    this.mManualControlSupported = true;
                                }
                            }
                        }
                        if (!this.mManualControlSupported) {
                            Log.w(TAG, "setUpCameraOutputs: Manual control not supported!");
                        }
                        // These may be null when the camera omits them. updateBuilder then skips
                        // that manual setting.
                        this.mIsoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

                        this.mExposureRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                        // The focus range runs from 0 (infinity) to the minimum focus distance. A
                        // missing value throws NullPointerException in the Range constructor and
                        // is caught below.
                        this.mFocusRange = new Range<>(0.0f, characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));

                        Float maximumZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                        this.maximumZoomLevel = (maximumZoom != null) ? maximumZoom : 1.0F;

                        this.cameraCharacteristics = characteristics;
                        this.mCameraId = cameraId;
                        // mCameraId and the ranges are stored before the listener is told the
                        // parameters are ready.
                        notifyOnParamsReady();

                        return;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            Log.e(TAG, "setUpCameraOutputs: Null exception: " + stringWriter.toString());
        }
    }

    /**
     * Does nothing when a thread already exists, so repeated calls keep the same handler.
     */
    private void startBackgroundThread() {
        if (this.mBackgroundThread != null) {
            Log.w(TAG, "startBackgroundThread: Background thread is already not null. ");
            return;
        }
        this.mBackgroundThread = new HandlerThread("CameraBackground");
        this.mBackgroundThread.start();
        this.mBackgroundHandler = new Handler(this.mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (this.mBackgroundThread == null) {
            Log.w(TAG, "stopBackgroundThread: Background thread is already null. ");
            return;
        }
        // quitSafely lets already-due messages run before the looper stops, and join waits for
        // that. The fields are cleared only if the join is not interrupted.
        this.mBackgroundThread.quitSafely();
        try {
            this.mBackgroundThread.join();
            this.mBackgroundThread = null;
            this.mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a capture sequence: it cancels the AF lock, clears both triggers on the shared builder,
     * resets mState and restarts the stored preview request.
     */
    private void unlockFocus() {
        try {
            // The AF cancel is sent once. Both triggers then go back to IDLE, so requests
            // rebuilt from the builder later fire neither. The repeating preview then uses
            // the stored mPreviewRequest, which was built without the trigger.
            this.mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            this.mCaptureSession.capture(this.mPreviewRequestBuilder.build(), this.mCaptureCallback, this.mBackgroundHandler);
            this.mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            this.mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            this.mState = STATE_PREVIEW;
            // mState returns to STATE_PREVIEW before the preview restarts, so its results are
            // ignored by the state machine.
            this.mCaptureSession.setRepeatingRequest(this.mPreviewRequest, this.mCaptureCallback, this.mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the current mode, device-specific flags, flash-off and the zoom crop to a builder.
     * It serves the preview, the trigger captures and the still, so all of them share the same
     * settings. A null builder is ignored.
     */
    private void updateBuilder(CaptureRequest.Builder builder) {

        if(builder == null){
            return;
        }

        // This also covers a capture sequence in progress, even when auto mode is off.
        if (getActualIsAutoModeEnabled()) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        } else if (this.mManualControlSupported) {
            if (this.mIsoRange != null) {
                // AE mode OFF is required before the sensor sensitivity and exposure values
                // are used. Both are clamped to the ranges the camera reported.
                builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, this.mIsoRange.clamp(getDesiredIso()));
            }

            if (this.mExposureRange != null) {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);

                long exposure = this.mExposureRange.clamp(getDesiredExposure());
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposure);
                // The frame duration equals the exposure, so a 20,000,000 ns exposure gives one
                // frame per 20 ms.
                builder.set(CaptureRequest.SENSOR_FRAME_DURATION, exposure);
            }

            if (this.mFocusRange != null) {
                // AF mode OFF lets LENS_FOCUS_DISTANCE take effect.
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                // Example: the default 0.5 stays 0.5 when the range is 0..10. A camera reporting 0
                // as its minimum focus distance forces 0.
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, this.mFocusRange.clamp(getDesiredFocus()));
            }
        }

        // When is_samsung_s7 is set, edge enhancement and noise reduction are turned off.
        if(is_samsung_s7){
            builder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_OFF);
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_OFF);
        }

        // The flash is turned off in every request, in both modes.
        builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        Rect zoom = this.zoom;

        // Until the first pinch no crop region is set, so the request uses whatever the builder
        // already holds.
        if(zoom != null) {
            builder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
        }
    }

    /**
     * Re-applies updateBuilder to the preview builder, stores the new request as mPreviewRequest
     * and replaces the repeating request. Before the session and builder exist it does nothing.
     */
    private void updateMode() {
        if (this.mCaptureSession != null && this.mPreviewRequestBuilder != null) {
            try {
                updateBuilder(this.mPreviewRequestBuilder);
                this.mPreviewRequest = this.mPreviewRequestBuilder.build();
                this.mCaptureSession.setRepeatingRequest(this.mPreviewRequest, this.mCaptureCallback, this.mBackgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
