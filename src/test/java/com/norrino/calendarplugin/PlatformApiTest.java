/*
 * Exercises PlatformApi's path, file, preference, time-zone, URL and download helpers against the
 * Robolectric application context. Downloads run against a local HttpServer started inside the
 * test and stopped in stopServer. Their outcome arrives as downloadCallback lines under the
 * CalendarPluginJNI tag, which awaitCallback polls while idling the main looper. The conditions
 * list records which conditional header each request carried, so a test can check what a repeat
 * download sent.
 */
package com.norrino.calendarplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class PlatformApiTest {
    private Context context;
    private PlatformApi api;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The native library, which calls PlatformApi, is loaded and started through CalendarPlugin.
        CalendarPlugin.initialize(context);
        api = new PlatformApi(context);
    }

    @Test
    public void combinesPaths() {
        String cache = context.getCacheDir().getPath();
        // Cache and temp paths both land directly under the cache directory; combinePath joins its
        // two parts with one slash.
        assertEquals(cache + "/maps/a.json", api.combineCachePath("maps/a.json"));
        assertEquals(cache + "/t.bin", api.combineTempPath("t.bin"));
        assertEquals("/root/sub/file", api.combinePath("/root", "sub/file"));
    }

    @Test
    public void filesRoundTripIntoNewFolders() throws IOException {
        String text = api.combineCachePath("new/deeper/notes.txt");
        // The parent folders new/deeper do not exist yet, so writing must create them.
        assertTrue(api.writeTextFile(text, "one\ntwo"));
        assertEquals("one\ntwo", api.readTextFile(text));

        byte[] data = {0, 1, 2, (byte) 255};
        String bin = api.combineCachePath("other/data.bin");
        assertTrue(api.writeBinFile(bin, data));
        assertArrayEquals(data, api.readBinFile(bin));
        // heldOpen is checked after both the writes and the reads, so every file method must have
        // closed its file by the time it returns.
        assertFalse(heldOpen(text));
        assertFalse(heldOpen(bin));

        // A missing file reads as null for both text and binary rather than throwing.
        assertNull(api.readTextFile(api.combineCachePath("missing.txt")));
        assertNull(api.readBinFile(api.combineCachePath("missing.bin")));
        // The resource text is compared exactly, including the inner newline and the absence of a
        // trailing one.
        assertEquals("\"Hello\" = \"Hallo\";\n\"Moon\" = \"Mond\";", api.readTextResource("de_main.strings"));
    }

    /** Whether this process still has the file open: Linux lists its descriptors in /proc/self/fd. */
    private static boolean heldOpen(String path) throws IOException {
        // toRealPath resolves links so the path matches what the descriptor links point to; it
        // throws if the file does not exist.
        Path file = new File(path).toPath().toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.anyMatch(descriptor -> {
                try {
                    // A descriptor can close between listing and reading its link; that
                    // IOException counts as no match.
                    return Files.readSymbolicLink(descriptor).equals(file);
                } catch (IOException gone) {
                    return false;
                }
            });
        }
    }

    @Test
    public void preferencesByContainer() {
        api.writePreferences(new String[]{"a", "b"}, new String[]{"1", "2"}, "named");
        // A null container writes to the default store, which a read with an empty container name
        // reaches below.
        api.writePreferences(new String[]{"a"}, new String[]{"default"}, null);

        // The result has one slot per requested key, and a key never written yields null in its
        // slot.
        assertArrayEquals(new String[]{"1", "2", null},
                api.readPreferences(new String[]{"a", "b", "none"}, "named"));
        assertArrayEquals(new String[]{"default"}, api.readPreferences(new String[]{"a"}, ""));

        // Writing a null value makes that key read back as null and leaves b untouched.
        api.writePreferences(new String[]{"a"}, new String[]{null}, "named");
        assertArrayEquals(new String[]{null, "2"}, api.readPreferences(new String[]{"a", "b"}, "named"));
    }

    @Test
    public void timeZonesAndUrls() {
        assertEquals(TimeZone.getDefault().getID(), api.getLocalTimeZoneName());
        // Asia/Kolkata is UTC+5:30, so 5.5 × 3600 = 19800 seconds.
        assertEquals(19800, api.getTimeZoneOffset("Asia/Kolkata"));
        // TimeZone falls back to GMT for an unknown ID, so the offset is 0.
        assertEquals(0, api.getTimeZoneOffset("No/Such_Zone"));
        // Form encoding: the space becomes +, / becomes %2F and ? becomes %3F.
        assertEquals("a+b%2Fc%3F", api.encodeUrl("a b/c?"));
    }

    /** A server on this machine: answers 304 to a matching If-None-Match or to If-Modified-Since. */
    private HttpServer server;
    /**
     * CopyOnWriteArrayList because the server's handler thread appends while the test thread
     * reads.
     */
    private final List<String> conditions = new CopyOnWriteArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back from getAddress; a backlog
        // of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String match = exchange.getRequestHeaders().getFirst("If-None-Match");
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            // Recorded before the response is chosen, so every request adds exactly one entry,
            // including the one for /missing.
            conditions.add(match != null ? "If-None-Match " + match : since != null ? "If-Modified-Since" : "none");
            byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if ("\"v1\"".equals(match) || since != null) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange in all three branches, including those without a body.
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the native stand-in has had as many download callbacks. */
    private String awaitCallback(int count) throws InterruptedException {
        // Up to 500 rounds with 20 ms sleeps, about ten seconds, because the download runs on
        // another thread and its callback reaches the main looper later.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> calls = CalendarPluginTest.nativeCalls().stream()
                    .filter(call -> call.startsWith("downloadCallback")).toList();
            if (calls.size() >= count) {
                // Returns the count-th callback, so callbacks from earlier downloads do not
                // satisfy a later wait.
                return calls.get(count - 1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no download callback");
    }

    @Test
    public void downloadWithETagCheck() throws Exception {
        String base = startServer();
        String url = base + "/data";
        String path = api.combineCachePath("downloads/etag/data.txt");

        api.downloadDataWithETagCheck(url, path, 7);
        // The last number is 0 for a fresh download, 1 when the server answered 304 and 2 for the
        // 404, as the three cases in this test show.
        assertEquals("downloadCallback 7 0", awaitCallback(1));
        assertEquals("payload", api.readTextFile(path));
        // The ETag is kept, quotes included, in a file beside the data whose name adds .etag.
        assertEquals("\"v1\"", api.readTextFile(path + ".etag"));

        api.downloadDataWithETagCheck(url, path, 8);
        assertEquals("downloadCallback 8 1", awaitCallback(2));
        // The repeat request sends the saved ETag back, gets 304 and leaves the data file as it
        // was.
        assertEquals("If-None-Match \"v1\"", conditions.get(conditions.size() - 1));
        assertEquals("payload", api.readTextFile(path));

        api.downloadDataWithETagCheck(base + "/missing", api.combineCachePath("m.txt"), 9);
        assertEquals("downloadCallback 9 2", awaitCallback(3));
    }

    @Test
    public void downloadWithIfModifiedSinceCheck() throws Exception {
        String url = startServer() + "/data";
        String path = api.combineCachePath("downloads/since/data.txt");

        api.downloadDataWithIfModifiedSinceCheck(url, path, 3);
        assertEquals("downloadCallback 3 0", awaitCallback(1));
        // The first request carried no conditional header, since no file existed yet.
        assertEquals("none", conditions.get(0));
        assertTrue(new File(path).exists());

        api.downloadDataWithIfModifiedSinceCheck(url, path, 4);
        assertEquals("downloadCallback 4 1", awaitCallback(2));
        // Once the file exists the request carries If-Modified-Since, which this server always
        // answers with 304.
        assertEquals("If-Modified-Since", conditions.get(conditions.size() - 1));
    }
}
