package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the archive core: one archive for each archive of the configuration.
 */
public class ConfiguredArchiveGenerator implements IArchiveGenerator {
	private final List<IArchive> archives;

	/**
	 * The stand-in only reads, so neither benno nor readOnly changes what it gives.
	 */
	public ConfiguredArchiveGenerator(Benno benno, List<ArchiveFolder> settings, boolean readOnly) {
		this.archives = new ArrayList<>(settings);
	}

	@Override
	public List<IArchive> getArchives() {
		return archives;
	}
}
