package com.norrino.calendarplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

@Keep
final public class PlatformApi {
    private static final String TAG = "CalendarPlugin";

    private final Context context;

    @Keep
    public PlatformApi(Context context) {
        this.context = context;
    }

    /**
     * Passes the application context to native code.
     *
     * @param ctx Application context.
     */
    @Keep
    public native static void setApplicationContext(Context ctx);

    /**
     * This function create folder hierarchy for given file path.
     *
     * @param path Full path to file with folder hierarchy.
     */
    private boolean createFilePath(String path) {
        // Creates the parent folder of path, not path itself. The result of mkdirs is ignored, so
        // true only means no SecurityException was thrown.
        try {
            // Example: "/cache/a/b.bin" gives the folder "/cache/a".
            File file = new File(removeLastPathComponent(path));
            if (file.exists()) {
                return true;
            }

            file.mkdirs();
            return true;
        }
        catch(SecurityException ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * This method combine input path with system cache path (writable location).
     *
     * @param relativePath The relative path.
     * @return The full path to file.
     */
    @Keep
    public String combineCachePath(String relativePath) {
        return combinePath(context.getCacheDir().getPath(), relativePath);
    }

    /**
     * Container paths are not supported here; always returns null.
     *
     * @param name Name of container (application group name).
     * @param relativePath The relative path.
     * @return Always null.
     */
    @Keep
    public String combineContainerPath(String name, String relativePath) { return null; }

    /**
     * This method combine input path with other part of path.
     *
     * @param systemPath	Initial system path.
     * @param relativePart	Relative part of path which should be combined with system path.
     * @return	The full path to file.
     */
    @Keep
    public String combinePath(String systemPath, String relativePart) {
        File file = new File(systemPath);
        // Example: "/cache" and "maps/a.json" give "/cache/maps/a.json".
        file = new File(file, relativePart);

        return file.getPath();
    }

    /**
     * This method combine input path with system temporary path (writable location).
     *
     * @param relativePath The relative path.
     * @return The full path to file.
     */
    @Keep
    public String combineTempPath(String relativePath) {
        // Temporary and cache paths share one directory.
        return combineCachePath(relativePath);
    }

    /**
     * This native method deliver notifications for downloadDataWithETagCheck and downloadDataWithIfModifiedSinceCheck.
     *
     * @param delegateIdentifier Identifier of the delegate which call this function.
     * @param status			value from DownloadStatus enum as integer value.
     */
    @Keep
    public native static void downloadCallback(int delegateIdentifier, int status);

    /**
     * These values are passed to the native downloadCallback as ints, so the numbers must not
     * change.
     */
    public enum DownloadStatus {
        COMPLETE(0),
        NOT_MODIFIED(1),
        ERROR(2),
        WRITE_ERROR(3);

        private final int value;
        DownloadStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private interface DownloadDelegate {
        void onSaveEtag(String etag);
        void onDownloadCompleted(DownloadStatus status);
    }

    /**
     * This method use ETag to download resource information if it is modified.
     *
     * @param url				URL of resource to download.
     * @param localPath			Path of resource on local device.
     * @param callbackIdentifier Identifier of the native Object which will get callback with download result.
     */
    @Keep
    public void downloadDataWithETagCheck(String url, String localPath, int callbackIdentifier) {
        try {
            URL urlObject = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)urlObject.openConnection();
            String etag = loadEtag(localPath);

            // The ETag is saved beside the file after the last complete download. Without one, the
            // request is unconditional.
            if (etag != null) {
                connection.addRequestProperty("If-None-Match", etag);
            }

            downloadData(urlObject, connection, localPath, callbackIdentifier);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            downloadCallback(callbackIdentifier, DownloadStatus.ERROR.getValue());
        }
    }

    /**
     * This method utilize "If-Modified-Since" HTTP request property to notify server about last modification and request resource only when it is modified.
     *
     * @param url				URL of resource to download.
     * @param localPath			Path of resource on local device.
     * @param callbackIdentifier Identifier of the native Object which will get callback with download result.
     *
     * @see downloadDataWithETagCheck().
     */
    @Keep
    public void downloadDataWithIfModifiedSinceCheck(String url, String localPath, int callbackIdentifier) {
        try {
            URL urlObject = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)urlObject.openConnection();
            long modifiedTime = fileModifiedTime(localPath);

            // 0 means there is no local file, so no condition is sent. The time used is the local
            // write time of the file, not the server's Last-Modified.
            if (modifiedTime != 0) {
                connection.setIfModifiedSince(modifiedTime);
            }

            downloadData(urlObject, connection, localPath, callbackIdentifier);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            downloadCallback(callbackIdentifier, DownloadStatus.ERROR.getValue());
        }
    }

    /**
     * Background task which downloads resource from URL to local path and reports the result to its delegate.
     */
    private class DownloadFile extends AsyncTask<HttpURLConnection, Void, DownloadStatus> {

        private String path;
        private URL url;
        private String etag;
        private DownloadDelegate delegate;

        public DownloadFile(URL url, String path, DownloadDelegate delegate) {
            this.url = url;
            this.path = path;
            this.delegate = delegate;
        }

        @Override
        protected DownloadStatus doInBackground(HttpURLConnection... params) {
            try {
                // Only the first connection is used; downloadData passes exactly one.
                HttpURLConnection connection = params[0];
                connection.connect();
                int statusCode = connection.getResponseCode();
                File file = new File(path);

                // output as not modified
                if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED && file.exists()) {
                    return DownloadStatus.NOT_MODIFIED;
                }

                // Any 3xx, 4xx or 5xx status is reported as ERROR.
                if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    return DownloadStatus.ERROR;
                }

                // download the file
                // Overwrites the file in place. A failure mid-copy leaves a partial file and
                // reports WRITE_ERROR; both streams are closed either way.
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(path)) {
                    byte[] data = new byte[1024];
                    int count;

                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                }

                // Get etag.
                String etag = connection.getHeaderField("ETag");

                if (etag != null && !etag.isEmpty()) {
                    this.etag = etag;
                }

                return DownloadStatus.COMPLETE;

            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                return DownloadStatus.WRITE_ERROR;
            }
        }

        @Override
        protected void onPostExecute(DownloadStatus status) {
            if (delegate == null) {
                return;
            }

            if (status == DownloadStatus.COMPLETE && etag != null) {
                delegate.onSaveEtag(etag);
            }

            delegate.onDownloadCompleted(status);
        }
    }

    private void downloadData(URL url, HttpURLConnection connection, String path, int callbackIdentifier) {
        // The folder is created before any task starts. On failure the native side gets
        // WRITE_ERROR at once and no task runs.
        if (!createFilePath(path)) {
            downloadCallback(callbackIdentifier, DownloadStatus.WRITE_ERROR.getValue());
            return;
        }

        // create class as delegate
        class Delegate implements DownloadDelegate {
            public void onSaveEtag(String _etag) {
                saveEtag(path, _etag);
            }
            public void onDownloadCompleted(DownloadStatus _status) {
                downloadCallback(callbackIdentifier, _status.getValue());
            }
        };

        // On current Android versions AsyncTask.execute runs tasks one at a time on a shared
        // background thread.
        new DownloadFile(url, path, new Delegate()).execute(connection);
    }

    /**
     * This method encode URL communication compatible string from input one.
     *
     * @param url Input string to convert.
     */
    @Keep
    public String encodeUrl(String url) {
        try {
            // Form-encodes the whole string: a space becomes "+" and "/" becomes "%2F". Pass
            // single components, not full URLs.
            return URLEncoder.encode(url, "utf-8");
        }
        catch(UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }

        return url;
    }

    /**
     * This function return ETag "path of the file" + ".etag".
     *
     * @param localPath Path of resource on local device.
     */
    private String etagPath(String localPath) {
        // Example: "/cache/data.bin" stores its ETag in "/cache/data.bin.etag".
        return localPath + ".etag";
    }

    /**
     * This method check modification time on selected path.
     *
     * @param path Input path to check.
     */
    private long fileModifiedTime(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return 0;
        }

        // lastModified also returns 0 on an I/O error, which callers treat like a missing file.
        return file.lastModified();
    }

    /**
     * This function load Etag from file system for given local path of resource.
     *
     * @param localPath Path of resource on local device.
     * @return Returns string with etag on local device or NULL.
     */
    private String loadEtag(String localPath) {
        String etag = readTextFile(etagPath(localPath));
        return etag;
    }

    /**
     * This function returns given container name, or "Default" when it is empty.
     *
     * @param container Name of container.
     * @return	Returns container name.
     */
    private String preferencesContainerName(String container) {
        String containerName = container;

        if (container == null || container.length() == 0) {
            // Null and empty both map to the "Default" preferences file.
            containerName = "Default";
        }

        return containerName;
    }

    /**
     * This method read plain text represented by input stream of data.
     *
     * @param inputStream Input stream from file, resource or other chanell.
     * @return	Returns loaded string data.
     */
    private String readTextStream(InputStream inputStream) {
        String data = null;

        try {
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(streamReader);

            StringBuilder stringBuilder = new StringBuilder();

            while((data = reader.readLine()) != null) {
                // Every line gets the system separator, and the last one is removed below. So
                // "a\nb\n" and "a\nb" both read as "a\nb". Removing one char relies on the
                // one-character separator used on Android.
                stringBuilder.append(data + System.getProperty("line.separator"));
            }

            int separatorIndex = stringBuilder.lastIndexOf(System.getProperty("line.separator"));
            if (separatorIndex >= 0) {
                stringBuilder.deleteCharAt(separatorIndex);
            }
            data = stringBuilder.toString();
            reader.close();

            return data;
        }
        catch(IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return data;
    }

    /**
     * This function remove last path component.
     *
     * @param path Path to process.
     * @return Returns path without last component.
     */
    private String removeLastPathComponent(String path) {
        // Only "/" counts as a separator. Example: "a/b/c" gives "a/b" and "/file" gives an empty
        // string. A path with no slash is returned unchanged.
        if (path == null || path.length() == 0) {
            return path;
        }

        // search last slash
        int searchPosition = path.lastIndexOf("/");
        if (searchPosition == -1) {
            return path;
        }

        return path.substring(0, searchPosition);
    }

    /**
     * This method save Etag string for URL on local deivce.
     *
     * @param localPath Path of resource on local device.
     * @param etag		Etag string to save.
     */
    private void saveEtag(String localPath, String etag) {
        writeTextFile(etagPath(localPath), etag);
    }

    /**
     * This method returns local system time zone name.
     *
     * @return  Returns string with time zone name (Asia/Almaty).
     */
    @Keep
    public String getLocalTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    /**
     * This function return offset (from GMT) of time zone in seconds.
     *
     * @param zoneName Name of time zone to get offset from.
     */
    @Keep
    public int getTimeZoneOffset(String zoneName) {
        TimeZone timeZone = TimeZone.getTimeZone(zoneName);
        Calendar cal = GregorianCalendar.getInstance(timeZone);
        // getOffset includes daylight saving at the current instant. Example: a zone at UTC+5:30
        // gives 19800. An unknown name falls back to GMT and gives 0.
        int offset = timeZone.getOffset(cal.getTimeInMillis()) / 1000;

        return offset;
    }

    /**
     * This method read file in binary mode at given location.
     *
     * @param filePath Full path to file on local device.
     * @return	Returns loaded data as array of bytes or NULL on error.
     */
    @Keep
    public byte[] readBinFile(String filePath) {
        try {
            File f = new File(filePath);
            if (!f.exists()) {
                return null;
            }

            FileInputStream inputStream = new FileInputStream(f);
            int size = (int) f.length();
            byte[] data = new byte[size];
            int readBytes = inputStream.read(data);
            inputStream.close();

            // A single read that returns fewer bytes than the file length is treated as an error
            // and returns null.
            if (size != readBytes) {
                Log.e(TAG, "Size of file " + filePath + " is wrong");
                return null;
            }

            return data;
        }
        catch(IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * This method return saved data from application settings.
     * If specified key is not defined it will return null.
     *
     * @param keys			Array of keys which will be searched in application settings.
     * @param container		Name of container in which keys are stored.
     * @return	Array of string data which corresponds to keys parameter and cell in returned array is NULL when there is no value for key.
     */
    @Keep
    public String[] readPreferences(String[] keys, String container)
    {
        String containerName = preferencesContainerName(container);
        SharedPreferences preferences = context.getSharedPreferences(containerName, Context.MODE_PRIVATE);
        // The result has one slot per key, in the same order. Keys with no stored value stay null.
        String[] result = new String[keys.length];
        Object storedValue;

        Map<String, ?> allEntries = preferences.getAll();

        for (int index = 0; index < keys.length; index += 1) {
            storedValue = allEntries.get(keys[index]);
            // getAll returns values of any stored type, and toString turns them into text.
            // Example: a stored int 5 becomes "5".
            String value = storedValue != null ? storedValue.toString() : null;
            result[index] = value;
        }

        return result;
    }

    /**
     * This method reads file as plain text at given location.
     *
     * @param filePath Full path to file on local device.
     * @return	Returns loaded data as string or NULL on error.
     */
    @Keep
    public String readTextFile(String filePath){
        String data = null;

        try {
            File f = new File(filePath);
            if (!f.exists()) {
                return null;
            }

            FileInputStream inputStream = new FileInputStream(f);
            data = readTextStream(inputStream);
            inputStream.close();

            return data;
        }
        catch(FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        catch(IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return data;
    }

    /**
     * This method reads plain text from application assets.
     *
     * @param filePath Path of file in application assets.
     * @return	Returns loaded data as string or NULL on error.
     */
    @Keep
    public String readTextResource(String filePath) {
        AssetManager assetManager = context.getAssets();
        String data = null;

        try {
            assetManager.list("");

            InputStream inputStream = assetManager.open(filePath);
            data = readTextStream(inputStream);
            inputStream.close();

            return data;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return data;
    }

    /**
     * This method writes binary data to file at given location.
     *
     * @param filePath Full path to file on local device.
     * @return	Returns FALSE on error.
     */
    @Keep
    public boolean writeBinFile(String filePath, byte[] data) {
        try {
            if (!createFilePath(filePath)) {
                return false;
            }

            File file = new File(filePath);

            if (!file.exists()) {
                file.createNewFile();
            }

            // append false replaces any existing content.
            FileOutputStream stream = new FileOutputStream(file, false);

            stream.write(data);
            stream.close();

            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * This method insert new (or modify existing) pairs of values to application settings.
     *
     * @param keys		Array of keys which will be searched in application settings.
     * @param values	Array of data which corresponds to each key.
     * @param container Name of container in which values are stored.
     */
    @Keep
    public void writePreferences (String[] keys, String[] values, String container) {
        String containerName = preferencesContainerName(container);
        SharedPreferences preferences = context.getSharedPreferences(containerName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        for (int index=0; index < keys.length; index+=1) {
            // values must be at least as long as keys, and any extra values are ignored. A null
            // value removes the key.
            editor.putString(keys[index], values[index]);
        }

        // commit writes synchronously. Its success result is not checked.
        editor.commit();
    }

    /**
     * This method writes plain text to file at given location.
     *
     * @param filePath Full path to file on local device.
     * @return	Returns FALSE on error.
     */
    @Keep
    public boolean writeTextFile(String filePath, String data) {
        try {
            if (!createFilePath(filePath)) {
                return false;
            }

            File file = new File(filePath);

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream stream = new FileOutputStream(file, false);

            // getBytes uses the platform default charset, the same one readTextStream's reader
            // uses.
            stream.write(data.getBytes());
            stream.close();

            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return false;
    }
}
