/*
 * Hosts a camera preview inside the current Unity activity and relays controls and events between
 * Unity and a CameraFragment. Init stores the Unity object name, then on the UI thread builds the
 * fragment, a shared full-screen FrameLayout and an activity lifecycle listener, and drives the
 * fragment's view callbacks by direct calls. The setters post their work to the UI thread and do
 * nothing while no fragment exists. Layout, visibility and alpha values are also stored, so they
 * can be reapplied once the view is created. The getters read the fragment on the calling thread
 * and return -1 when no value is available. Destroy undoes the work of Init.
 */
package com.norrino.cameraviewplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Range;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

/**
 * Public methods run on whatever thread calls them. All fragment and view changes are posted
 * through runOnUiThread, but the getters read mCamFragment directly.
 */
public class CameraViewPlugin {
    // Logging
    private static final String TAG = "CameraViewPlugin";

    // Camera fragment
    private CameraFragment mCamFragment;
    /**
     * Registered with the application during Init and unregistered during Destroy. While
     * registered, it passes activity resume and pause to the fragment.
     */
    private ActivityLifecycleListener mActivityLifecycleListener;

    // Unity game object name
    private String mGameObject;

    // Layout & size
    private static FrameLayout layout;
    /**
     * Pending layout state, where null means never set. Each setter stores its value before
     * posting, so onCameraFragmentCreateView can replay values that were set before the view
     * existed.
     */
    private Integer mLeftMarginToSet = null;
    private Integer mTopMarginToSet = null;
    private Integer mRightMarginToSet = null;
    private Integer mBottomMarginToSet = null;
    private Boolean mVisibilityToSet = null;
    private Float mAlphaToSet = null;

    // Methods
    public CameraViewPlugin() {
    }

