package com.zalrevio.core.exception;

/**
 * A plugin argument that can't be used; its message goes back to JS as the error.
 */
public class MArgumentException extends Exception {

    public MArgumentException(String message) {
        super(message);
    }
}
