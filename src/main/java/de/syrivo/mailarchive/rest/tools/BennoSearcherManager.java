/*
 * Keeps one Lucene IndexSearcher per archive container, keyed by the container identifier, in a
 * process-wide singleton. getSearcher opens a reader on first use. Once more than cacheTTL
 * milliseconds have passed since the last check, it asks Lucene for a newer reader and swaps
 * searchers only if the index changed. A replaced reader is parked in retiredReaders and closed at
 * the following swap, so searches that still hold the old searcher get at least one more TTL
 * period to finish. Both public methods are synchronized, so calls through them never touch the
 * three maps at the same time.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.utils.Clock;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class BennoSearcherManager {

    private static final Logger LOGGER = LogManager.getLogger(BennoSearcherManager.class);
    /**
     * Holds the singleton; getInstance sets it under the class lock.
     */
    private static BennoSearcherManager instance;
    private HashMap<String, IndexSearcher> searchers;
    private HashMap<String, Long> searcherTimes;
    private HashMap<String, IndexReader> retiredReaders;
    /**
     * Milliseconds a searcher is used before the index is checked for changes again.
     */
    private long cacheTTL;

    private BennoSearcherManager(long cacheTTL) {
        super();
        searchers = new HashMap<String, IndexSearcher>();
        searcherTimes = new HashMap<String, Long>();
        retiredReaders = new HashMap<String, IndexReader>();
        this.cacheTTL = cacheTTL;
    }

    /**
     * The TTL is fixed by the first caller, and values passed on later calls are ignored.
     */
    public static synchronized BennoSearcherManager getInstance(long cacheTTL) {
        if (instance == null) {
            instance = new BennoSearcherManager(cacheTTL);
        }

        return instance;
    }

    public synchronized IndexSearcher getSearcher(IContainer container) {
        // All three maps use this identifier as their key.
        String containerName = container.getIdentifier();

        if (!searchers.containsKey(containerName)) {
            try {
                IndexReader ireader = IndexReader.open(container.getIndexPath());
                IndexSearcher isearcher = new IndexSearcher(ireader);
                searchers.put(containerName, isearcher);
                searcherTimes.put(containerName, Clock.getProvider().newDate().getTime());
            } catch (NullPointerException npex) {
                // A NullPointerException while opening is reported as an archive into which no
                // mail has been imported yet.
                throw new RuntimeException("Archive \"" + containerName + "\" not initialized! Please import some emails",npex);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else if (Clock.getProvider().newDate().getTime() - searcherTimes.get(containerName).longValue() > cacheTTL) {
            IndexSearcher isearcher = searchers.get(containerName);
            IndexReader ireader = isearcher.getIndexReader();
            try {
                IndexReader newIndexReader = IndexReader.openIfChanged(ireader);
                if (newIndexReader != null) {
                    // The replaced reader stays open for searches still running on it. It is
                    // closed at the next replacement, once the new searcher is stored.
                    isearcher.close();
                    IndexReader retiredReader = retiredReaders.put(containerName, ireader);
                    isearcher = new IndexSearcher(newIndexReader);
                    searchers.put(containerName, isearcher);
                    searcherTimes.put(containerName, Clock.getProvider().newDate().getTime());
                    LOGGER.debug("Recreated indexSearcher for " + containerName);
                    if (retiredReader != null) {
                        retiredReader.close();
                    }
                } else {
                    // The index is unchanged, so only the timestamp is renewed and the next check
                    // waits another full TTL.
                    searcherTimes.put(containerName, Clock.getProvider().newDate().getTime());
                }
            } catch (Exception e) {
                // If the failure came before the timestamp was updated, the next call tries to
                // reopen the index again.
                LOGGER.warn("Cannot reopen the index of " + containerName, e);
            }
        }
        // The identifier is looked up again so that, after a swap, the newly stored searcher is
        // returned.
        return searchers.get(container.getIdentifier());
    }
}
