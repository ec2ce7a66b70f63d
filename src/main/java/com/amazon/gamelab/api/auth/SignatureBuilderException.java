package com.amazon.gamelab.api.auth;

/**
 * Thrown when a request signature cannot be created.
 */
public class SignatureBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureBuilderException(final String exceptionMessage, final Throwable cause) {
		super(exceptionMessage, cause);
	}
}
