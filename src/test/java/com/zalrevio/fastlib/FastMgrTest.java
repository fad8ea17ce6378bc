/*
 * Tests the fastlib logging library end to end. FastMgr.writeLog queues text as LogTasks, and a
 * LogRunner writes them into event files. Upload zips those files and sends them to a local
 * LogUploadService on port 18902. An uncaught exception starts CrashReportService, which writes a
 * JSON crash report. Settings set through FastMgr and stored by PrefsMgr (capture level, maximum
 * log size, zip count, and app and product codes) decide what is written and whether it is sent,
 * and received files land under A/P, the directory named by the codes that setCodes sets.
 */
package com.zalrevio.fastlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.zalrevio.Host;
import com.zalrevio.fastlib.crash.CrashReportService;
import com.zalrevio.fastlib.log.LogQueue;
import com.zalrevio.fastlib.log.LogRunner;
import com.zalrevio.fastlib.log.LogTask;
import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.LogUploadService;

@RunWith(RobolectricTestRunner.class)
public class FastMgrTest {

    @Rule
    public TemporaryFolder received = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private LogUploadService service;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives every test a new Application in one process, and each started a
        // runner; stop them all so that the runners this test starts take the tasks.
        List<Thread> runners = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("LogRunner".equals(thread.getName())) {
                runners.add(thread);
                // One LogTask(2) is queued per old runner, since a LogTask(2) makes a runner
                // return, as runQueuedTasks also relies on.
                LogQueue.put(new LogTask(2));
            }
        }
        for (Thread thread : runners) {
            thread.join();
        }
        // Started on the fixed port 18902 for each test and stopped afterwards, so the next test
        // can bind it again.
        service = new LogUploadService(18902, received.getRoot());
        service.start();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** Runs a runner on this thread over every task queued so far. */
    private void runQueuedTasks() throws Exception {
        // Because LogTask(2) is queued last, run() returns once every earlier task is handled, so
        // this call blocks until the queue is drained up to that point.
        LogQueue.put(new LogTask(2));
        new LogRunner(app).run();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File[] receivedFiles() {
        // A missing directory gives an empty array instead of null, so callers can check the
        // length directly.
        File[] files = new File(received.getRoot(), "A/P").listFiles();
        return files == null ? new File[0] : files;
    }

    private void setCodes() throws Exception {
        // Sets the codes a=A and p=P; theCaptureLevelGatesWritingAndUploading shows that nothing
        // is sent without them.
        FastMgr.setConfigParams(app, new JSONObject().put("a", "A").put("p", "P"));
    }

    @Test
    public void theAppsRunnerWritesLogsAndUploadsThemZipped() throws Exception {
        // Initialising through the app's own init class starts its runner, so this test needs no
        // runQueuedTasks.
        new com.zalrevio.plugin.fast.AppInitImpl().onCreate(app);
        setCodes();
        FastMgr.writeLog("first event");
        Host.until(() -> eventText().contains("first event"));
        FastMgr.upload(app);
        // The service has taken the zip once the app has deleted it.
        Host.until(() -> FileMgr.getEventZipFiles(app).isEmpty() && receivedFiles().length == 1);
        assertTrue(FileMgr.getEventFiles(app).isEmpty());
        try (ZipFile zip = new ZipFile(receivedFiles()[0])) {
            // Only one event file was written, so the zip holds one entry.
            assertEquals(1, zip.size());
        }
    }

    private String eventText() {
        StringBuilder text = new StringBuilder();
        try {
            for (File file : FileMgr.getEventFiles(app)) {
                text.append(read(file));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return text.toString();
    }

    @Test
    public void aFullEventFileIsFollowedByANewOne() throws Exception {
        FastMgr.setMaxLogSize(app, 1);
        char[] line = new char[600];
        Arrays.fill(line, 'x');
        for (int i = 0; i < 3; i++) {
            FastMgr.writeLog(i + new String(line));
        }
        // An empty entry follows; the file count shows it does not open a third file.
        FastMgr.writeLog("");
        runQueuedTasks();
        List<File> files = FileMgr.getEventFiles(app);
        assertEquals(2, files.size());
        assertTrue(read(files.get(0)).startsWith("0x"));
        assertTrue(read(files.get(0)).contains("\n1x"));
        assertTrue(read(files.get(1)).startsWith("2x"));
    }

    @Test
    public void uploadZipsTheEventFilesInGroups() throws Exception {
        setCodes();
        // At most two files per zip, so three event files go out as one zip of 2 and one of 1.
        FastMgr.setMaxZipCount(app, 2);
        for (int i = 0; i < 3; i++) {
            try (FileWriter writer = new FileWriter(FileMgr.createEventFile(app))) {
                writer.write("event " + i);
            }
        }
        // The thread is named LogRunner so that the next test's setUp finds it and stops it.
        new Thread(new LogRunner(app), "LogRunner").start();
        FastMgr.upload(app);
        Host.until(() -> FileMgr.getEventZipFiles(app).isEmpty() && receivedFiles().length == 2);
        assertTrue(FileMgr.getEventFiles(app).isEmpty());
        List<Integer> sizes = new ArrayList<>();
        for (File file : receivedFiles()) {
            try (ZipFile zip = new ZipFile(file)) {
                sizes.add(zip.size());
            }
        }
        // Sorted so that the order in which the zips arrived does not matter.
        sizes.sort(null);
        assertEquals(Arrays.asList(1, 2), sizes);
    }

    @Test
    public void theCaptureLevelGatesWritingAndUploading() throws Exception {
        // At level none, writes are dropped.
        FastMgr.setLogCaptureLevel(app, "none");
        FastMgr.writeLog("dropped");
        runQueuedTasks();
        assertTrue(FileMgr.getEventFiles(app).isEmpty());

        // At level crash, event writes are dropped as well.
        FastMgr.setLogCaptureLevel(app, "crash");
        FastMgr.writeLog("dropped");
        runQueuedTasks();
        assertTrue(FileMgr.getEventFiles(app).isEmpty());

        FastMgr.setLogCaptureLevel(app, "event");
        FastMgr.writeLog("kept");
        // A LogTask(1) is queued too, yet the file stays unsent because no codes are set yet.
        LogQueue.put(new LogTask(1));
        runQueuedTasks();
        // Without the codes nothing is sent.
        assertEquals("kept\n", read(FileMgr.getEventFiles(app).get(0)));

        setCodes();
        FastMgr.setLogCaptureLevel(app, "crash");
        LogQueue.put(new LogTask(1));
        runQueuedTasks();
        // At level crash the event file is still not sent, even with the codes set.
        assertEquals(1, FileMgr.getEventFiles(app).size());

        FastMgr.setLogCaptureLevel(app, "unknown");
        // An unrecognised level reads back as all.
        assertEquals(PrefsMgr.CaptureLevel.all, PrefsMgr.getCaptureLevel(app));
        LogQueue.put(new LogTask(1));
        runQueuedTasks();
        assertTrue(FileMgr.getEventFiles(app).isEmpty());
        // At level all, the event file is uploaded and deleted, which accounts for the one
        // received file.
        assertEquals(1, receivedFiles().length);
    }

    @Test
    public void configParamsStoreTheCodesAndFillMissingOnes() throws Exception {
        SharedPreferences prefs = PrefsMgr.get(app);
        prefs.edit().putString(PrefsMgr.OSS_INFO, "old").apply();
        setCodes();
        assertEquals("A", prefs.getString(PrefsMgr.APP_CODE, null));
        assertEquals("P", prefs.getString(PrefsMgr.PRODUCT_CODE, null));
        // Storing the codes removed the OSS_INFO saved before.
        assertFalse(prefs.contains(PrefsMgr.OSS_INFO));

        prefs.edit().putString(PrefsMgr.OSS_INFO, "new").apply();
        JSONObject info = new JSONObject().put("x", 1);
        // This config lacks a and p: it keeps its own key, gets the stored codes filled in after
        // it, and this time OSS_INFO is left in place.
        FastMgr.setConfigParams(app, info);
        assertEquals("{\"x\":1,\"a\":\"A\",\"p\":\"P\"}", prefs.getString(PrefsMgr.FAST_CONFIG, null));
        assertEquals("new", prefs.getString(PrefsMgr.OSS_INFO, null));
    }

    @Test
    public void deviceInfoHoldsTheDevicesValues() throws Exception {
        // Register data-partition stats with 10 available blocks, so m_available_rom must be 10
        // times the block size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        JSONObject device = FastMgr.getDeviceInfo(app);
        assertEquals(app.getPackageName(), device.getString("m_app_id"));
        assertEquals("1.0.0", device.getString("m_app_version"));
        assertEquals(Build.MODEL, device.getString("device_model"));
        assertEquals(Build.MANUFACTURER, device.getString("device_manufacturer"));
        assertEquals("portrait", device.getString("device_orientation"));
        assertFalse(device.getBoolean("m_is_root"));
        assertEquals(10 * ShadowStatFs.BLOCK_SIZE, device.getLong("m_available_rom"));
    }

    private File crash() throws Exception {
        // Left uncaught on a new thread, this exception reaches the app's crash handler, which
        // starts CrashReportService.
        Thread thread = new Thread(() -> {
            throw new RuntimeException("outer", new IllegalStateException("root cause"));
        });
        thread.start();
        thread.join();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CrashReportService.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started services, so the intent is handled here by hand.
        Robolectric.buildIntentService(CrashReportService.class, intent).handleIntent();
        // The first crash file, or null when there is none.
        return FileMgr.getCrashFiles(app).isEmpty() ? null : FileMgr.getCrashFiles(app).get(0);
    }

    @Test
    public void aCrashIsWrittenWithItsRootCauseAndSentWhenCrashLogsAreOn() throws Exception {
        FastMgr.setLogCaptureLevel(app, "event");
        JSONObject report = new JSONObject(read(crash()));
        // The report names the innermost cause, not the outer RuntimeException.
        assertEquals("java.lang.IllegalStateException", report.getString("exceptionType"));
        assertEquals("root cause", report.getString("exceptionReason"));
        assertEquals(Build.MODEL, report.getString("model"));

        setCodes();
        FastMgr.setLogCaptureLevel(app, "crash");
        crash();
        // After the second crash, one crash file remains and one report was received, holding the
        // root cause text.
        assertEquals(1, FileMgr.getCrashFiles(app).size());
        assertEquals(1, receivedFiles().length);
        assertTrue(read(receivedFiles()[0]).contains("root cause"));
    }

    @Test
    public void aFailedUploadKeepsTheFile() throws Exception {
        setCodes();
        // Stopping the service makes the upload fail.
        service.stop();
        File kept = FileMgr.createCrashFile(app);
        Files.write(kept.toPath(), "crash report".getBytes(StandardCharsets.UTF_8));
        com.zalrevio.fastlib.utils.UploadMgr.execute(app, kept);
        assertTrue(kept.exists());
    }
}
