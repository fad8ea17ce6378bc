/*
 * One static, unbounded queue: put never waits for space, and take blocks until a task arrives, so
 * LogRunner sleeps while the queue is empty.
 */
package com.zalrevio.fastlib.log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The one queue between the log writers and LogRunner.
 */
public class LogQueue {

    private static final BlockingQueue<LogTask> QUEUE = new LinkedBlockingQueue<>();

    public static void put(LogTask task) throws InterruptedException {
        QUEUE.put(task);
    }

    public static LogTask take() throws InterruptedException {
        return QUEUE.take();
    }
}
