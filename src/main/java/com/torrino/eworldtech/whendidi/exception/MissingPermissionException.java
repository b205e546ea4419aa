package com.torrino.eworldtech.whendidi.exception;

/**
 * Thrown when an operation needs a runtime permission, named by the second argument, that has not
 * been granted.
 */
public class MissingPermissionException extends Exception {
    public MissingPermissionException(String message, String permission) {
        super(message);
    }
}
