/*
 * Robolectric tests drive SharePlugin against a real test activity and check only what leaves the
 * plug-in: the chooser or e-mail intents it starts, the MediaStore rows it inserts with the bytes
 * written to them, toasts and broadcasts. setUp clears the FileProvider root cache and the plug-in
 * singleton, then writes a 4×4 JPEG into the activity's files folder as the input the tests share.
 * The helpers read back the next started activity, register fake ACTION_SEND handlers with the
 * package manager, capture writes to a MediaStore row and return the values of the latest insert.
 * Each test calls a plug-in method and then inspects these effects in the order they happened.
 */
package com.norrino.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    private Activity activity;
    private SharePlugin plugin;
    private File image;
    /**
     * The URI the shadow resolver gives the first insert into the external images table, so its
     * output stream can be registered before the plug-in runs; the gallery test registers row 2
     * for its second insert.
     */
    private static final Uri FIRST_ROW =
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has a new data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The title is the album folder name: the specific-share test expects the copy under
        // Pictures/Album.
        activity.setTitle("Album");
        // The plug-in is a singleton; clearing instance makes getInstance bind a new plug-in to
        // this test's activity instead of reusing one from an earlier test.
        SharePlugin.instance = null;
        plugin = SharePlugin.getInstance(activity);
        image = new File(activity.getFilesDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real JPEG is written so code that decodes or copies the file gets valid bytes; the
            // specific-share test compares the copied bytes against this file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private Intent startedChooser() {
        // getNextStartedActivity pops the queue, so each call returns the next intent the plug-in
        // started, in order, and null when there is none.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /** Registers an installed app whose activity handles ACTION_SEND for the type. */
    private void installSendHandler(String packageName, String activityName, String mime) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        // The shadow package manager answers later queries for this exact ACTION_SEND intent and
        // MIME type, so the app counts as installed only for that type.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType(mime), info);
    }

    /** Collects what the plug-in writes to the MediaStore row that it inserts as the given one. */
    private ByteArrayOutputStream mediaStoreRow(Uri row) {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // When the plug-in opens the row for writing, the shadow resolver hands it this buffer, so
        // the written bytes can be read back.
        shadowOf(activity.getContentResolver()).registerOutputStream(row, written);
        return written;
    }

    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        // Only the most recent insert is checked, and it must target the external images table.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        return insert.getContentValues();
    }

    @Test
    public void sharePanelSendsTextAndProviderStream() {
        // The file lies under the files folder and goes out through the FileProvider as a content
        // URI, and the chooser carries the read grant so the chosen app can open it.
        plugin.openSharePanel("Subject", "Look", image.getPath(), "image/jpeg");
        Intent chooser = startedChooser();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_TITLE));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.norrino.StarWalk2Free.provider/files/shot.jpg", stream.toString());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With a null path no stream is attached, and the chooser then carries no read-grant flag.
        plugin.openSharePanel("Subject", "Only text", null, "text/plain");
        chooser = startedChooser();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(0, chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void specificSharePanelCopiesToPicturesForTheMatchingApp() throws IOException {
        // No app takes the type: nothing is shown, and the caller is told so.
        assertFalse(plugin.openSpecificSharePanel("messenger", "Look", image.getPath(), "image/jpeg"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Two handlers accept the type and only the second matches "messenger", so the plug-in has
        // to pick it rather than the first one found.
        installSendHandler("com.example.other", "com.example.other.Send", "image/jpeg");
        installSendHandler("com.example.messenger", "com.example.messenger.ShareActivity", "image/jpeg");
        ByteArrayOutputStream written = mediaStoreRow(FIRST_ROW);

        // The image is first copied into a new MediaStore row, and the send intent streams that
        // row's URI, not a FileProvider URI.
        assertTrue(plugin.openSpecificSharePanel("messenger", "Look", image.getPath(), "image/jpeg"));
        ContentValues values = lastInsert();
        assertEquals("Pictures/Album", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The digits vary from run to run, so only the shape is checked: three dash-separated
        // two-digit groups, a word without spaces, three more groups, then .jpg.
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)
                .matches("\\d\\d-\\d\\d-\\d\\d \\S+ \\d\\d-\\d\\d-\\d\\d\\.jpg"));
        // The row receives the file's bytes unchanged.
        assertArrayEquals(java.nio.file.Files.readAllBytes(image.toPath()), written.toByteArray());

        Intent send = startedChooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.messenger", send.getPackage());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(FIRST_ROW, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With handlers installed, a name that matches none of them still returns false.
        assertFalse(plugin.openSpecificSharePanel("nomatch", "Look", image.getPath(), "image/jpeg"));
    }

    @Test
    public void saveToGalleryWritesJpegIntoPicturesAndPngAsPng() throws IOException {
        ByteArrayOutputStream written = mediaStoreRow(FIRST_ROW);
        // The hint makes the shadow decoder report this file as 7×3, so a saved 7×3 image shows
        // that the plug-in decoded the file and encoded the result instead of keeping the 4×4
        // original.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(image), 7, 3);
        plugin.saveToGallery("Sky", "Tonight", "Shots", image.getPath());
        // Idling the main looper runs work the plug-in posted there, such as the toast checked
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        ContentValues values = lastInsert();
        // The display name begins with the given title and a space, and the rest varies.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("Sky "));
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Tonight", values.getAsString(MediaStore.Images.Media.DESCRIPTION));
        assertEquals("Pictures/Shots", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Bitmap saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
        assertEquals(7, saved.getWidth());
        assertEquals(3, saved.getHeight());
        assertEquals("OK", ShadowToast.getTextOfLatestToast());

        File png = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The second insert into the table is row 2, so its stream is registered under that URI.
        written = mediaStoreRow(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"));
        plugin.saveToGallery("Sky", "Tonight", "Shots", png.getPath());
        assertEquals("image/png", lastInsert().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // These are the first four bytes of every PNG: a PNG source stays PNG instead of being
        // turned into JPEG.
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(signature, java.util.Arrays.copyOf(written.toByteArray(), 4));
    }

    @Test
    public void shareEmailAttachesFileForAddress() {
        // An address and a file path give a one-element recipient array and a FileProvider
        // attachment.
        assertTrue(plugin.shareEmail("Subject", "Body", "me@example.org", image.getPath()));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("vnd.android.cursor.dir/email", mail.getType());
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"me@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("content://com.norrino.StarWalk2Free.provider/files/shot.jpg",
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // A null address becomes an array holding one empty string, and an empty path attaches
        // nothing; the call still returns true.
        assertTrue(plugin.shareEmail("Subject", "Body", null, ""));
        mail = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[]{""}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void updateThumbnailAsksTheMediaScanner() {
        plugin.updateThumbnail(image.getPath());
        // The broadcast is sent through the application, so it is read from the application's
        // shadow.
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.getAction());
        assertEquals(Uri.fromFile(image), broadcast.getData());
    }
}
