package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.archive.container.IContainerGenerator;

/**
 * Stand-in for the archive core: an archive and the containers it holds.
 */
public interface IArchive {
	IContainerGenerator getContainerGenerator();
}
