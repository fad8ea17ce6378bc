/*
 * Camera request's answer: its one output path, or an error code and message.
 */
package com.zalrevio.library_photo.event;

public class OpenCameraEvent extends BaseEvent<String> {

    public OpenCameraEvent(String result) {
        super(result);
    }

    public OpenCameraEvent(int code, String message) {
        super(code, message);
    }
}
