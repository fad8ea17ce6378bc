/*
 * Base for Cordova plugins. It stores each execute call in fields, wraps its callback in a
 * CallbackWrapper and forwards them to onExecute, which subclasses override. It adds lazily
 * created permission requests that can report refusal to JavaScript, and a loading dialog that is
 * never shown twice at once. It saves and restores the pending action and arguments across
 * activity recreation so the callback can be rebuilt. The inner observers show the dialog on the
 * UI thread when an Rx subscription starts and hide it on completion or error.
 */
package com.zalrevio.core.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.utils.PermissionRequester;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseCordovaPlugin extends CordovaPlugin {

    /**
     * These fields describe only the most recent execute call; each new call overwrites them.
     */
    public String actionStr;
    public JSONArray params;
    public Activity activity;
    public CallbackWrapper callback;
    private PermissionRequester permissionRequester;
    private QMUITipDialog loadDialog;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The activity captured here is the one used later by the dialogs and by runOnUiThread.
        this.activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.actionStr = action;
        this.params = args;
        this.callback = new CallbackWrapper(this, actionStr, params, callbackContext);
        return onExecute(this.actionStr, this.params, this.callback);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Results are forwarded only once a requester exists, which is after the first
        // requestPermission call.
        if (permissionRequester != null) {
            permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * One PermissionRequester is created on first use and reused for all later requests of this
     * plugin.
     */
    public void requestPermission(PermissionRequester.Callback callback, String... permissions) {
        if (permissionRequester == null) {
            permissionRequester = new PermissionRequester(this);
        }
        permissionRequester.execute(callback, permissions);
    }

    /**
     * Wraps the callback so that denial or cancellation is also sent to JavaScript as an error,
     * with code 1100 or 1101 and errMsg set to the JSON array text of the permission names. For
     * example, a denied CAMERA request gives errCode 1100 and errMsg
     * ["android.permission.CAMERA"]. Either argument may be null.
     */
    public void requestPermission(CallbackWrapper wrapper, PermissionRequester.Callback callback, String... permissions) {
        requestPermission(new PermissionRequester.Callback() {
            @Override
            public void granted() {
                if (callback != null) {
                    callback.granted();
                }
            }

            @Override
            public void denied(String[] permissions) {
                if (wrapper != null) {
                    JSONArray array = new JSONArray();
                    for (String permission : permissions) {
                        array.put(permission);
                    }
                    wrapper.error(CallbackWrapper.PERMISSION_DENIED_CODE, array.toString());
                }
                if (callback != null) {
                    callback.denied(permissions);
                }
            }

            @Override
            public void cancel(String[] permissions) {
                if (wrapper != null) {
                    JSONArray array = new JSONArray();
                    for (String permission : permissions) {
                        array.put(permission);
                    }
                    wrapper.error(CallbackWrapper.PERMISSION_CANCEL_CODE, array.toString());
                }
                if (callback != null) {
                    callback.cancel(permissions);
                }
            }
        }, permissions);
    }

    public void showLoadDialog() {
        showLoadDialog(null);
    }

    /**
     * 显示加载对话框
     */
    public void showLoadDialog(CharSequence tipWord) {
        // A new dialog on each call replaces the stored one, which is dismissed first, so
        // hideLoadDialog leaves none shown.
        hideLoadDialog();
        // A null or empty tip word falls back to the built-in loading text.
        loadDialog = new QMUITipDialog.Builder(activity)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(TextUtils.isEmpty(tipWord) ? "正在加载" : tipWord)
                .create();
        loadDialog.show();
    }

    /**
     * 隐藏加载对话框
     */
    public void hideLoadDialog() {
        // The dismissed dialog stays in the field, so later calls just dismiss it again.
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
    }

    public void runOnUiThread(Runnable runnable) {
        this.activity.runOnUiThread(runnable);
    }

    /**
     * Action and params are saved as strings, and subclass state goes into a nested "outState"
     * bundle that is restored in the same shape.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putString("action", actionStr);
        if (params != null) {
            state.putString("params", params.toString());
        }
        Bundle outState = new Bundle();
        onSaveInstanceState(outState);
        state.putBundle("outState", outState);
        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // Builds a new wrapper around the CallbackContext Cordova passes back, so a result
        // produced after the activity is recreated still reaches JavaScript. If the saved params
        // text does not parse, params keeps its current value.
        this.actionStr = state.getString("action");
        String paramsStr = state.getString("params");
        if (paramsStr != null) {
            try {
                this.params = new JSONArray(paramsStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.callback = new CallbackWrapper(this, actionStr, params, callbackContext);

        onRestoreInstanceState(state.getBundle("outState"));
    }

    protected void onSaveInstanceState(Bundle outState) {

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * By default no action is handled; returning false tells Cordova the action is unknown.
     */
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        return false;
    }

    /**
     * Runs onStart on the UI thread, because subscription may happen on a background thread.
     */
    public abstract class MainObserver<T> implements Observer<T> {

        @Override
        public void onSubscribe(final Disposable d) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onStart(d);
                }
            });
        }

        public abstract void onStart(Disposable d);
    }

    /**
     * Shows the loading dialog on start, hides it on completion or error, and passes only the
     * error's message text to onError(String); that text may be null.
     */
    public abstract class LoadObserver<T> extends MainObserver<T> {

        private String message;

        public LoadObserver() {
        }

        public LoadObserver(String message) {
            this.message = message;
        }

        @Override
        public void onStart(Disposable d) {
            showLoadDialog(message);
        }

        @Override
        public void onError(Throwable e) {
            hideLoadDialog();
            onError(e.getMessage());
        }

        @Override
        public void onComplete() {
            hideLoadDialog();
        }

        public abstract void onError(String message);
    }

}
