package de.brametor.mailarchive.rest.utils;

public class ScidUtils {

	/**
	 * An SCID is letters and digits only, so that it can name no other folder.
	 */
	public static boolean isScidQueryValid(String scid) {
		return scid.matches("[A-Za-z0-9]+");
	}
}
