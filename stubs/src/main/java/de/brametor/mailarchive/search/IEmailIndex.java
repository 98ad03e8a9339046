package de.brametor.mailarchive.search;

import java.io.IOException;
import java.util.Date;

/**
 * Stand-in for the archive core: the archive's email index.
 */
public interface IEmailIndex {
	Date getFirstIndexDate() throws IOException;
}
