package com.ixvetro.utils;

/**
 * Exception thrown when an invalid parameter is encountered.
 */
public class ParameterException extends IllegalArgumentException {
  /**
   * Create a default exception
   */
    public ParameterException() {
    }
  /**
   * Create an exception with the associated message.
   *
   * @param message The message to associate with the exception.
   */
    public ParameterException(String message) {
	// The message is passed to IllegalArgumentException unchanged. This exception is unchecked, so
	// callers need not declare it.
	super(message);
    }
}
