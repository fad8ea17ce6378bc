package com.zalrevio.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrevio.Host;
import com.zalrevio.app.R;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaAccess;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DaemonActivityTest {

    /**
     * Directory the activity is expected to unpack the web app into; indexUrl points at the
     * index.html inside it.
     */
    private final File www = new File(RuntimeEnvironment.getApplication().getFilesDir(), "www");
    /**
     * Preferences through which tests seed and read the stored web version and the X5 install
     * flag.
     */
    private final AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);

    @After
    public void tearDown() {
        // Undo the computation-scheduler hook that the splash test installs, so later tests run on
        // the real schedulers.
        RxJavaPlugins.reset();
    }

    /**
     * Last URL handed to the Cordova WebView; it stays null until the activity loads something,
     * which is the condition the waits below test.
     */
    private static String loadedUrl(DaemonActivity activity) {
        return shadowOf((WebView) CordovaAccess.appView(activity).getView()).getLastLoadedUrl();
    }

    private static String indexUrl() {
        return "file://" + new File(RuntimeEnvironment.getApplication().getFilesDir(), "www/index.html").getPath();
    }

    @Test
    public void firstLaunchUnpacksTheWebAppAndLoadsIt() {
        DaemonActivity activity = Host.launch();
        Host.until(() -> loadedUrl(activity) != null);
        assertEquals(indexUrl(), loadedUrl(activity));
        assertTrue(new File(www, "index.html").isFile());
        // The unpack records the bundled version, 1.0.0, which lets a later launch skip unpacking,
        // as laterLaunchLoadsWithoutUnpacking shows.
        assertEquals("1.0.0", prefs.getLocalWebVersion());
    }

    @Test
    public void x5RecordedInstalledWithoutItsEngineLoadsOnTheSystemEngine() {
        // Only the flag is set and no X5 engine is present, yet the same local index must load.
        prefs.setX5Install(true);
        DaemonActivity activity = Host.launch();
        Host.until(() -> loadedUrl(activity) != null);
        assertEquals(indexUrl(), loadedUrl(activity));
    }

    @Test
    public void laterLaunchLoadsWithoutUnpacking() throws Exception {
        // Seed a four-byte index.html and the matching version so the activity finds an existing
        // copy.
        www.mkdirs();
        try (FileWriter writer = new FileWriter(new File(www, "index.html"))) {
            writer.write("kept");
        }
        prefs.setLocalWebVersion("1.0.0");
        DaemonActivity activity = Host.launch();
        // No wait is needed here: with a copy already present, the URL is loaded during launch.
        assertEquals(indexUrl(), loadedUrl(activity));
        // Still 4 bytes ("kept"), so no unpack overwrote the file.
        assertEquals(4, new File(www, "index.html").length());
    }

    @Test
    public void storedVersionWithoutIndexUnpacksAgain() {
        prefs.setLocalWebVersion("1.0.0");
        DaemonActivity activity = Host.launch();
        Host.until(() -> loadedUrl(activity) != null);
        // A stored version alone is not enough: with no index.html the app is unpacked again,
        // which gives a file longer than 4 bytes.
        assertTrue(new File(www, "index.html").length() > 4);
    }

    @Test
    public void failedUnpackLoadsTheLaunchUrl() throws Exception {
        // A plain file named www stands where the directory must go, so unpacking fails.
        assertTrue(www.createNewFile());
        DaemonActivity activity = Host.launch();
        Host.until(() -> loadedUrl(activity) != null);
        assertEquals("file:///android_asset/www/index.html", loadedUrl(activity));
        // Opening the asset shows that the fallback target exists in the APK.
        activity.getAssets().open("www/index.html").close();
        // No version is stored after a failed unpack, so the next launch is treated as a first
        // launch.
        assertEquals(null, prefs.getLocalWebVersion());
    }

    @Test
    public void splashShowsUntilThePageIsDrawnThenPermissionsAreAsked() {
        TestScheduler clock = new TestScheduler();
        // Send computation-scheduler work to a TestScheduler, so the splash delay passes only when
        // the clock is advanced.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        DaemonActivity activity = Host.launch();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10101, started.requestCode);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, started.intent).setup().get();
        ImageView screen = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.screen, shadowOf(screen.getDrawable()).getCreatedFromResId());
        // Back is ignored: the splash must not finish on its own.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());

        WebView webView = (WebView) CordovaAccess.appView(activity).getView();
        // Drive the page lifecycle by hand through the WebView client, since Robolectric renders
        // nothing.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, indexUrl(), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, indexUrl());
        // Move virtual time 20 seconds past the page finishing, then let Host.idle run the
        // main-thread work that was queued.
        clock.advanceTimeBy(20, TimeUnit.SECONDS);
        Host.idle();
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());

        // Hand the splash's RESULT_OK back to DaemonActivity; only then are permissions requested.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        Host.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(10501, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Compared as sets, so the order in which the permissions were asked does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)),
                new HashSet<>(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)));
    }

    /**
     * EventBus subscriber that records the code of every CoreEvent posted to it.
     */
    public static class Events {
        public final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void onEvent(CoreEvent event) {
            codes.add(event.code);
        }
    }

    @Test
    public void refusedPriorityPermissionPostsEvent1200() {
        DaemonActivity activity = Host.launch();
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            String[] asked = {Manifest.permission.READ_PHONE_STATE};
            // A granted READ_PHONE_STATE posts nothing; only the refusal that follows posts code
            // 1200.
            activity.onRequestPermissionsResult(10501, asked, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(0, events.codes.size());
            activity.onRequestPermissionsResult(10501, asked, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(Arrays.asList(1200), events.codes);
        } finally {
            // Unregister so this recorder receives no events from later tests on the default bus.
            EventBus.getDefault().unregister(events);
        }
    }
}
