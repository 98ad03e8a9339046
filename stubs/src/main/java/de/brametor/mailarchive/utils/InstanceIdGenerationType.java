package de.brametor.mailarchive.utils;

/**
 * Stand-in for the archive core: where the instance id of this machine is taken from.
 */
public enum InstanceIdGenerationType {
	HOSTNAME, MACHINE_ID
}
