package de.brametor.mailarchive.archive.container;

/**
 * Stand-in for the archive core: finds a container of an archive by its name.
 */
public interface IContainerGenerator {
	IContainer getContainer(String name) throws ContainerNotFoundException;
}
