/*
 * Bean for one MIME part in the JSON answer; a JSONObject built from it takes its keys from the
 * getter names.
 */
package de.brametor.mailarchive.rest.api;

/**
 * One body or attachment of a mail as JSON.
 */
public class MultipartItem {
	private String name;
	private String contentType;
	private String contentDisposition;
	/**
	 * Integer rather than int lets a part leave these unset. The test reads body parts only for
	 * contentType and data, and attachments for name, contentType, size and attachmentId.
	 */
	private Integer size;
	private Integer attachmentId;
	/**
	 * Holds the part's content as text. For the HTML body, the test expects the inline images to
	 * be rewritten as data URLs here.
	 */
	private String data;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentDisposition() {
		return contentDisposition;
	}

	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public Integer getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(Integer attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
