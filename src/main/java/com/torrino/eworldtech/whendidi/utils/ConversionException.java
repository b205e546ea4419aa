package com.torrino.eworldtech.whendidi.utils;

/**
 * Thrown when user input cannot be converted to a stored value.
 */
public class ConversionException extends Exception {

    public ConversionException(String message) {
        super(message);
    }

    /**
     * The underlying failure is kept as the cause.
     */
    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
