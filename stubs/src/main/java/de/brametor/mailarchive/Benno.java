package de.brametor.mailarchive;

import de.brametor.mailarchive.archive.ArchiveFolder;
import de.brametor.mailarchive.archive.container.ContainerFolder;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.search.IEmailIndex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.stream.Stream;

/**
 * Stand-in for the archive core's main object: it holds the configuration and answers the email
 * index of all configured containers.
 */
public class Benno {
	private final BennoConfig config;

	public Benno(BennoConfig config) {
		this.config = config;
	}

	public IEmailIndex getEmailIndex() {
		return this::firstIndexDate;
	}

	/**
	 * The oldest last-modified time of the stored mails in all containers and their SCID folders;
	 * 2000-01-01 00:00 CET when there are none.
	 */
	private Date firstIndexDate() throws IOException {
		long first = Long.MAX_VALUE;

		for (ArchiveFolder archive : config.getArchiveGenerator())
			for (ContainerFolder container : archive.getContainers()) {
				File folder = container.getFolder();

				if (!folder.isDirectory())
					continue;

				try (Stream<Path> files = Files.walk(folder.toPath(), 2)) {
					first = Math.min(first, files.filter(f -> f.toString().endsWith(".eml") && Files.isRegularFile(f))
						.mapToLong(f -> f.toFile().lastModified()).min().orElse(Long.MAX_VALUE));
				}
			}

		if (first != Long.MAX_VALUE)
			return new Date(first);

		GregorianCalendar none = new GregorianCalendar(TimeZone.getTimeZone("CET"));
		none.clear();
		none.set(2000, GregorianCalendar.JANUARY, 1);
		return none.getTime();
	}
}
