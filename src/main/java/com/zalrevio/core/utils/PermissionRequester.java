package com.zalrevio.core.utils;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;

/**
 * Asks a plugin's permissions through Cordova and answers its Callback once the user has chosen.
 * The plugin hands its onRequestPermissionResult on to onRequestPermissionsResult.
 */
public class PermissionRequester {

    private static final int REQUEST_CODE = 10601;

    private final CordovaPlugin plugin;
    private Callback callback;
    private String[] asked;

    public PermissionRequester(CordovaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Answers granted at once when every permission is held; otherwise asks for the missing ones.
     */
    public void execute(Callback callback, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!plugin.cordova.hasPermission(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.granted();
            return;
        }
        this.callback = callback;
        this.asked = missing.toArray(new String[0]);
        plugin.cordova.requestPermissions(plugin, REQUEST_CODE, asked);
    }

    /**
     * A result without grant values means the request was cancelled; cancel gets the permissions
     * that were asked.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Callback current = callback;
        callback = null;
        if (grantResults == null || grantResults.length == 0) {
            current.cancel(asked);
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            current.granted();
        } else {
            current.denied(denied.toArray(new String[0]));
        }
    }

    public abstract static class Callback {

        public abstract void granted();

        public void denied(String[] permissions) {
        }

        public void cancel(String[] permissions) {
        }
    }
}
