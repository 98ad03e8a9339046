package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.box.IBox;

import java.io.IOException;

import org.apache.lucene.store.Directory;

/**
 * Stand-in for the archive core: a container of mails with its Lucene index.
 */
public interface IContainer {
	String getIdentifier();

	boolean isScidActive();

	Directory getIndexPath() throws IOException;

	IBox getBox(String boxId);
}
