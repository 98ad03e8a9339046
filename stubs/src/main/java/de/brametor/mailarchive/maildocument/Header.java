package de.brametor.mailarchive.maildocument;

/**
 * Stand-in for the archive core: one header line of a mail, its name and raw body.
 */
public class Header {
	private final String name;
	private final String body;

	public Header(String name, String body) {
		this.name = name;
		this.body = body;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}
}
