package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.archive.container.ContainerFolder;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the archive core: one configured archive, which is also the generator of its
 * containers, each a folder.
 */
public class ArchiveFolder implements IArchive, IContainerGenerator {
	private final Map<String, ContainerFolder> containers = new LinkedHashMap<>();

	public ArchiveFolder(File base, Element archive) {
		NodeList nodes = archive.getElementsByTagName("container");

		for (int i = 0; i < nodes.getLength(); i++) {
			Element container = (Element) nodes.item(i);
			String name = container.getAttribute("name");

			containers.put(name, new ContainerFolder(name, new File(base, container.getAttribute("path")),
				Boolean.parseBoolean(container.getAttribute("scid"))));
		}
	}

	public Collection<ContainerFolder> getContainers() {
		return containers.values();
	}

	@Override
	public IContainerGenerator getContainerGenerator() {
		return this;
	}

	@Override
	public IContainer getContainer(String name) throws ContainerNotFoundException {
		IContainer container = containers.get(name);

		if (container == null)
			throw new ContainerNotFoundException(name);

		return container;
	}
}