    /**
     * Does nothing if an object name is already stored or if goName is null or empty, so a second
     * Init only takes effect after Destroy. The name is stored right away on the calling thread,
     * while the view setup runs later on the UI thread.
     */
    public void Init(String goName) {
        // Input validation
        if(mGameObject != null || goName == null || goName.isEmpty()) {
            return;
        }

        mGameObject = goName;

        // UI thread
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        // Skips setup if a fragment still exists, for example when a queued
                        // Destroy has not yet run.
                        if (mCamFragment != null) {
                            return;
                        }
                        mCamFragment = CameraFragment.newInstance();
                        mCamFragment.setListener(new CameraFragmentListener());

                        // The static layout is shared by all instances and is created and added to
                        // the activity only once. Later Init calls reuse it, because Destroy
                        // removes only the fragment's view.
                        if (layout == null) {
                            layout = new FrameLayout(activity);
                            activity.addContentView(layout, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                            layout.setFocusable(true);
                            layout.setFocusableInTouchMode(true);
                            layout.setId(View.generateViewId());
                        }

                        // Registration happens before the fragment is first resumed. After that,
                        // every activity resume or pause in the application reaches the fragment.
                        mActivityLifecycleListener = new ActivityLifecycleListener();
                        activity.getApplication().registerActivityLifecycleCallbacks(
                                mActivityLifecycleListener);

                        mCamFragment.setFallbackActivity(activity);

                        // The fragment's lifecycle is driven by direct calls in a fixed order:
                        // create view, view created, activity created, and finally resume after
                        // the view is added.
                        mCamFragment.onCreateView(null, layout, null);
                        mCamFragment.onViewCreated(
                                mCamFragment.getViewChecked(), null);
                        mCamFragment.onActivityCreated(null);

                        ViewGroup.LayoutParams viewLayoutParams =
                                mCamFragment.getViewChecked().getLayoutParams();
                        // If the fragment's view has no layout params, it fills the layout with no
                        // gravity.
                        if(viewLayoutParams == null) {
                            // Defaults: match parent size
                            viewLayoutParams = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    Gravity.NO_GRAVITY);
                        }
                        layout.addView(
                                mCamFragment.getViewChecked(),
                                viewLayoutParams);

                        mCamFragment.onResume();
                    }
                }
        );
    }

    /**
     * Tears down in the reverse of Init's order on the UI thread: it unregisters the listener,
     * pauses the fragment, removes the view, destroys the view, then drops the fallback activity
     * and the listener. The pending margins, visibility and alpha are not cleared, so a later Init
     * reapplies them.
     */
    public void Destroy() {
        // Cleared on the calling thread, so an Init right after Destroy creates a new view.
        mGameObject = null;

        // UI thread
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        // If no fragment exists, only the name clearing above has any effect.
                        if (mCamFragment == null) {
                            return;
                        }
                        activity.getApplication().unregisterActivityLifecycleCallbacks(
                                mActivityLifecycleListener);
                        mActivityLifecycleListener = null;

                        mCamFragment.onPause();
                        layout.removeView(mCamFragment.getViewChecked());
                        mCamFragment.onDestroyView();
                        mCamFragment.setFallbackActivity(null);

                        mCamFragment.setListener(null);
                        mCamFragment = null;
                    }
                }
        );
    }

    /**
     * Stores the margins, then replaces the view's params with full-size FrameLayout params inset
     * by the margins, in pixels. For example, margins 0, 100, 0, 200 keep the full width and
     * shorten the view by 300 pixels, starting 100 from the top.
     */
    public void SetMargins(final int left, final int top, final int right, final int bottom) {
        mLeftMarginToSet = left;
        mTopMarginToSet = top;
        mRightMarginToSet = right;
        mBottomMarginToSet = bottom;

        // UI thread
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (mCamFragment == null) {
                            return;
                        }
                        View view = mCamFragment.getViewChecked();
                        if (view != null) {
                            // The params are built fresh on each call, so gravity and size return
                            // to the defaults before the margins are applied.
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    Gravity.NO_GRAVITY
                            );
                            layoutParams.setMargins(left, top, right, bottom);
                            view.setLayoutParams(layoutParams);
                        }
                    }
                }
        );
    }

    /**
     * A hidden view uses GONE, so it takes no space. Showing the view requests focus on the layout
     * and then on the view; both were made focusable earlier.
     */
    public void SetVisibility(final boolean visibility) {
        mVisibilityToSet = visibility;

        // UI thread
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (mCamFragment == null) {
                            return;
                        }
                        View view = mCamFragment.getViewChecked();
                        if (view != null) {
                            if(visibility) {
                                view.setVisibility(View.VISIBLE);
                                layout.requestFocus();
                                view.requestFocus();
                            } else {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Stores the alpha for replay and passes it to View.setAlpha unchanged, where 0 is fully
     * transparent and 1 is opaque.
     */
    public void SetAlpha(final float alpha) {
        mAlphaToSet = alpha;

        // UI thread
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (mCamFragment == null) {
                            return;
                        }
                        View view = mCamFragment.getViewChecked();
                        if (view != null) {
                            view.setAlpha(alpha);
                        }
                    }
                }
        );
    }

    /**
     * Not posted to the UI thread. Returns -1 both before Init has created the fragment and when
     * the fragment has no ISO range.
     */
    public int GetMinIso() {
        if(mCamFragment != null) {
            Range<Integer> range = mCamFragment.getIsoRange();
            if(range != null) {
                return range.getLower();
            }
        }
        return -1;
    }

    /**
     * Upper end of the same ISO range, with the same -1 fallback.
     */
    public int GetMaxIso() {
        if(mCamFragment != null) {
            Range<Integer> range = mCamFragment.getIsoRange();
            if(range != null) {
                return range.getUpper();
            }
        }
        return -1;
    }

    /**
     * Lower end of the exposure range as a long, or -1 when there is no fragment or no range.
     */
    public long GetMinExposure() {
        if(mCamFragment != null) {
            Range<Long> range = mCamFragment.getExposureRange();
            if(range != null) {
                return range.getLower();
            }
        }
        return -1;
    }

    /**
     * Upper end of the exposure range, with the same -1 fallback.
     */
    public long GetMaxExposure() {
        if(mCamFragment != null) {
            Range<Long> range = mCamFragment.getExposureRange();
            if(range != null) {
                return range.getUpper();
            }
        }
        return -1;
    }

    /**
     * Focus range bounds use the same pattern; the int -1 widens to -1.0f.
     */
    public float GetMinFocus() {
        if(mCamFragment != null) {
            Range<Float> range = mCamFragment.getFocusRange();
            if(range != null) {
                return range.getLower();
            }
        }
        return -1;
    }

    /**
     * Upper end of the focus range, or -1.0f.
     */
    public float GetMaxFocus() {
        if(mCamFragment != null) {
            Range<Float> range = mCamFragment.getFocusRange();
            if(range != null) {
                return range.getUpper();
            }
        }
        return -1;
    }

    /**
     * Camera settings, unlike the layout setters, are not stored. A call made while no fragment
     * exists is dropped rather than replayed.
     */
    public void SetIsAutoModeEnabled(final boolean isAutoModeEnabled) {
        // UI thread
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (mCamFragment == null) {
                            return;
                        }
                        mCamFragment.setIsAutoModeEnabled(isAutoModeEnabled);
                    }
                }
        );
    }

    /**
     * Passes the requested ISO to the fragment unchanged; it is not checked against GetMinIso or
     * GetMaxIso here.
     */
    public void SetIso(final int val) {
        // UI thread
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (mCamFragment == null) {
                            return;
                        }
                        mCamFragment.setDesiredIso(val);
                    }
                }
        );
    }

    /**
     * Passes the requested exposure to the fragment unchanged.
     */
    public void SetExposure(final long val) {
        // UI thread
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (mCamFragment == null) {
                            return;
                        }
                        mCamFragment.setDesiredExposure(val);
                    }
                }
        );
    }

    /**
     * Passes the requested focus to the fragment unchanged.
     */
    public void SetFocus(final float val) {
        // UI thread
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (mCamFragment == null) {
                            return;
                        }
                        mCamFragment.setDesiredFocus(val);
                    }
                }
        );
    }

    /**
     * Forwarded like the other camera settings, and dropped if no fragment exists.
     */
    public void SetIsMirrored(final boolean isMirrored) {
        // UI thread
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (mCamFragment == null) {
                            return;
                        }
                        mCamFragment.setIsMirrored(isMirrored);
                    }
                }
        );
    }

    /**
     * Reads the fragment's actual ISO, as opposed to the value requested through SetIso. A null
     * result or a missing fragment becomes -1.
     */
    public int GetActualIso() {
        if(mCamFragment != null) {
            Integer val = mCamFragment.getActualIso();
            if(val != null) {
                return val;
            }
        }
        return -1;
    }

    /**
     * Actual exposure as a long, or -1 when the fragment or the value is missing.
     */
    public long GetActualExposure() {
        if(mCamFragment != null) {
            Long val = mCamFragment.getActualExposure();
            if(val != null) {
                return val;
            }
        }
        return -1;
    }

    /**
     * Actual focus, or -1.0f when the fragment or the value is missing.
     */
    public float GetActualFocus() {
        if(mCamFragment != null) {
            Float val = mCamFragment.getActualFocus();
            if(val != null) {
                return val;
            }
        }
        return -1;
    }

    /**
     * Starts a capture on the UI thread. The result reaches Unity later through
     * onCameraFragmentCaptureStillPicture, not as a return value.
     */
    public void CaptureStillImage() {
        // UI thread
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (mCamFragment == null) {
                            return;
                        }
                        mCamFragment.takePicture();
                    }
                }
        );
    }

    // Camera fragment listener
    private class CameraFragmentListener implements CameraFragment.Listener {
        CameraFragmentListener() { }

        /**
         * Called back when the fragment builds its view, which Init triggers through onCreateView.
         * The view starts GONE and focusable, then any stored margins, visibility and alpha are
         * replayed. The preview therefore stays hidden until SetVisibility(true) has been called
         * at some point.
         */
        @Override
        public void onCameraFragmentCreateView( CameraFragment camFragment ) {
            View view = camFragment.getViewChecked();
            if (view != null) {
                view.setVisibility(View.GONE);
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                // Margins are replayed only when all four are set; SetMargins always sets them
                // together.
                if (mLeftMarginToSet != null && mTopMarginToSet != null && mRightMarginToSet != null && mBottomMarginToSet != null) {
                    SetMargins(mLeftMarginToSet, mTopMarginToSet, mRightMarginToSet, mBottomMarginToSet);
                }
                if (mVisibilityToSet != null) {
                    SetVisibility(mVisibilityToSet);
                }
                if (mAlphaToSet != null) {
                    SetAlpha(mAlphaToSet);
                }
            }
        }

        @Override
        public void onCameraFragmentParamsReady( CameraFragment camFragment ) {
            // Notifies the Unity object named in Init, sending an empty string as the argument.
            UnityPlayer.UnitySendMessage(mGameObject,"CameraViewPlugin_OnParamsReady", "");
        }

        @Override
        public void onCameraFragmentCaptureStillPicture( CameraFragment camFragment,
                                                         String filename ) {
            // A null filename is sent as an empty string, so Unity always receives a string.
            UnityPlayer.UnitySendMessage(
                    mGameObject,
                    "CameraViewPlugin_OnCaptureStillPicture",
                    filename == null ? "" : filename);
        }
    }

    /**
     * Passes resume and pause of any activity in the application to the fragment and leaves the
     * other callbacks empty. Destroy unregisters this listener before clearing mCamFragment.
     */
    private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
        ActivityLifecycleListener() { }

        @Override
        public void onActivityResumed(Activity activity) {
            mCamFragment.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mCamFragment.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
    }
}
