/*
 * Album request's answer: paths the picks were copied to, or error code and message.
 */
package com.zalrevio.library_photo.event;

import java.util.List;

public class OpenAlbumEvent extends BaseEvent<List<String>> {

    public OpenAlbumEvent(List<String> result) {
        super(result);
    }

    public OpenAlbumEvent(int code, String message) {
        super(code, message);
    }
}
