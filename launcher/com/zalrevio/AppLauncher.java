/*
 * Runs the app's start-up twice in one Robolectric process, doing by hand each step a device
 * would. Each launch builds LauncherActivity from a launcher intent, builds the activity it
 * started as DaemonActivity, and waits until that activity's Cordova WebView has recorded a loaded
 * URL. The first launch goes further: it builds the SplashActivity the daemon started for a
 * result, fires the page callbacks so the splash can close, and hands its result back. It then
 * grants the permissions the daemon asks for and reruns the X5 init hook with them held. The
 * second launch stops after the load.
 */
package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.LauncherActivity;
import com.zalrevio.core.activity.SplashActivity;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.x5engine.AppInitImpl;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaAccess;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric, its host here, doing only a device's part: the launcher tap,
 * the activities the app asks for, the WebView's page-finished signal and the permission dialog.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * One test covering both launches. The printed lines are the output to read, since the only
     * checks are the waits and casts along the way.
     */
    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // AppInitImpl.allPermissionsGranted is a static set when the application was created
        // before this method. False means the hook skipped X5 start-up.
        System.out.println("X5 init hook ran; its permissions held: " + AppInitImpl.allPermissionsGranted
                + (AppInitImpl.allPermissionsGranted ? "" : " (X5 init skipped)"));
        // Checked before each launch, so the second launch shows whether the first one left
        // www/index.html in the files dir.
        File index = new File(RuntimeEnvironment.getApplication().getFilesDir(), "www/index.html");
        for (int launch = 1; launch <= 2; launch++) {
            System.out.println("== launch " + launch + "; www/index.html present before: " + index.exists());
            // setup() takes the activity through create, start and resume, so its start-up routing
            // runs as it would after a launcher tap.
            Robolectric.buildActivity(LauncherActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            // Takes the intent LauncherActivity started off the application's queue. It must not
            // be null here, and the next step builds DaemonActivity from it whatever class it
            // names.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("LauncherActivity started " + next.getComponent().getClassName());
            DaemonActivity daemon = Robolectric.buildActivity(DaemonActivity.class, next).setup().get();
            // The cast to android.webkit.WebView holds only while the system engine is the one
            // Cordova built.
            WebView webView = (WebView) CordovaAccess.appView(daemon).getView();
            // Waits until the shadow records a URL, since the load need not happen inside setup().
            Host.until(() -> shadowOf(webView).getLastLoadedUrl() != null);
            System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
            if (launch == 2) {
                return;
            }
            // The plugin entries Cordova read from config.xml while the daemon was created.
            for (PluginEntry entry : Config.getPluginEntries()) {
                System.out.println("plugin from config.xml: " + entry.service + " -> " + entry.pluginClass);
            }

            // The daemon started the splash with startActivityForResult, so the shadow gives both
            // the intent and the request code needed later to answer it.
            ShadowActivity.IntentForResult splashIntent = shadowOf(daemon).getNextStartedActivityForResult();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent.intent).setup().get();
            System.out.println("DaemonActivity started " + splashIntent.intent.getComponent().getClassName()
                    + " for result " + splashIntent.requestCode);
            // Drawn after setup, when the decor view has been laid out and has a size.
            saveScreen(splash, new File("target/splash.png"));

            String url = shadowOf(webView).getLastLoadedUrl();
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // Robolectric does not call the WebViewClient itself, so both callbacks are fired here
            // with the last URL and no favicon, in the order a device would use.
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
            System.out.println("page finished; waiting for the splash to close (at most 20 s)");
            long start = System.currentTimeMillis();
            // Polls every 50 ms, letting Host.idle run pending work between checks, until the
            // splash has called finish().
            while (!splash.isFinishing()) {
                Host.idle();
                Thread.sleep(50);
            }
            System.out.println("splash closed after " + (System.currentTimeMillis() - start) + " ms with result "
                    + (shadowOf(splash).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : shadowOf(splash).getResultCode()));
            // Hands the splash's result code, with no data, to the daemon's onActivityResult, as
            // the system would once the splash is gone.
            shadowOf(daemon).receiveResult(splashIntent.intent, shadowOf(splash).getResultCode(), null);
            // The daemon asks for permissions only after the splash result, so this waits for the
            // request to be recorded.
            Host.until(() -> shadowOf(daemon).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest request = shadowOf(daemon).getLastRequestedPermission();
            for (String permission : request.requestedPermissions) {
                System.out.println("permission asked (" + request.requestCode + "): " + permission);
            }
            // Grants in the application shadow so later permission checks pass, then answers the
            // daemon with a PERMISSION_GRANTED entry for each requested permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            Host.answerPermissions(daemon, granted);
            System.out.println("the user granted them");

            // The next process start runs the init hooks again, now with the permissions held.
            AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
            // Marks X5 as installed before rerunning the hook, so the wait below sees the hook
            // clear the flag again when no X5 core can be found.
            prefs.setX5Install(true);
            new AppInitImpl().onCreate(RuntimeEnvironment.getApplication());
            Host.until(() -> !prefs.isX5Install());
            System.out.println("X5 init hook with its permissions held: X5 initialised and recorded X5 installed = "
                    + prefs.isX5Install() + " (no X5 core can be had here)");
        }
    }

    /**
     * Needs a laid-out view, since a zero width or height makes Bitmap.createBitmap throw. The 100
     * quality has no effect on PNG, which is lossless.
     */
    private static void saveScreen(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("splash screen saved to " + png.getAbsolutePath());
    }
}
