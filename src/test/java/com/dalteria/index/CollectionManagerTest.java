/*
 * Runs the CollectionManager singleton against a small XML config placed under a temporary base
 * directory. Each test reloads the config and rebuilds the collection list first, then checks
 * lookups, filtering, saving settings back to the file and scanner stop behaviour.
 */
package com.dalteria.index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalteria.scanner.storm.StormCollection;

class CollectionManagerTest {

	/**
	 * Root URL properties are listed with "1" before "0" so the test can show they are ordered by
	 * name. Collection 9998 is encrypted, carries an access key and has type 226.
	 */
	private static final String CONFIG = "<config><collections>"
			+ "<collection id='3' name='Intranet' type='101' language='de'>"
			+ "<section name='scanner'><property name='depth' value='4'/></section>"
			+ "<section name='rooturls'><property name='1' value='http://b/'/><property name='0' value='http://a/'/></section>"
			+ "<schedules><schedule action='index' frequency='daily' timestamp='02:00'/></schedules></collection>"
			+ "<collection id='9998' name='Logs' type='226' encrypted='true' accesskey='k3y'/>"
			+ "</collections></config>";

	@TempDir
	Path dir;

	/**
	 * The manager is a shared singleton, so its collection list is cleared before every test to
	 * drop collections left by earlier ones.
	 */
	private final CollectionManager manager = CollectionManager.getInstance();

	@BeforeEach
	void load() throws Exception {
		Files.createDirectories(dir.resolve("WEB-INF"));
		CollectionManager.setRealBasePath(dir.toString());
		// ConfigFile.load later reads the config from this relative path, so saves in the tests go
		// to the temporary directory.
		CollectionManager.setConfigFile("WEB-INF/config.xml", new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
		manager.getCollectionList().clear();
		manager.initCollections();
	}

	@Test
	void collectionsAreFoundByIdAndByNameWithTheirConfiguration() {
		Collection c = manager.getCollection(3);
		// Name lookups ignore case and return the same instance as the id lookup.
		assertSame(c, manager.getCollection("intranet"));
		assertEquals(3, manager.getCollectionID("INTRANET"));
		assertEquals("de", c.getLanguageCode());
		assertEquals(101, c.getCollectionType());
		assertEquals("4", c.getScannerSettings().getProperty("depth"));
		assertEquals("daily", c.getSchedules().get("index").getFrequency());
		assertEquals(java.util.List.of("http://a/", "http://b/"), c.getRootURLs());
		// An unknown name gives id 0 and an unknown id gives null.
		assertEquals(0, manager.getCollectionID("missing"));
		assertNull(manager.getCollection(4));
	}

	@Test
	void ownCollectionsAreLeftOutOfTheUsersList() {
		// The full list holds both collections, the users' list leaves out 9998, and the lookup by
		// type 226 finds exactly that one.
		assertEquals(2, manager.getCollectionArrayList().size());
		assertEquals(1, manager.getCollectionListOnly().size());
		assertEquals(1, manager.getCollectionItem(226).size());
	}

	@Test
	void updatedSettingsAreWrittenAndReadBack() throws Exception {
		Properties p = new Properties();
		p.setProperty("user", "bob");
		// The new property is merged in and "depth" survives. Reloading the file below shows the
		// change was written to disk.
		manager.updateScannerSettings(3, p);
		assertEquals("bob", manager.getCollection(3).getScannerSettings().getProperty("user"));
		assertEquals("4", manager.getCollection(3).getScannerSettings().getProperty("depth"));
		ConfigFile.load("WEB-INF/config.xml", null);
		assertEquals("bob", ConfigFile.getBoxSettings(3).getProperty("user"));
	}

	@Test
	void aSaveKeepsTheKeyAndWhatTheCollectionHoldsItself() throws Exception {
		// Values kept only on the collection object, plus the access key from the file, must
		// survive a save, a reload and a re-init.
		manager.getCollection(9998).setPermissionSyncStrategy("WEBHOOK");
		manager.getCollection(9998).setPrompt("smartfaq", "Ask");
		manager.updateConfigFile(9998);
		ConfigFile.load("WEB-INF/config.xml", null);
		manager.initCollection(9998);
		Collection c = manager.getCollection(9998);
		assertEquals("k3y", c.getAccesskey());
		assertEquals("WEBHOOK", c.getPermissionSyncStrategy());
		assertEquals("Ask", c.getPrompt("smartfaq"));
	}

	@Test
	void promptsStoredThroughUpdateCollectionAreKept() {
		Properties prompts = new Properties();
		prompts.setProperty("smartfaq", "Ask");
		manager.updateCollection(3, "prompts", prompts);
		assertEquals("Ask", manager.getCollection(3).getPrompt("smartfaq"));
		// The prompts also land in the collection's "prompts" section of the config file.
		assertEquals("Ask", ConfigFile.getCollectionSection(3, "prompts").getProperty("smartfaq"));
	}

	@Test
	void aRunningSharePointScanOutlivesASaveAndStopIndexEndsIt() throws Exception {
		ConfigFile.addCollection(5, Map.of("name", "Portal", "type", "200"));
		manager.initCollection(5);
		AtomicBoolean stopped = new AtomicBoolean();
		// A stub scanner that only records whether stop was called.
		manager.getCollection(5).setSharePointCollection(new StormCollection() {
			public void start() {
			}

			public void stop() {
				stopped.set(true);
			}
		});
		manager.getCollection(5).setScannerStatus(Collection.SCANNER_RUNNING);
		manager.updateConfigFile(5);
		// Saving the config does not reset a running scan; only stopindex calls the scanner's stop
		// and sets the status to idle.
		assertEquals(Collection.SCANNER_RUNNING, manager.getCollection(5).getScannerStatus());
		manager.stopindex(5);
		assertTrue(stopped.get());
		assertEquals(Collection.SCANNER_IDLE, manager.getCollection(5).getScannerStatus());
	}

	@Test
	void aTypeWithoutAScannerCannotBeIndexed() {
		// Collection 9998 has type 226, and that type has no scanner, so reindexing it fails.
		assertThrows(CollectionException.class, () -> manager.reindex(9998));
	}

	@Test
	void unknownCollectionCannotBeStarted() {
		// Id 77 is not in the config, so it cannot be initialised.
		assertThrows(CollectionException.class, () -> manager.initCollection(77));
	}
}
