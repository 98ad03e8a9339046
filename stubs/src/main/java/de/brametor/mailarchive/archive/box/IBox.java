package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.ParserException;

import java.io.IOException;

/**
 * Stand-in for the archive core: the stored mails of one SCID, or of none.
 */
public interface IBox {
	/**
	 * The stored mail without its envelope lines, or null.
	 */
	MailDocument getDocument(MailDocumentId id) throws IOException, ParserException;

	/**
	 * The stored mail whole, or null.
	 */
	MailDocument getFullDocument(MailDocumentId id) throws IOException, ParserException;
}
