package me.alnerix.imaging.utils;

/**
 * Both methods run on the main thread: onBegin before the task's work, onEnd with its result.
 */
public interface OnTaskCallback<T> {

    void onBegin();

    void onEnd(T result);
}
