/*
 * Shares text and files from an Android activity through system send intents, and writes images
 * into the shared media store. One cached instance keeps the Context it was first created with,
 * and error paths cast that context to Activity to post toasts on the UI thread, so it has to be
 * an Activity. openSharePanel and shareEmail attach files as FileProvider URIs under the app's
 * ".provider" authority. openSpecificSharePanel first copies the file into public Pictures through
 * moveToPublic, which inserts a MediaStore row on Android Q and later and copies the file directly
 * on earlier versions. saveToGallery re-encodes an image into a new MediaStore row, and
 * updateThumbnail asks the media scanner to index a path.
 */
package com.norrino.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SharePlugin {

    /**
     * Set only by the constructor, so it stays the context passed to the first getInstance call
     * for as long as the cached instance is used.
     */
    private Context mContext;
    protected static final String LogTag = "SharingPlugin";
    /**
     * Created lazily by getInstance and then reused, so later calls get this object and their
     * context argument is ignored.
     */
    static SharePlugin instance;
    private SharePlugin(Context context) {
        mContext = context;
    }

    /**
     * Stops when read returns -1 at end of file. Both streams are closed, on failure too.
     */
    private void copy(File src, File dst) throws IOException {
        try (InputStream inputStream = new FileInputStream(src);
             OutputStream outputStream = new FileOutputStream(dst)) {
            byte[] buff = new byte[1024];
            int len;
            while ((len = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, len);
            }
        }
    }
    /**
     * Takes ownership of the passed stream and closes it, on failure too. Callers must not reuse it
     * afterwards.
     */
    private void copy(File src, OutputStream stream) throws IOException {
        try (OutputStream outputStream = stream; InputStream inputStream = new FileInputStream(src)) {
            byte[] buff = new byte[1024];
            int len;
            while ((len = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, len);
            }
        }
    }
    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and builds its
     * content URI from the _ID, so id 42 gives EXTERNAL_CONTENT_URI with "/42" appended. With no
     * row and an existing file it inserts a row holding only DATA and returns the insert result;
     * with no row and no file it returns null.
     */
    private Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();


        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        // The cursor is closed on both branches before returning, and a null cursor is treated
        // like an empty result.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }
    /**
     * Only the first call's context is stored; later calls return the same instance whatever
     * context they pass.
     */
    public static SharePlugin getInstance(Context context){
        if(instance == null){
            instance = new SharePlugin(context);
        }
        return instance;
    }

    /**
     * Copies the file at filePath into a public folder named after the activity's title, so
     * directory Pictures and title "Gallery" give "Pictures/Gallery". It returns a media content
     * URI for the copy and needs an Activity context for getTitle.
     */
    private Uri moveToPublic(Context context, String filePath, String directory, String fileName, String mime) throws IOException {
        File file = new File(filePath);
        String albumTitle = ((Activity) context).getTitle().toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, mime);
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, directory + File.separator + albumTitle);
            Uri newImageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            // The two-argument copy closes the output stream opened here, so the row's data is
            // flushed before the URI is returned.
            copy(file, contentResolver.openOutputStream(newImageUri));
            return newImageUri;
        } else {
            File externalDirectory = new File(Environment.getExternalStoragePublicDirectory(directory) + "/" + albumTitle);
            //Make sure the path directory exists.
            externalDirectory.mkdirs();
            File destination = new File(externalDirectory.getPath() + "/" + fileName);
            // createNewFile does nothing if the file already exists; the copy's FileOutputStream
            // then truncates and overwrites it.
            destination.createNewFile();
            copy(file, destination);
            File imageFile = new File(Uri.fromFile(destination).getPath());
            // Below Q the copy is a plain file, so its content URI comes from the path lookup or
            // insert in getImageContentUri and may be null.
            return getImageContentUri(context, imageFile);
        }
    }
    /**
     * A path the provider can't map makes getUriForFile throw; the error is logged and shown as a
     * toast, and the panel still opens with the text but no attachment.
     */
    public void openSharePanel(String subject, String text, String path, String mime) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TITLE, subject);

        Uri uri = null;
        if (path != null) {
            try {
                File file = new File(path);
                //notice in **authorities** name is provider name
                uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } catch (final Exception e) {
                Log.e(LogTag, e.getLocalizedMessage());
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                mContext,
                                e.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });

            }
        }
        try {
            // A null title leaves the chooser with the system's default heading.
            Intent mainIntent = Intent.createChooser(intent, null);
            if (uri != null) {
                // The read grant is requested only when a stream URI was attached.
                mainIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            mContext.startActivity(mainIntent);
        } catch (Exception e) {
            Log.e(LogTag, e.getLocalizedMessage());
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            mContext,
                            e.getLocalizedMessage(),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Uses the first activity for ACTION_SEND with this MIME type whose package or class name,
     * lowercased, contains name. Because name itself is not lowercased, "whatsapp" matches
     * "com.whatsapp" but "WhatsApp" never matches. Returns true only after the chooser starts.
     */
    public boolean openSpecificSharePanel(String name, String text, String path, String mime) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        // When no activity handles this MIME type, nothing is shown and false is returned, as
        // when no activity matches the name.
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Log.i(LogTag, info.activityInfo.packageName);
                Log.i(LogTag, info.activityInfo.name);
                // A match on either the package name or the activity class name is enough;
                // activities matching neither are skipped.
                if (!info.activityInfo.packageName.toLowerCase(Locale.US).contains(name) &&
                        !info.activityInfo.name.toLowerCase(Locale.US).contains(name)
                ) {
                    continue;
                }
                // Text is set only once a matching activity is found, so the first query above
                // runs on an intent with just the MIME type.
                intent.putExtra(Intent.EXTRA_TEXT, text);
                if (path != null) {
                    try {
                        // An extension counts only if the last dot follows the last slash:
                        // "/a/b.png" has the dot at 4 after the slash at 2 and gives ".png", while
                        // "/a.b/c" has the dot at 2 before the slash at 4 and gives none.
                        boolean haveExtension = path.lastIndexOf(".") > path.lastIndexOf("/");
                        String extension = "";
                        if (haveExtension) {
                            extension = path.substring(path.lastIndexOf("."));
                        }
                        // The name is month-day-year, an AM/PM marker, then hour-minute-second, so
                        // two shares share a name only within the same second.
                        String now = (String) DateFormat.format("MM-dd-yy aa hh-mm-ss", new Date().getTime());
                        String fileName = now + extension;
                        // The copy always goes under Pictures, whatever the MIME type.
                        Uri url = moveToPublic(mContext, path, Environment.DIRECTORY_PICTURES, fileName, mime);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, url);
                    } catch (final IOException e) {
                        Log.e(LogTag, e.getLocalizedMessage());
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        mContext,
                                        e.getLocalizedMessage(),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        return false;
                    }
                }
                // Restricting the intent to the matched package lets the chooser offer only that
                // app's targets.
                intent.setPackage(info.activityInfo.packageName);
                try {
                    mContext.startActivity(Intent.createChooser(intent, null));
                    return true;
                } catch (Exception e) {
                    Log.e(LogTag, e.getLocalizedMessage());
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    mContext,
                                    e.getLocalizedMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Reached only when starting the chooser threw, so only the first matching
                // activity is ever tried, and the method then returns false.
                break;
            }
        } else {
            return false;
        }
        return false;
    }
    /**
     * MIME comes from the text after the last dot: "jpg" maps to "image/jpeg" and "png" to
     * "image/png". The display name gets the current time's string form appended. On Q and later
     * the row is placed through RELATIVE_PATH under Pictures/folder; earlier, the folder is
     * created and DATA is set to an explicit file path.
     */
    public void saveToGallery(String name, String description, String folder, String path) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        // A path with no dot gives lastIndexOf -1, so substring(0) returns the whole path as the
        // extension.
        String extension = path.substring(path.lastIndexOf(".") + 1);
        String mime = "image/" + ("jpg".equals(extension) ? "jpeg" : extension);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name + " " + Calendar.getInstance().getTime());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder);
        } else {
            String imagesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString();

            File dir = new File(imagesDir + "/" + folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Below Q the file on disk is named name.extension without the time suffix, so a
            // second save with the same name targets the same path.
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name + "." + extension).getAbsolutePath());
        }
        Uri url = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // insert can return null, and then nothing is written; the toast is the only signal, since
        // the method returns nothing.
        if (url == null) {
            ((Activity) mContext).runOnUiThread(() -> Toast.makeText(mContext, "Image URL is empty", Toast.LENGTH_LONG).show());
            return;
        }

        try (OutputStream stream = resolver.openOutputStream(url)) {
            // The source is read back through a file URI and decoded fully into memory before
            // compress writes to the row's output stream.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, Uri.fromFile(new File(path)));
            // The source is decoded and re-encoded at quality 100, not copied byte for byte: as PNG
            // for a "png" path, which keeps transparency and matches its MIME type, else as JPEG.
            bitmap.compress("png".equals(extension) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream);
            ((Activity) mContext).runOnUiThread(() -> Toast.makeText(mContext, "OK", Toast.LENGTH_LONG).show());
        } catch (IOException e) {
            // The row was inserted for this image only, so it goes when the image can't be written.
            resolver.delete(url, null, null);
            ((Activity) mContext).runOnUiThread(() -> Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show());
        }
    }
    /**
     * Starts the email intent directly, not through a chooser. A null recipient becomes one empty
     * address, and a null or empty path means no attachment. Returns false when the attachment URI
     * can't be built, in which case nothing is started, and true once startActivity returns
     * without throwing.
     */
    public boolean shareEmail(String subject, String text, String to, String path) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TITLE, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // EXTRA_EMAIL takes an array, so a single address is wrapped in a one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to == null ? "" : to});
        if (path != null && path.length() > 0) {
            try {
                File file = new File(path);
                //notice in **authorities** name is provider name
                Uri attachmentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
                intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            } catch (final Exception e) {
                Log.e(LogTag, e.getLocalizedMessage());
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                mContext,
                                e.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }
        }
        try {
            // Without a chooser the system decides how to resolve the intent; a failure to resolve
            // lands in the catch below.
            mContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(LogTag, e.getLocalizedMessage());
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            mContext,
                            e.getLocalizedMessage(),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
        return false;
    }
    /**
     * Broadcasts a media-scan request with a file URI for path so the media store re-indexes that
     * file. Nothing reports back, so the caller can't tell when, or whether, the scan finished.
     */
    public void updateThumbnail(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(path);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }
}
