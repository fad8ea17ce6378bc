/*
 * Receives a background call's result, or an error code with message.
 */
package com.zalrevio.library_photo.interfaces;

public interface OnResultCallback<T> {

    void onResult(T result);

    void onError(int code, String message);

    void onCancel();
}
