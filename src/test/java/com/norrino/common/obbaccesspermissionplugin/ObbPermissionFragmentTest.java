/*
 * Robolectric tests drive ObbPermissionFragment through its storage-permission flow on a test
 * activity set as Unity's current activity. setUp resets the fragment singleton and idles the main
 * looper so that work queued by getInstance has run. shownDialog idles again, takes the latest
 * alert, and checks that it is showing the permission message formatted with the app's name. The
 * name is looked up by resource name at run time. The two tests cover the first request and a
 * denial answered by sending the user to app settings.
 */
package com.norrino.common.obbaccesspermissionplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ObbPermissionFragmentTest {
    private Activity activity;
    private ObbPermissionFragment fragment;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before getInstance so the fragment works against this test's activity.
        UnityPlayer.currentActivity = activity;
        ObbPermissionFragment.instance = null;
        fragment = ObbPermissionFragment.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String appName = activity.getString(activity.getResources()
                .getIdentifier("app_name", "string", activity.getPackageName()));
        assertEquals(activity.getString(R.string.ObbAccessPermissionMessage, appName),
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void asksForStorageUntilGranted() {
        // Without the permission the check returns false and shows the alert with a plain OK
        // button.
        assertFalse(fragment.checkPermissionsAndShowAlert());
        AlertDialog dialog = shownDialog();
        assertEquals(activity.getString(android.R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Once granted, checking again returns true and dismisses the dialog that was still
        // showing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(fragment.checkPermissionsAndShowAlert());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void denialWithoutRationaleOffersAppSettings() {
        // After a denial with no rationale to show, the alert's positive button carries the
        // settings label instead of OK.
        fragment.onRequestPermissionsResult(ObbPermissionFragment.RequestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.ObbAccessPermissionSettingsButton),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Clicking it opens this app's details page in system settings, addressed by a package:
        // URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), started.getData());
    }
}
