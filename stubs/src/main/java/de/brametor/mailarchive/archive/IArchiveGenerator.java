package de.brametor.mailarchive.archive;

import java.util.List;

/**
 * Stand-in for the archive core: gives the configured archives.
 */
public interface IArchiveGenerator {
	List<IArchive> getArchives();
}
