/*
 * Checks that BennoSearcherManager keeps one Lucene searcher per container and reuses it within
 * the time-to-live, even after the index changed. Once that time has passed, it must open a fresh
 * searcher that sees the new documents, while the old one still answers. A container folder
 * without an index must give a RuntimeException with a fixed message.
 */
package de.syrivo.mailarchive.rest.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.brametor.mailarchive.archive.container.ContainerFolder;
import de.brametor.mailarchive.archive.container.IContainer;

import java.io.File;
import java.nio.file.Path;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BennoSearcherManagerTest {

	/**
	 * Each call opens and closes its own writer, so each adds one committed document.
	 * KeywordAnalyzer and NOT_ANALYZED keep the id as one exact term for the TermQuery below.
	 */
	private static void addMail(File index, String id) throws Exception {
		try (IndexWriter writer = new IndexWriter(FSDirectory.open(index), new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()))) {
			Document doc = new Document();
			doc.add(new Field("id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
			writer.addDocument(doc);
		}
	}

	@Test
	void searcherKeptPerContainerAndReopenedAfterTtlWhenIndexChanged(@TempDir Path dir) throws Exception {
		// The index lies in an index folder inside the container folder, which is where the
		// manager finds it.
		File index = dir.resolve("BENNO/index").toFile();
		addMail(index, "first");
		IContainer container = new ContainerFolder("BENNO", dir.resolve("BENNO").toFile(), false);
		// The argument is the time-to-live; the 300 ms sleep below outlasts it.
		BennoSearcherManager manager = BennoSearcherManager.getInstance(200);

		IndexSearcher searcher = manager.getSearcher(container);
		assertEquals(1, searcher.maxDoc());
		addMail(index, "second");
		// Within the time-to-live, the same searcher object comes back even though a second
		// document was added.
		assertSame(searcher, manager.getSearcher(container));

		Thread.sleep(300);
		IndexSearcher reopened = manager.getSearcher(container);
		// After the time-to-live, a new searcher is returned that counts both documents.
		assertNotSame(searcher, reopened);
		assertEquals(2, reopened.maxDoc());
		// The old searcher still finds the first document, so reopening has not made it unusable.
		assertEquals("first", searcher.doc(searcher.search(new TermQuery(new Term("id", "first")), 1).scoreDocs[0].doc).get("id"));

		IContainer empty = new ContainerFolder("EMPTY", dir.resolve("EMPTY").toFile(), false);
		// A container folder with no index makes getSearcher throw, telling the user to import
		// mails first.
		RuntimeException ex = assertThrows(RuntimeException.class, () -> manager.getSearcher(empty));
		assertEquals("Archive \"EMPTY\" not initialized! Please import some emails", ex.getMessage());
	}
}
