package de.brametor.mailarchive.rest.utils;

public class FilenameSuffixChecker {

	/**
	 * The name with ".suffix" unless it already ends so, in any case.
	 */
	public static String ensureSuffix(String name, String suffix) {
		return name.toLowerCase().endsWith("." + suffix.toLowerCase()) ? name : name + "." + suffix;
	}
}
