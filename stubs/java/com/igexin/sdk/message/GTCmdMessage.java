/*
 * Stand-in for the push SDK's GTCmdMessage (see GTIntentService): the action a command result answers.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {

    private final int action;

    public GTCmdMessage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
