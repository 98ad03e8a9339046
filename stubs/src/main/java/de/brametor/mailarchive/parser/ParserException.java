package de.brametor.mailarchive.parser;

/**
 * Stand-in for the archive core: a mail that can't be parsed.
 */
public class ParserException extends Exception {
	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
