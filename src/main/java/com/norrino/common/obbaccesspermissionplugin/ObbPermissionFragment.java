/*
 * Runs a UI-less Fragment attached to the current Unity activity that checks the
 * READ_EXTERNAL_STORAGE permission and keeps prompting until it is granted.
 * checkPermissionsAndShowAlert returns true when the permission is granted; otherwise it shows an
 * explanatory dialog whose OK button makes the system permission request.
 * onRequestPermissionsResult then dismisses the dialog or shows one again, switching to a dialog
 * that opens the app's settings page when the system will not prompt. onResume repeats the check
 * when the user comes back, for example from settings, and cancelling either dialog finishes the
 * activity. The fields alertIsShowing, shouldShowAlert and alert are the state these paths and the
 * dialog callbacks share.
 */
package com.norrino.common.obbaccesspermissionplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class ObbPermissionFragment extends Fragment {
    public static final String TAG = "ObbPermission";
    /**
     * Sent with the permission request; onRequestPermissionsResult only logs the code it receives.
     */
    public static final int RequestCode = 333;
    static ObbPermissionFragment instance;
    private Activity mActivity;
    /**
     * Set before the dialog is posted to the UI thread and cleared by its buttons, so a second
     * show call made meanwhile is ignored rather than stacking dialogs.
     */
    private boolean alertIsShowing = false;
    /**
     * Tells onResume to show a dialog again while permission is missing; the OK button clears it,
     * so the resume after the system prompt leaves the decision to onRequestPermissionsResult.
     */
    private boolean shouldShowAlert = false;
    /**
     * Last dialog built on the UI thread, kept so a later grant can dismiss it.
     */
    AlertDialog alert;

    /**
     * Attaches the fragment on the first call; the instance is cached even when no activity was
     * available, so attachment is attempted only that once.
     */
    public static ObbPermissionFragment getInstance() {
        if (instance == null) {
            instance = new ObbPermissionFragment();
            instance.InitObbPermissionFragment();
        }

        return instance;
    }

    public void InitObbPermissionFragment() {
        mActivity = UnityPlayer.currentActivity;

        if(mActivity != null) {
            mActivity.getFragmentManager().beginTransaction().add(this, "PermissionFragment").commit();
        } else {
            Log.e(TAG, "InitPermissionFragment failed. Context is null");
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach");

        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.e(TAG, "onRequestPermissionsResult" + requestCode);

        // An empty result array counts as denied, and any single denied entry also denies, e.g.
        // {GRANTED, DENIED} gives false.
        boolean isGranted = grantResults.length >= 1;
        for (int r : grantResults)
        {
            if (r != PackageManager.PERMISSION_GRANTED)
                isGranted = false;
        }

        if(isGranted) {
            Log.i(TAG, "Permission granted.");
            if (alert != null) {
                Log.i(TAG, "Dismiss dialog on Resume. Permission granted.");
                alert.dismiss();
            }
        } else {
            shouldShowAlert = true;
            Log.i(TAG, "Permission NOT granted.");
            // When the system would still show its own prompt, the OK dialog asks again; otherwise
            // the settings dialog is shown, since a new request may not reach the user.
            if (shouldShowRequestPermissionRationale(mActivity, permissions)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale");
                ShowAlertAllow();
            } else {
                Log.i(TAG, "not shouldShowRequestPermissionRationale");
                ShowAlertSettings();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");

        if (mActivity != null) {
            Log.i(TAG, "mActivity != null");
            // Rechecked on every resume because the user may have granted the permission in
            // settings while away.
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) ==  PackageManager.PERMISSION_GRANTED) {
                if (alert != null) {
                    Log.i(TAG, "Dismiss dialog on Resume. Permission granted.");
                    alert.dismiss();
                }
            } else {
                if (shouldShowAlert) {
                    Log.i(TAG, "no permissions shouldShowAlert");

                    if (shouldShowRequestPermissionRationale(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                        ShowAlertAllow();
                    } else {
                        ShowAlertSettings();
                    }
                }
            }
        } else {
            Log.i(TAG, "mActivity == null");
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");

        super.onStop();
    }

    public boolean alertIsShowing() {
        return alertIsShowing;
    }

    void ShowAlertAllow()
    {
        try
        {
            Resources resources = getResources();
            // The message resource is a format string filled with the app's name, which is looked
            // up by the name app_name at run time; a failed lookup throws into the catch below,
            // before alertIsShowing is set, and no dialog appears.
            final String message = String.format(resources.getString(R.string.ObbAccessPermissionMessage),resources.getString(resources.getIdentifier("app_name", "string", mActivity.getPackageName())));
            final String buttonTitle = resources.getString(android.R.string.ok);

            if (!alertIsShowing)
            {
                alertIsShowing = true;

                mActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(final DialogInterface dialog, final int id)
                                    {
                                        Log.i(TAG, "shouldShowAlert = false");
                                        shouldShowAlert = false;
                                        alertIsShowing = false;
                                        // Goes through the shared instance, and the result comes
                                        // back to onRequestPermissionsResult.
                                        instance.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RequestCode);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Log.i(TAG, "Cancel dialog.");
                                        if (alert != null) {
                                            alert.dismiss();
                                        }
                                        // Cancelling closes the host activity instead of leaving
                                        // it running without the permission.
                                        mActivity.finish();
                                        alertIsShowing = false;
                                    }
                                });


                        alert = builder.create();
                        alert.show();

                        Log.i(TAG, "Show dialog with ok.");
                    }
                });
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getStackTrace() + " " + e.getMessage());
        }
    }

    void ShowAlertSettings()
    {
        try
        {
            Resources resources = getResources();
            final String message = String.format(resources.getString(R.string.ObbAccessPermissionMessage),resources.getString(resources.getIdentifier("app_name", "string", mActivity.getPackageName())));
            final String buttonTitle = resources.getString(R.string.ObbAccessPermissionSettingsButton);

            if (!alertIsShowing)
            {
                alertIsShowing = true;

                mActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(final DialogInterface dialog, final int id)
                                    {
                                        // shouldShowAlert stays true here, so when the user
                                        // returns from the settings page onResume checks again and
                                        // shows a dialog if the permission is still denied.
                                        alertIsShowing = false;
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The package: URI selects this app's details page in
                                        // system settings.
                                        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                        startActivity(intent);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Log.i(TAG, "Cancel dialog.");
                                        if (alert != null) {
                                            alert.dismiss();
                                        }
                                        mActivity.finish();
                                        alertIsShowing = false;
                                    }
                                });

                        alert = builder.create();
                        alert.show();

                        Log.i(TAG, "Show dialog with settings.");
                    }
                });
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getStackTrace() + " " + e.getMessage());
        }
    }

    /**
     * True if any listed permission should show a rationale, and false for an empty array.
     */
    public boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions)
    {
        if (permissions.length < 1) return false;

        for (String p : permissions)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) return true;
        }
        return false;
    }


    /**
     * Returns true at once when granted, dismissing any open dialog; otherwise it marks a dialog
     * as due, shows the OK dialog and returns false. mActivity must be set, so reach this through
     * getInstance.
     */
    public boolean checkPermissionsAndShowAlert() {
        if(ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            if (alert != null) {
                Log.i(TAG, "Dismiss dialog. Permission granted.");
                alert.dismiss();
            }

            return true;
        } else {
            shouldShowAlert = true;
            Log.i(TAG, "shouldShowAlert == " + shouldShowAlert);
            if (shouldShowAlert) {
                ShowAlertAllow();
            }

            return false;
        }
    }
}
