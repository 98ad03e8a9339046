package de.brametor.mailarchive.archive.box;

/**
 * Stand-in for the archive core: a mail's id (the SHA-256 of the stored file) and the SCID it was
 * stored under.
 */
public class MailDocumentId {
	private final String id;
	private final String scid;

	public MailDocumentId(String id, String scid) {
		this.id = id;
		this.scid = scid;
	}

	public String getId() {
		return id;
	}

	public String getInternalBoxIndentifier() {
		return scid;
	}
}
