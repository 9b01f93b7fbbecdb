/*
 * Checked exception thrown when a reply cannot be parsed; it offers the four usual Exception
 * constructors.
 */
package com.talrovan.ilo001.operations;

public class ReplyParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReplyParseException() {
		super();
	}

	public ReplyParseException(String message) {
		super(message);
	}

	public ReplyParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReplyParseException(Throwable cause) {
		super(cause);
	}
}
