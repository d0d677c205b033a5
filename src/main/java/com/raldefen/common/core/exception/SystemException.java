/*
 * Wraps failures in an unchecked exception, so callers need no throws clause; it carries either a
 * message or a cause.
 */
package com.raldefen.common.core.exception;

/**
 * Unchecked exception for failures that the caller is not expected to recover from.
 */
public class SystemException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SystemException(String message) {
        super(message);
    }

    public SystemException(Throwable cause) {
        super(cause);
    }
}
