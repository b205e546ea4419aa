package com.torrino.eworldtech.whendidi.storage;

import com.torrino.eworldtech.whendidi.errors.ErrorCode;

/**
 * Exception used to indicate storage problems
 *
 */
public class StorageException extends Exception
{
	/** Serial version ID for the class */
    private static final long serialVersionUID = 1L;
    
    /**
     * Kept apart from the message so callers can act on the code without parsing text.
     */
    private ErrorCode m_errorCode;
    
    /**
	 * Creates a new instance of the {@link StorageException} class.
     * @param message The message attached to the error 
	 * @param errorCode The error code associated with the exception
	 */
	public StorageException(String message, ErrorCode errorCode)
	{
		// The code is put before the message, for example "[X]disk full", with no space between
		// them.
		super("[" + errorCode + "]" + message);
		this.m_errorCode = errorCode;
	}

	/**
	 * Creates a new instance of the {@link StorageException} class.
     * @param message The message attached to the error 
	 * @param errorCode The error code associated with the exception
	 * @param cause Throwable which causes this exception
	 */
	public StorageException(String message, ErrorCode errorCode, Throwable cause)
	{
		super("[" + errorCode + "]" + message, cause);
		this.m_errorCode = errorCode;
	}
	
	/**
	 * Gets the error code associated with this exception
	 * @return the error code associated with this exception
	 */
	public ErrorCode getErrorCode()
	{
		return m_errorCode;
	}
	

}
