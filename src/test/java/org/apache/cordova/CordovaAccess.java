package org.apache.cordova;

/**
 * Reads the web view that CordovaActivity keeps protected, as a device's host would hold it.
 */
public class CordovaAccess {

    public static CordovaWebView appView(CordovaActivity activity) {
        return activity.appView;
    }
}
