package com.amazon.gamelab.api.exception;

/**
 * Thrown when an error occurs during initialization.
 */
public class GameLabInitializationException extends GameLabException {

	/**
	 * A fixed serial id keeps serialized instances of this class compatible.
	 */
	private static final long serialVersionUID = -8087469948675322486L;

	public GameLabInitializationException(final String exceptionMessage) {
		super(exceptionMessage);
	}
}
