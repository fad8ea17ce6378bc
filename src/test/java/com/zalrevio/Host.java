package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.LauncherActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaAccess;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device's part in tests: starts the app as a launcher would, runs the main looper while
 * background work finishes, and calls plugins as the JS bridge would.
 */
public class Host {

    public static DaemonActivity launch() {
        Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(DaemonActivity.class, next).setup().get();
    }

    /**
     * Answers the activity's last permission request the way the system does, one grant value per
     * permission asked; none means the user dismissed the dialog.
     */
    public static void answerPermissions(Activity activity, int... grants) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", grants.length == 0 ? new String[0] : request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
        try {
            java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, request.requestCode, data);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; fails after thirty seconds.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A private field, for the camera a screen holds, as a device would hand frames to it.
     */
    public static <T> T field(Object owner, Class<?> declaring, String name) {
        try {
            java.lang.reflect.Field field = declaring.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends CordovaPlugin> T plugin(DaemonActivity activity, String name) {
        return (T) CordovaAccess.appView(activity).getPluginManager().getPlugin(name);
    }

    /**
     * Calls the plugin's action and returns what it sends back to JS.
     */
    public static Results call(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Results results = new Results();
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        results.handled = plugin.execute(action, array, results);
        return results;
    }

    public static class Results extends CallbackContext {
        public final List<PluginResult> list = new CopyOnWriteArrayList<>();
        public boolean handled;

        public Results() {
            super("cb1", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            list.add(pluginResult);
        }

        public PluginResult last() {
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }

        /**
         * The last result's message as JS receives it, once there is one.
         */
        public String await() {
            until(() -> !list.isEmpty());
            return last().getMessage();
        }

        /**
         * The last result as the text JS receives, once there is one.
         */
        public String text() {
            await();
            return last().getStrMessage();
        }

        public boolean ok() {
            return last().getStatus() == PluginResult.Status.OK.ordinal();
        }
    }
}
