package de.brametor.mailarchive.utils;

import java.io.File;
import java.io.InputStream;

/**
 * Stand-in for the archive core's licence file verifier, which can't be had here. Without a file
 * or mail stream the type is LICENSE_NOT_AVAILABLE; a licence that is present can't be verified,
 * so every checkValid answers false and no licence is ever valid.
 */
public class License implements ILicense {
	private final String type;
	private String expires;

	public License(String licenseFile) {
		this(new File(licenseFile).isFile());
	}

	public License(InputStream licenseMail, String documentId) {
		this(licenseMail != null);
	}

	private License(boolean present) {
		this.type = present ? "UNVERIFIED" : "LICENSE_NOT_AVAILABLE";
	}

	@Override
	public String getType() {
		return type;
	}

	/**
	 * An unverified licence carries no dates to check; it is refused by checkValid.
	 */
	@Override
	public void checkExpire() {
	}

	@Override
	public void checkBuild() {
	}

	@Override
	public String getHostInfo() {
		return null;
	}

	@Override
	public String getHostLicenseInfo() {
		return null;
	}

	@Override
	public boolean checkValid(String hostInfo, String address) {
		return false;
	}

	@Override
	public boolean checkValid(String instanceId, String hostname, String address) {
		return false;
	}

	@Override
	public String getExpires() {
		return expires;
	}

	@Override
	public void setExpires(String expires) {
		this.expires = expires;
	}
}
