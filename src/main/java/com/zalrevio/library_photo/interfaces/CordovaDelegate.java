package com.zalrevio.library_photo.interfaces;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * What the image picker needs from the Cordova plugin that hosts it.
 */
public interface CordovaDelegate {

    /**
     * A uri for the path that another app may be granted.
     */
    Uri parse(@NonNull String path);

    /**
     * Starts a screen whose result comes back to IImagePicker.onActivityResult.
     */
    void startActivityForResultImpl(Intent intent, int requestCode);
}
