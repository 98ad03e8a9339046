package de.brametor.mailarchive.utils;

/**
 * Stand-in for the archive core: a licence that fails a check.
 */
public class LicenseException extends Exception {
	public LicenseException(String message) {
		super(message);
	}
}
