/*
 * Parses an archived mail's stream into a JavaMail MimeMessage.
 */
package de.brametor.mailarchive.rest.utils;

import de.brametor.mailarchive.maildocument.MailDocument;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MimeUtils {
	/**
	 * One Session with empty properties is shared by all calls, because parsing needs a session
	 * but no per-mail settings.
	 */
	private static final Session SESSION = Session.getInstance(new Properties());

	public static MimeMessage getMimeMesage(MailDocument doc) throws MessagingException {
		return new MimeMessage(SESSION, doc.getMailStream());
	}
}
