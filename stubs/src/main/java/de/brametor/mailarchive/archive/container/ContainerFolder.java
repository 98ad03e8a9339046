package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.box.BoxFolder;
import de.brametor.mailarchive.archive.box.IBox;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Stand-in for the archive core: a container is a folder; its mails without SCID lie in it,
 * those stored under an SCID in its sub-folder of that name, and its index in "index".
 */
public class ContainerFolder implements IContainer {
	private final String name;
	private final File folder;
	private final boolean scidActive;

	public ContainerFolder(String name, File folder, boolean scidActive) {
		this.name = name;
		this.folder = folder;
		this.scidActive = scidActive;
	}

	public File getFolder() {
		return folder;
	}

	@Override
	public String getIdentifier() {
		return name;
	}

	@Override
	public boolean isScidActive() {
		return scidActive;
	}

	/**
	 * Null while the index folder is missing.
	 */
	@Override
	public Directory getIndexPath() throws IOException {
		File index = new File(folder, "index");

		return index.isDirectory() ? FSDirectory.open(index) : null;
	}

	@Override
	public IBox getBox(String boxId) {
		return new BoxFolder(boxId.isEmpty() ? folder : new File(folder, boxId), boxId);
	}
}
