package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stand-in for the archive core's configuration: reads the archives and their containers from
 * the XML config file; container paths are relative to the file's folder.
 */
public class BennoConfig {
	private final List<ArchiveFolder> archives = new ArrayList<>();

	public BennoConfig(File file) throws IOException {
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("archive");

			for (int i = 0; i < nodes.getLength(); i++)
				archives.add(new ArchiveFolder(file.getAbsoluteFile().getParentFile(), (Element) nodes.item(i)));
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException("Cannot read config " + file, ex);
		}
	}

	public List<ArchiveFolder> getArchiveGenerator() {
		return archives;
	}
}
