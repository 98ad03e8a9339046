package de.brametor.mailarchive.archive.container;

/**
 * Stand-in for the archive core: the archive holds no container of that name.
 */
public class ContainerNotFoundException extends Exception {
	public ContainerNotFoundException(String name) {
		super("Container '" + name + "' not found");
	}
}
