package com.zalrevio.library_photo.event;

import org.greenrobot.eventbus.EventBus;

/**
 * A screen's result: code 0 with the result, or an error code with its message.
 */
public class BaseEvent<T> {

    private int code;
    private String message;
    private T result;

    public BaseEvent(T result) {
        this.result = result;
    }

    public BaseEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }

    public void post() {
        EventBus.getDefault().post(this);
    }
}
