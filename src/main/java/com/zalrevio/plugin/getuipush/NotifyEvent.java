/*
 * Carries a push outcome kind and its text as one EventBus event. GeTuiIntentService posts
 * RECEIVED and ERROR.
 */
package com.zalrevio.plugin.getuipush;

import org.greenrobot.eventbus.EventBus;

public class NotifyEvent {
    public enum Type {
        SILENCED,
        RECEIVED,
        ERROR
    }

    public Type type;
    public String content;

    /**
     * Builds a new event on each call and posts it to the default bus; content may be null.
     */
    public static void post(Type type, String content) {
        NotifyEvent notifyEvent = new NotifyEvent();
        notifyEvent.type = type;
        notifyEvent.content = content;
        EventBus.getDefault().post(notifyEvent);
    }

}
