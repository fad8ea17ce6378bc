/*
 * Stand-in for the push SDK's GTNotificationMessage (see GTIntentService): a notification's content.
 */
package com.igexin.sdk.message;

public class GTNotificationMessage {

    private final String content;

    public GTNotificationMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
