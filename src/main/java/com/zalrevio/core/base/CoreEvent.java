/*
 * Event carried on the default EventBus. post() wraps an integer code and optional arguments and
 * delivers it to subscribers such as SplashActivity.
 */
package com.zalrevio.core.base;

import org.greenrobot.eventbus.EventBus;

/**
 *   code:
 * * 100 关闭启动页
 */
public class CoreEvent {

    public int code;
    public Object[] args;


    public static void post(int code, Object... args) {
        CoreEvent event = new CoreEvent();
        event.code = code;
        event.args = args;
        EventBus.getDefault().post(event);
    }
}
