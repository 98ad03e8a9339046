package de.brametor.mailarchive.utils;

import java.io.File;
import java.util.Date;

/**
 * Stand-in for the archive core: the build time is the last-modified time of the code this class
 * was loaded from.
 */
public class BennoBuildTime {
	public static Date coreBuildTime() {
		try {
			return new Date(new File(BennoBuildTime.class.getProtectionDomain().getCodeSource().getLocation().toURI()).lastModified());
		} catch (Exception ex) {
			return null;
		}
	}
}
