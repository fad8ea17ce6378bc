/*
 * Base for Cordova plugins. execute keeps the call's CallbackContext and hands the action and
 * arguments to the subclass's onExecute. An MArgumentException is sent back as an error with its
 * message.
 */
package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for plugins that answer later, through the CallbackContext of their latest call.
 */
public abstract class MResultCordovaPlugin extends CordovaPlugin {

    /**
     * Replaced on every execute, so it always refers to the latest call. A late reply to an
     * earlier call would go to the newer call's callback.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        try {
            return onExecute(action, args);
        } catch (MArgumentException e) {
            error(callbackContext, e.getMessage());
            // Returning true marks the action as handled, so Cordova does not also report it as an
            // invalid action.
            return true;
        }
    }

    public abstract boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException;

    public Context getContext() {
        return cordova.getActivity();
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public void success(CallbackContext callbackContext, JSONObject message) {
        callbackContext.success(message);
    }

    public void error(CallbackContext callbackContext, String message) {
        callbackContext.error(message);
    }

    public void error(CallbackContext callbackContext, JSONObject message) {
        callbackContext.error(message);
    }

    /**
     * The error body comes from CallbackWrapper.errorJSON, for use with the JSONObject form of
     * error.
     */
    public JSONObject getErrJson(int code, String msg) {
        return CallbackWrapper.errorJSON(code, msg);
    }
}
