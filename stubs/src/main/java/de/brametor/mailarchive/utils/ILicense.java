package de.brametor.mailarchive.utils;

/**
 * Stand-in for the archive core: a licence file and its checks.
 */
public interface ILicense {
	String getType();

	void checkExpire() throws LicenseException;

	void checkBuild() throws LicenseException;

	String getHostInfo();

	String getHostLicenseInfo();

	boolean checkValid(String hostInfo, String address) throws LicenseException;

	boolean checkValid(String instanceId, String hostname, String address) throws LicenseException;

	String getExpires();

	void setExpires(String expires);
}
