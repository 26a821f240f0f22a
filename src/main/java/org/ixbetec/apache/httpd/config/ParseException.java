package org.ixbetec.apache.httpd.config;

/**
 * A syntax error in configuration text.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
