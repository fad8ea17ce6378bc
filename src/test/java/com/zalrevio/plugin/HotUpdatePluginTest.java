/*
 * Tests HotUpdatePlugin's downloadWebContent action against one MockWebServer on port 18901, which
 * serves the web zip and also takes Sentry store requests. A successful call sends progress with
 * keepCallback and then a completion message, after which www/index.html holds the new page with
 * appName and appVersion meta tags added once. A non-HTTP URL is refused at once, a 404 answers
 * with errCode 404, and a call made while a download is running starts no second download. Sentry
 * events are decoded and kept as "level message" strings.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrevio.Host;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotUpdatePluginTest {

    /** The Sentry stand-in (on the port of the sentry_dsn setting) also serves the zips. */
    private final MockWebServer server = new MockWebServer();
    /**
     * Guarded by its own lock, since the server's thread adds events while tests read them.
     */
    private final List<String> sentryEvents = new ArrayList<>();
    /**
     * Path of every request that is not for Sentry, used to count how many downloads started.
     */
    private final List<String> downloads = new ArrayList<>();
    private DaemonActivity activity;
    private HotUpdatePlugin plugin;

    @Before
    public void setUp() throws Exception {
        byte[] zip = zip("<html><head><title>new</title></head><body>new</body></html>");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/api/1/store")) {
                    // Store bodies are MIME base64 over deflated JSON, so they are decoded and
                    // inflated before the level and message are read.
                    byte[] deflated = Base64.getMimeDecoder().decode(request.getBody().readByteArray());
                    try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated))) {
                        JSONObject event = new JSONObject(new Buffer().readFrom(in).readUtf8());
                        synchronized (sentryEvents) {
                            sentryEvents.add(event.getString("level") + " " + event.getString("message"));
                        }
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                    return new MockResponse();
                }
                downloads.add(request.getPath());
                if (request.getPath().equals("/web.zip")) {
                    return new MockResponse().setBody(new Buffer().write(zip));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(18901);
        activity = Host.launch();
        plugin = Host.plugin(activity, "HotUpdatePlugin");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A single index.html entry: the given HTML followed by 20000 zero bytes.
     */
    private static byte[] zip(String index) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(index.getBytes(StandardCharsets.UTF_8));
            out.write(new byte[20000]);
        }
        return bytes.toByteArray();
    }

    private String index() throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "www/index.html").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadWebContentUnpacksTheZipAndAddsTheMetas() throws Exception {
        // Turn on Sentry reporting so that the download sends an info event.
        PrefsHelper.getPrefs(AppPrefs.class).setSentryInfo(true);
        // Two runs check that a new download is accepted after the first and that each meta tag
        // still appears exactly once.
        for (int run = 0; run < 2; run++) {
            Host.Results results = Host.call(plugin, "downloadWebContent", server.url("/web.zip").toString());
            // Waits for a message starting with [2, after at least one earlier message; in these
            // arrays 1 marks progress and 2 completion.
            Host.until(() -> results.list.size() > 1 && results.last().getMessage().startsWith("[2,"));
            assertEquals("[2,\"热更新完成\"]", results.last().getMessage());
            PluginResult progress = results.list.get(0);
            // Progress carries a two-decimal value, e.g. [1,"0.42"], and keeps the callback open
            // for more messages.
            assertTrue(progress.getMessage(), progress.getMessage().matches("\\[1,\"[01]\\.\\d\\d\"]"));
            assertTrue(progress.getKeepCallback());
            assertTrue(index().contains("new</title>"));
            // Splitting on the tag and subtracting one counts how often it occurs.
            assertEquals(1, index().split("<meta name=\"appName\" content=\"Zalrevio\">").length - 1);
            assertEquals(1, index().split("<meta name=\"appVersion\" content=\"1.0.0\">").length - 1);
            // The plugin takes a new download once its last one has wound up, just after it answered.
            Host.until(() -> !Host.<Boolean>field(plugin, HotUpdatePlugin.class, "isDownloading"));
        }
        assertSentryEvent("info HotUpdatePlugin_downloadWebContent");
    }

    private void assertSentryEvent(String event) {
        // Reads the events under the same lock the dispatcher takes.
        Host.until(() -> {
            synchronized (sentryEvents) {
                return sentryEvents.contains(event);
            }
        });
    }

    @Test
    public void aUrlThatIsNotHttpIsRefused() throws Exception {
        Host.Results results = Host.call(plugin, "downloadWebContent", "ftp://localhost/web.zip");
        assertTrue(results.handled);
        // The error message is the quoted fixed string, sent without any request to the server.
        assertEquals("\"不合法的url地址\"", results.last().getMessage());
        assertFalse(results.ok());
    }

    @Test
    public void aMissingZipGivesTheHttpCode() throws Exception {
        Host.Results results = Host.call(plugin, "downloadWebContent", server.url("/none.zip").toString());
        // The error is JSON carrying the HTTP status as errCode, and an error event also reaches
        // Sentry.
        assertEquals(404, new JSONObject(results.await()).getInt("errCode"));
        assertSentryEvent("error HotUpdatePlugin_downloadWebContent");
    }

    @Test
    public void aCallWhileADownloadRunsIsIgnored() throws Exception {
        // Both come in on the JS bridge's thread, before the first download's onStart reaches the main thread.
        Host.Results[] latest = new Host.Results[1];
        Thread bridge = new Thread(() -> {
            try {
                Host.call(plugin, "downloadWebContent", server.url("/web.zip").toString());
                // The second call asks for a 404 path; had it started a download, downloads would
                // also list /none.zip.
                latest[0] = Host.call(plugin, "downloadWebContent", server.url("/none.zip").toString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        bridge.start();
        bridge.join();
        Host.Results second = latest[0];
        assertTrue(second.handled);
        // Results go to the latest call's context, as the plugin base keeps only that one.
        Host.until(() -> second.list.size() > 1 && second.last().getMessage().startsWith("[2,"));
        // Only the first call reached the server.
        assertEquals(Arrays.asList("/web.zip"), downloads);
    }
}
