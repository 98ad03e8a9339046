/*
 * Bean for a whole mail in the JSON answer; a JSONObject built from it takes its keys from the
 * getter names.
 */
package de.brametor.mailarchive.rest.api;

import java.util.List;
import java.util.Map;

/**
 * A mail as JSON: its header map, its bodies and its attachments.
 */
public class MailResult {
	/**
	 * The values are Object so that one header can be a string, another an address array, a number
	 * or a boolean, as the test reads From, To, X-Benno-DateTS and X-Benno-HashCheckPassed.
	 */
	private Map<String, Object> header;
	private List<MultipartItem> body;
	private List<MultipartItem> attachments;

	public Map<String, Object> getHeader() {
		return header;
	}

	public void setHeader(Map<String, Object> header) {
		this.header = header;
	}

	public List<MultipartItem> getBody() {
		return body;
	}

	public void setBody(List<MultipartItem> body) {
		this.body = body;
	}

	public List<MultipartItem> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MultipartItem> attachments) {
		this.attachments = attachments;
	}
}
