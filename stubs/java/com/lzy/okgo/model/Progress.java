/*
 * Stand-in for OkGo's Progress (see OkGo): bytes received so far and the body's length.
 */
package com.lzy.okgo.model;

public class Progress {

    public long currentSize;
    public long totalSize;
}
