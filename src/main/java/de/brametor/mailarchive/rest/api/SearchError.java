package de.brametor.mailarchive.rest.api;

/**
 * An error answer as JSON.
 */
public class SearchError {
	private String error;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
