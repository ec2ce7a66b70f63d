package com.amazon.gamelab.api.exception;

/**
 * Base of the library's exceptions. It is unchecked, so callers need not declare it.
 */
public class GameLabException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GameLabException(final String exceptionMessage) {
		super(exceptionMessage);
	}
}
