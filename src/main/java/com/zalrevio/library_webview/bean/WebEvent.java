/*
 * Posts a code and its arguments to the default EventBus as one event.
 */
package com.zalrevio.library_webview.bean;

import org.greenrobot.eventbus.EventBus;

/**
 *   code:
 * * 5 支付宝页面的第一个跳转地址（args[0]），加载失败时没有参数
 */
public class WebEvent {

    public int code;
    public Object[] args;

    public static void post(int code, Object... args) {
        WebEvent event = new WebEvent();
        event.code = code;
        // Called with no arguments, args is an empty array, not null.
        event.args = args;
        EventBus.getDefault().post(event);
    }
}
