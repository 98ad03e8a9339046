package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.parser.ParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Stand-in for the archive core: a stored mail and its metadata.
 */
public class MailDocument {
	private static final String ENVELOPE_TO = "X-Envelope-To:";
	private final byte[] mail;
	private final MetaData metaData;

	/**
	 * A stored file: leading "X-Envelope-To:" lines name the envelope recipients and stay in the
	 * document only when full is set.
	 */
	public MailDocument(byte[] stored, String id, String scid, boolean full) throws ParserException {
		List<String> recipients = new ArrayList<>();
		int start = 0;

		for (int end; (end = indexOfLineEnd(stored, start)) >= 0; start = end + 1) {
			String line = new String(stored, start, end - start, StandardCharsets.ISO_8859_1);

			if (!line.regionMatches(true, 0, ENVELOPE_TO, 0, ENVELOPE_TO.length()))
				break;

			recipients.add(line.substring(ENVELOPE_TO.length()).trim());
		}

		this.mail = full ? stored : Arrays.copyOfRange(stored, start, stored.length);
		this.metaData = new MetaData(parseHeaders(mail), recipients.toArray(new String[0]), mail.length,
			sha256(stored).equals(id), scid);
	}

	/**
	 * Other bytes with the metadata of source.
	 */
	public MailDocument(byte[] mail, MailDocument source) throws ParserException {
		parseHeaders(mail);
		this.mail = mail;
		this.metaData = source.metaData;
	}

	public InputStream getMailStream() {
		return new ByteArrayInputStream(mail);
	}

	public MetaData getMetaData() {
		return metaData;
	}

	private static int indexOfLineEnd(byte[] bytes, int start) {
		for (int i = start; i < bytes.length; i++)
			if (bytes[i] == '\n')
				return i;

		return -1;
	}

	private static List<Header> parseHeaders(byte[] mail) throws ParserException {
		try {
			List<Header> headers = new ArrayList<>();

			for (javax.mail.Header header : Collections.list(new InternetHeaders(new ByteArrayInputStream(mail)).getAllHeaders()))
				headers.add(new Header(header.getName(), header.getValue()));

			return headers;
		} catch (MessagingException ex) {
			throw new ParserException("Cannot parse mail headers", ex);
		}
	}

	private static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static class MetaData {
		private final List<Header> headers;
		private final String[] recipients;
		private final long size;
		private final boolean hashesMatch;
		private final String scid;

		MetaData(List<Header> headers, String[] recipients, long size, boolean hashesMatch, String scid) {
			this.headers = headers;
			this.recipients = recipients;
			this.size = size;
			this.hashesMatch = hashesMatch;
			this.scid = scid;
		}

		public List<Header> getHeaders() {
			return headers;
		}

		public String[] getRecipients() {
			return recipients;
		}

		public long getSize() {
			return size;
		}

		public boolean hashesMatch() {
			return hashesMatch;
		}

		public String getScid() {
			return scid;
		}
	}
}
