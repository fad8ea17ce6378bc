/*
 * Stand-in for OkGo's HttpHeaders (see OkGo): holds the User-Agent that requests send.
 */
package com.lzy.okgo.model;

public class HttpHeaders {

    private static String userAgent;

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }
}
