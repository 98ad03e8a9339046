package de.brametor.mailarchive.utils;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

/**
 * Stand-in for the archive core: the decoded file name of a MIME part, or null.
 */
public class UniversalAttachmentExtractor {
	public static String extractFilename(Part part) throws MessagingException {
		String name = part.getFileName();

		try {
			return name == null ? null : MimeUtility.decodeText(name);
		} catch (UnsupportedEncodingException ex) {
			return name;
		}
	}
}
