/*
 * Edit request's answer once every edit finishes: destination paths, or error code and message.
 */
package com.zalrevio.library_photo.event;

import java.util.List;

public class EditImageEvent extends BaseEvent<List<String>> {

    public EditImageEvent(List<String> result) {
        super(result);
    }

    public EditImageEvent(int code, String message) {
        super(code, message);
    }
}
