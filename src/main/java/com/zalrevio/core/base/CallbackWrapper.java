/*
 * Wraps a Cordova CallbackContext for one plugin call. It adds typed success and error helpers,
 * applies a keep-callback flag to every result and reports each result to Sentry. Every helper
 * ends in sendPluginResult, which delivers to JavaScript first. Then, when an action name is set,
 * it reports an error or info record named after the plugin class and action. Helpers that take an
 * error code wrap it with the message in the JSON built by errorJSON.
 */
package com.zalrevio.core.base;

import android.text.TextUtils;

import com.zalrevio.core.utils.SentryUtils;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackWrapper {

    /**
     * Values placed in errCode: -1 by defError, 1001 by paramsError, 1100 and 1101 by
     * BaseCordovaPlugin's permission wrapper, 2102 by netTimeout and 999 by cancel.
     */
    public static final int OTHER_ERROR_CODE = -1;
    public static final int PARAMS_ERROR_CODE = 1001;
    public static final int PERMISSION_DENIED_CODE = 1100;
    public static final int PERMISSION_CANCEL_CODE = 1101;
    public static final int NET_TIMEOUT_CODE = 2102;
    public static final int CANCEL_CODE = 999;

    public BaseCordovaPlugin plugin;
    public String action;
    public JSONArray params;
    public CallbackContext callbackContext;

    /**
     * False by default, so each result ends the JavaScript callback unless keep(true) was called;
     * once set, it applies to every later result from this wrapper.
     */
    private boolean keepCallback;

    public CallbackWrapper(BaseCordovaPlugin plugin, String action, JSONArray params,
                           CallbackContext callbackContext) {
        this.plugin = plugin;
        this.action = action;
        this.params = params;
        this.callbackContext = callbackContext;
    }

    public boolean isFinished() {
        return callbackContext.isFinished();
    }

    public boolean isChangingThreads() {
        return callbackContext.isChangingThreads();
    }

    public String getCallbackId() {
        return callbackContext.getCallbackId();
    }

    public void sendPluginResult(PluginResult pluginResult) {
        // Delivery happens before reporting, so JavaScript has the result even if reporting
        // throws.
        callbackContext.sendPluginResult(pluginResult);
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // A plugin class CameraPlugin with action "scan" gives the report name
        // "CameraPlugin_scan".
        String name = String.format(Locale.getDefault(), "%s_%s", plugin.getClass().getSimpleName(), action);
        String message = pluginResult.getMessage();
        // getStatus returns an int, so it is compared with the ordinal. Every status other than
        // ERROR is reported as info.
        if (pluginResult.getStatus() == PluginResult.Status.ERROR.ordinal()) {
            SentryUtils.reportError(name, getCallbackId(), message, params.toString());
        } else {
            SentryUtils.reportInfo(name, getCallbackId(), message, params.toString());
        }
    }

    /**
     * Returns this so the flag can be set inline, as in keep(true).success(...).
     */
    public CallbackWrapper keep(boolean keep) {
        this.keepCallback = keep;
        return this;
    }

    public void success() {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void success(String message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void success(JSONArray message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void success(JSONObject message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void success(int message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void success(float message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void success(boolean message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void success(byte[] message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    /**
     * Sends an OK result whose payload array starts with the code. success(0, "a", 2) sends
     * [0,"a",2], while a missing or null varargs array sends just [0].
     */
    public void success(int errCode, Object... errMessage) {
        JSONArray array = new JSONArray();
        array.put(errCode);
        if (errMessage != null) {
            for (Object msg : errMessage) {
                array.put(msg);
            }
        }
        success(array);
    }

    public void error() {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void error(String message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void error(JSONArray message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void error(JSONObject message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void error(int message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void error(float message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void error(boolean message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    public void error(byte[] message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        pluginResult.setKeepCallback(this.keepCallback);
        this.sendPluginResult(pluginResult);
    }

    /**
     * error(3, "x") sends an ERROR result whose payload is the object with errCode 3 and errMsg
     * "x".
     */
    public void error(int errCode, String errMessage) {
        error(errorJSON(errCode, errMessage));
    }

    public void defError(String errMessage) {
        error(OTHER_ERROR_CODE, errMessage);
    }

    public void paramsError(String errMessage) {
        error(PARAMS_ERROR_CODE, errMessage);
    }

    public void netTimeout(String errMessage) {
        error(NET_TIMEOUT_CODE, errMessage);
    }

    public void error(Exception e) {
        // Sends only the exception's message as plain text, not the errCode/errMsg object.
        error(e.getMessage());
    }

    public void cancel(String message) {
        // Cancellation travels as an error with code 999, so JavaScript receives it on its error
        // callback.
        error(CANCEL_CODE, message);
    }

    /**
     * A null message leaves errMsg out, since JSONObject.put with a null value removes the key;
     * any JSONException is printed and the partly filled object is still returned.
     */
    public static JSONObject errorJSON(int errCode, String errMessage) {
        JSONObject json = new JSONObject();
        try {
            json.put("errCode", errCode);
            json.put("errMsg", errMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
