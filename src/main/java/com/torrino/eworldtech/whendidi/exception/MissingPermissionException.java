package com.torrino.eworldtech.whendidi.exception;

/**
 * Thrown when an operation needs a runtime permission that has not been granted.
 */
public class MissingPermissionException extends Exception {
    private final String m_permission;

    public MissingPermissionException(String message, String permission) {
        super(message);
        m_permission = permission;
    }

    public String getPermission() {
        return m_permission;
    }
}
