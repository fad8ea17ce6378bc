/*
 * Tests BaseCordovaPlugin's shared helpers through the HotUpdatePlugin of a launched
 * DaemonActivity. A permission request that is refused or cancelled is reported both to the
 * JavaScript callback of the current call and to a PermissionRequester.Callback. A LoadObserver
 * shows a loading dialog while its subscription waits. Saving and restoring state preserves the
 * current action, its parameters and its callback. Permission tests first make a call, so that the
 * plugin has a callback, and then answer the system request through Host.
 */
package com.zalrevio.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zalrevio.Host;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.utils.PermissionRequester;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseCordovaPluginTest {

    private DaemonActivity activity;
    private BaseCordovaPlugin plugin;
    private final List<String> answers = new ArrayList<>();
    /**
     * Turns each answer into a string such as "denied android.permission.RECORD_AUDIO", so a test
     * can compare the whole sequence at once.
     */
    private final PermissionRequester.Callback recorder = new PermissionRequester.Callback() {
        @Override
        public void granted() {
            answers.add("granted");
        }

        @Override
        public void denied(String[] permissions) {
            answers.add("denied " + String.join(",", permissions));
        }

        @Override
        public void cancel(String[] permissions) {
            answers.add("cancel " + String.join(",", permissions));
        }
    };

    @Before
    public void setUp() {
        activity = Host.launch();
        plugin = Host.plugin(activity, "HotUpdatePlugin");
    }

    private Host.Results ask(int[] grantResults) throws Exception {
        // The call, even for an unknown action, sets plugin.callback, which the request below
        // reports to; the returned Results collects what that callback receives.
        Host.Results results = Host.call(plugin, "noSuchAction");
        plugin.requestPermission(plugin.callback, recorder, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // grantResults pair in order with CAMERA and RECORD_AUDIO; an empty array gives the cancel
        // case.
        Host.answerPermissions(activity, grantResults);
        return results;
    }

    @Test
    public void aRefusedPermissionReachesJsAndThenTheCallback() throws Exception {
        Host.Results results = ask(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        JSONObject error = new JSONObject(results.last().getMessage());
        assertEquals(CallbackWrapper.PERMISSION_DENIED_CODE, error.getInt("errCode"));
        // errMsg lists only the refused permissions as a JSON array, here RECORD_AUDIO, because
        // CAMERA was granted.
        assertEquals("[\"android.permission.RECORD_AUDIO\"]", error.getString("errMsg"));
        assertEquals("[denied android.permission.RECORD_AUDIO]", answers.toString());
    }

    @Test
    public void aRequestWithoutResultsIsACancel() throws Exception {
        Host.Results results = ask(new int[0]);
        // With no results, every permission that was asked counts as cancelled, and both are
        // named.
        assertEquals(CallbackWrapper.PERMISSION_CANCEL_CODE, new JSONObject(results.last().getMessage()).getInt("errCode"));
        assertEquals("[cancel android.permission.CAMERA,android.permission.RECORD_AUDIO]", answers.toString());
    }

    @Test
    public void grantedPermissionsAskNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is already granted, so the callback answers at once and no system request
        // is made.
        plugin.requestPermission(recorder, Manifest.permission.CAMERA);
        assertEquals("[granted]", answers.toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    private BaseCordovaPlugin.LoadObserver<String> loadObserver(List<String> errors) {
        // Inner-class instance bound to plugin that shows the "loading" dialog; onError collects
        // messages and onNext ignores values.
        return plugin.new LoadObserver<String>("loading") {
            @Override
            public void onNext(String s) {
            }

            @Override
            public void onError(String message) {
                errors.add(message);
            }
        };
    }

    @Test
    public void theLoadingDialogShowsWhileALoadObserverWaits() {
        List<String> errors = new ArrayList<>();
        // Run 0 ends in completion and run 1 in an error; both must dismiss the dialog, but only
        // the error reaches onError.
        for (int run = 0; run < 2; run++) {
            PublishSubject<String> subject = PublishSubject.create();
            subject.subscribe(loadObserver(errors));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            if (run == 0) {
                subject.onComplete();
            } else {
                subject.onError(new Exception("failed"));
            }
            assertFalse(dialog.isShowing());
        }
        // Completion passes no message, so only "failed" is recorded.
        assertEquals("[failed]", errors.toString());

        // Two waits at once leave no dialog behind.
        PublishSubject<String> first = PublishSubject.create();
        PublishSubject<String> second = PublishSubject.create();
        first.subscribe(loadObserver(errors));
        // Only the first dialog is captured; it must be hidden once both observers finish, even
        // though the second started while it was showing.
        Dialog shown = ShadowDialog.getLatestDialog();
        second.subscribe(loadObserver(errors));
        first.onComplete();
        second.onComplete();
        assertFalse(shown.isShowing());
    }

    @Test
    public void savedStateRebuildsTheCallbackOfTheCall() throws Exception {
        Host.call(plugin, "downloadWebContent", "ftp://saved");
        Bundle state = plugin.onSaveInstanceState();
        // Clear the fields so that only the saved Bundle can restore them.
        plugin.actionStr = null;
        plugin.params = null;
        Host.Results restored = new Host.Results();
        // The callback is rebuilt around the given Results, so its answers land in restored.
        plugin.onRestoreStateForActivityResult(state, restored);
        assertEquals("downloadWebContent", plugin.actionStr);
        assertEquals(new JSONArray().put("ftp://saved").toString(), plugin.params.toString());
        plugin.callback.success();
        // A success sent through the rebuilt callback arrives as exactly one result.
        assertEquals(1, restored.list.size());
    }
}
