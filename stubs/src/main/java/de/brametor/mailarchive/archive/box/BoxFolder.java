package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.ParserException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the archive core: a box is a folder of stored mails, each &lt;id&gt;.eml.
 */
public class BoxFolder implements IBox {
	private final File folder;
	private final String scid;

	public BoxFolder(File folder, String scid) {
		this.folder = folder;
		this.scid = scid;
	}

	@Override
	public MailDocument getDocument(MailDocumentId id) throws IOException, ParserException {
		return load(id, false);
	}

	@Override
	public MailDocument getFullDocument(MailDocumentId id) throws IOException, ParserException {
		return load(id, true);
	}

	private MailDocument load(MailDocumentId id, boolean full) throws IOException, ParserException {
		File file = new File(folder, id.getId() + ".eml");

		return file.isFile() ? new MailDocument(Files.readAllBytes(file.toPath()), id.getId(), scid, full) : null;
	}
}
