/*
 * Keeps one shared registry of collections, keyed by id, that mirrors the configuration held by
 * ConfigFile: load builds a Collection from its attributes and sections, and initCollection puts
 * it in the map, carrying over the scan state of the one it replaces. Every change goes to
 * ConfigFile first; updateConfigFile then saves it and rebuilds the collection. Values that a
 * Collection holds itself must be set on it before that call, or they are overwritten. Scans start
 * by collection type in startScanner and are tracked in scanners while a thread runs. Each leaves
 * its current index in lastIndexes for refresh, a background task re-reads the configuration every
 * minute, and lazily built services are shared through the singleton.
 */
package com.dalteria.index;

import com.dalteria.admin.view.CollectionView;
import com.dalteria.analytics.ExportAnalytics;
import com.dalteria.api.restjson.search.SearchRequest;
import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchService;
import com.dalteria.mappings.MappingsManager;
import com.dalteria.okta.OKTAAuthentication;
import com.dalteria.relevance.RelevanceManager;
import com.dalteria.scanner.Scanner;
import com.dalteria.scanner.akka.executor.AkkaFSScanner;
import com.dalteria.scanner.akka.executor.AkkaScanner;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.executor.impl.AEMActionExecution;
import com.dalteria.scanner.akka.executor.impl.AlfrescoActionExecution;
import com.dalteria.scanner.akka.executor.impl.AzureDevOpsActorExecution;
import com.dalteria.scanner.akka.executor.impl.BoxActionExecution;
import com.dalteria.scanner.akka.executor.impl.ConfluenceActionExecution;
import com.dalteria.scanner.akka.executor.impl.DocuSignActionExecution;
import com.dalteria.scanner.akka.executor.impl.DrupalActionExecution;
import com.dalteria.scanner.akka.executor.impl.EDSActionExecution;
import com.dalteria.scanner.akka.executor.impl.GoogleDriveActionExectution;
import com.dalteria.scanner.akka.executor.impl.HTTPActorExecution;
import com.dalteria.scanner.akka.executor.impl.JiraActionExecution;
import com.dalteria.scanner.akka.executor.impl.OneDriveActionExecution;
import com.dalteria.scanner.akka.executor.impl.SalesforceActionExecution;
import com.dalteria.scanner.akka.executor.impl.ServiceNowActionExecution;
import com.dalteria.scanner.akka.executor.impl.SharePointOnPremActionExecution;
import com.dalteria.scanner.akka.executor.impl.SitecoreActionExecution;
import com.dalteria.scanner.akka.executor.impl.ZendeskActionExecution;
import com.dalteria.scanner.storm.StormConfiguration;
import com.dalteria.scanner.storm.sharepoint.SharePointCollection;
import com.dalteria.scheduler.ScheduleManager;
import com.dalteria.secured.LDAPAuthentication;
import com.dalteria.security.AESAlgorithm2;
import com.dalteria.service.Elastic;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.storm.LocalCluster;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.opensearch.common.settings.Settings;

/**
 * Keeps the collections of the program's configuration by id and hands them out by id and by name;
 * adds, updates, deletes and indexes them, and holds the services the web application shares.
 */
public class CollectionManager {

	/** Timeouts in milliseconds of the scanners' HTTP clients, read from the web app's init parameters. */
	public static int data_timeout = 60000;
	public static int connection_timeout = 30000;

	/** Ids from here on belong to the program's own collections. */
	private static final int RESERVED_IDS = 9997;
	/** Collection type of the collections that back a VFS volume. */
	private static final int VFS_COLLECTION = 103;

	/**
	 * Built when the class loads; with the constructor private, getInstance is the only way to
	 * reach it.
	 */
	private static final CollectionManager instance = new CollectionManager();
	private static String realBasePath = "";
	private static String customer;
	private static String edition;
	/**
	 * Static, so it applies to every deleteCollection call in the process until it is set back to
	 * false.
	 */
	private static boolean vfsProtectedDelete = false;

	/** The logger, fetched when first needed. */
	private static SBLogger logger() {
		return LogManager.getLogger("CollectionManager");
	}
	/**
	 * Keys are ids as String.valueOf(id) makes them; lookups by int convert the same way.
	 * Iterating a ConcurrentHashMap while another thread puts never throws
	 * ConcurrentModificationException.
	 */
	private final Map<String, Collection> collections = new ConcurrentHashMap<String, Collection>();
	/**
	 * Holds thread scans only, from startScanner until saveIndex; its keys are what startScanner
	 * checks to refuse a second scan.
	 */
	private final Map<Integer, Scanner> scanners = new ConcurrentHashMap<Integer, Scanner>();
	/**
	 * Current index of the last scan of each id, kept by saveIndex and handed to the next scan by
	 * refresh; reindex ignores it.
	 */
	private final Map<Integer, Hashtable> lastIndexes = new ConcurrentHashMap<Integer, Hashtable>();

	private boolean textAnalytics, encryptionEnabled, master;
	private String defaultTemplate;
	private DalteRiaConfig dalteRiaConfig;
	private Elastic elastic;
	private Node node;
	private LocalCluster stormCluster;
	private StormConfiguration stormConfiguration;
	private AESAlgorithm2 aesAlgorithm;
	private OKTAAuthentication oktaAuthentication;
	private LDAPAuthentication ldapAuthentication;
	private RelevanceManager relevanceManager;
	private MappingsManager mappingsManager;
	private SearchService searchAPI;
	private PstExtractor pstExtractor;
	private ScheduledExecutorService listManager;

	private CollectionManager() {
	}

	public static CollectionManager getInstance() {
		return instance;
	}

	// ---- paths, configuration and licence facts

	public static String getRealBasePath() {
		return realBasePath;
	}

	public static void setRealBasePath(String path) {
		// Null becomes empty so that building a path never produces the text null.
		realBasePath = path == null ? "" : path;
	}

	public static String getWebInfPath() {
		return "WEB-INF";
	}

	/** Reads the program's configuration (name is its path under the web app). */
	public static void setConfigFile(String name, InputStream in) {
		ConfigFile.load(name, in);
	}

	public static void setCustomer(String id) {
		customer = id;
	}

	public static void setEdition(String name) {
		edition = name;
	}

	public static void loadLanguages(String path, ServletContext context) {
		LanguageManager.getInstance().load(path, context);
	}

	public static HashSet<String> getDefaultStopwords(String languageCode) {
		return LanguageManager.getInstance().getStopwords(languageCode);
	}

	/** Lets deleteCollection remove a collection that backs a VFS volume while set. */
	public static void allowVfsProtectedDelete(boolean allow) {
		vfsProtectedDelete = allow;
	}

	public boolean isTextAnalytics() { return textAnalytics; }
	public void setTextAnalytics(boolean on) { textAnalytics = on; }
	public boolean isEncryptionEnabled() { return encryptionEnabled; }
	public void setEncryptionEnabled(boolean on) { encryptionEnabled = on; }
	public boolean isMaster() { return master; }
	public void setMaster(boolean on) { master = on; }

	public synchronized DalteRiaConfig getDalteRiaConfig() {
		if (dalteRiaConfig == null)
			dalteRiaConfig = new DalteRiaConfig();
		return dalteRiaConfig;
	}

	public String getRefreshInterval() { return getDalteRiaConfig().getRefreshInterval(); }
	public int getShards() { return getDalteRiaConfig().getShards(); }
	public int getReplicas() { return getDalteRiaConfig().getReplicas(); }

	// ---- result settings

	public Properties getResultSettings() {
		return ConfigFile.getResultSettings();
	}

	/** Stores the given result settings over the present ones. */
	public synchronized void updateResultSettings(Properties settings) {
		// A merge: keys absent from settings keep their values, so no key can be removed this way;
		// synchronized so two merges don't lose each other's keys.
		Properties all = ConfigFile.getResultSettings();
		all.putAll(settings);
		ConfigFile.setResultSettings(all);
	}

	public void updateResultSettingsSingle(Properties settings) {
		updateResultSettings(settings);
	}

	public String getDefaultTemplate() {
		// An explicitly set template wins; otherwise the template result setting, or empty when
		// that is missing.
		return defaultTemplate != null ? defaultTemplate : getResultSettings().getProperty("template", "");
	}

	public void setDefaultTemplate(String template) {
		defaultTemplate = template;
	}

	// ---- collections: look-up

	/** The collections keyed by their id as a string. */
	public Map getCollectionList() {
		// The live map itself, so callers see later changes and their writes change the registry.
		return collections;
	}

	public Collection getCollection(int id) {
		return collections.get(String.valueOf(id));
	}

	public Collection getCollection(String name) {
		// Linear and case-insensitive; the first match wins.
		if (name != null)
			for (Collection c : collections.values())
				if (name.equalsIgnoreCase(c.getName()))
					return c;
		return null;
	}

	/** The id of the collection name, or 0 when there is none. */
	public int getCollectionID(String name) {
		Collection c = getCollection(name);
		return c == null ? 0 : c.getCollectionID();
	}

	public String getCollectionName(int id) {
		Collection c = getCollection(id);
		// When the id isn't loaded, for instance because its load failed, the configured name is
		// still answered.
		return c == null ? ConfigFile.getCollectionName(id) : c.getName();
	}

	public boolean isCollectionExist(int id) {
		return collections.containsKey(String.valueOf(id));
	}

	/** All collections, by id. */
	public ArrayList<Collection> getCollectionArrayList() {
		ArrayList<Collection> list = new ArrayList<Collection>(collections.values());
		// Ascending by id, so the order is stable whatever the map's order.
		list.sort(Comparator.comparingInt(Collection::getCollectionID));
		return list;
	}

	/** The users' collections, without the program's own. */
	public List<Collection> getCollectionListOnly() {
		List<Collection> list = getCollectionArrayList();
		// Example: ids 1, 5, 9997 and 9998 leave 1 and 5.
		list.removeIf(c -> c.getCollectionID() >= RESERVED_IDS);
		return list;
	}

	/** The collections of the given type. */
	public List<Collection> getCollectionItem(int type) {
		List<Collection> list = getCollectionArrayList();
		list.removeIf(c -> c.getCollectionType() != type);
		return list;
	}

	public ArrayList<CollectionView> getCollections() {
		ArrayList<CollectionView> views = new ArrayList<CollectionView>();
		for (Collection c : getCollectionListOnly()) {
			CollectionView view = new CollectionView();
			view.setCollectionID(c.getCollectionID());
			view.setCollectionName(c.getName());
			view.setCollectionType(c.getCollectionType());
			view.setIndexType(c.getIndexType());
			// Language, group and encryption are read from the configuration, not from the
			// Collection, so the view shows what is configured even before a reload.
			view.setLanguage(ConfigFile.getCollectionAttribute(c.getCollectionID(), "language"));
			view.setGroup(ConfigFile.getCollectionGroup(c.getCollectionID()));
			view.setStatus(c.getScannerStatus());
			view.setEncryptedCollection(Boolean.parseBoolean(ConfigFile.getCollectionAttribute(c.getCollectionID(), "encrypted")));
			views.add(view);
		}
		return views;
	}

	/** The categories of the given collections: categories/collection(id, name)/category(name, value). */
	public Document getCategories(ArrayList<Integer> ids) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("categories");
		for (Integer id : ids) {
			// Unknown ids are skipped silently: for ids 3 and 99 with only 3 loaded, the document
			// has one collection element.
			if (!isCollectionExist(id))
				continue;
			Element ce = root.addElement("collection").addAttribute("id", String.valueOf(id)).addAttribute("name", getCollectionName(id));
			ConfigFile.getCollectionSection(id, "categories")
					.forEach((k, v) -> ce.addElement("category").addAttribute("name", k.toString()).addText(v.toString()));
		}
		return doc;
	}

	// ---- collections: life cycle

	/** Builds collection id from the configuration. */
	private Collection load(int id) throws CollectionException {
		String name = ConfigFile.getCollectionName(id);
		// A missing name means the configuration has no such collection; every other attribute may
		// be missing and falls back to a default.
		if (name == null)
			throw new CollectionException("No collection " + id + " in the configuration");
		Collection c = new Collection();
		c.setCollectionID(id);
		c.setName(name);
		c.setFileName(indexName(id));
		// A non-numeric type throws NumberFormatException from number, which initCollections does
		// not catch because it is not a CollectionException.
		c.setCollectionType(number(ConfigFile.getCollectionAttribute(id, "type")));
		c.setIndexType(number(ConfigFile.getCollectionAttribute(id, "indextype")));
		c.setSchedules(ConfigFile.getSchedules(id));
		String language = ConfigFile.getCollectionAttribute(id, "language");
		c.setLanguageCode(language == null || language.isEmpty() ? "en" : language);
		c.setGroup(Objects.toString(ConfigFile.getCollectionGroup(id), ""));
		c.setRole(Objects.toString(ConfigFile.getCollectionAttribute(id, "role"), ""));
		c.setEncryptedCollection(Boolean.parseBoolean(ConfigFile.getCollectionAttribute(id, "encrypted")));
		c.setRagEnabled(Boolean.parseBoolean(ConfigFile.getCollectionAttribute(id, "rag")));
		c.setKgEnabled(Boolean.parseBoolean(ConfigFile.getCollectionAttribute(id, "kg")));
		c.setPermissionsEnabled(Boolean.parseBoolean(ConfigFile.getCollectionAttribute(id, "permissions")));
		c.setPermissionSyncStrategy(ConfigFile.getCollectionAttribute(id, "permissionsyncstrategy"));
		c.setSpecialAnalyzer(Boolean.parseBoolean(ConfigFile.getCollectionAttribute(id, "specialanalyzer")));
		c.setStoreRawHtml(Boolean.parseBoolean(ConfigFile.getCollectionAttribute(id, "storerawhtml")));
		c.setAccesskey(ConfigFile.getCollectionAttribute(id, "accesskey"));
		// All sections are stored before the fields below read them, so settings, scannerSettings
		// and promptSettings are the very objects in propertyGroups, or new empty ones stored
		// there when the section is missing.
		for (String section : ConfigFile.getCollectionSections(id))
			c.setProperties(section, ConfigFile.getCollectionSection(id, section));
		c.setSettings(c.getProperties("settings"));
		c.setScannerSettings(c.getProperties("scanner"));
		c.setPromptSettings(c.getProperties("prompts"));
		c.setRootURLs(list(c, "rooturls"));
		c.setAllowRootFilters(list(c, "allowfilters"));
		c.setDisallowRootFilters(list(c, "disallowfilters"));
		c.setMappedUrls(list(c, "mappedurls"));
		// Every listed format gets an entry, empty when it has no format section, since having an
		// entry is what makes a format indexed.
		for (String format : list(c, "formats"))
			c.getFormatProperties().put(format, c.getProperties("format." + format));
		c.getProperties("headers").forEach((k, v) -> c.getAdditionalHeaders().put(k.toString(), v.toString()));
		return c;
	}

	/** The list kept by updateCollection under key, in its order. */
	private static ArrayList<String> list(Collection c, String key) {
		Properties p = c.getProperties(key);
		ArrayList<String> values = new ArrayList<String>();
		// Only numeric keys count, and they sort as numbers: keys 0, 1, 2, 10 and x give the
		// values of 0, 1, 2 and 10, where a string sort would put 10 before 2.
		p.stringPropertyNames().stream().filter(k -> k.matches("\\d+")).sorted(Comparator.comparingInt(Integer::parseInt))
				.forEach(k -> values.add(p.getProperty(k)));
		return values;
	}

	private static int number(String value) {
		// Missing or empty gives 0; any other non-numeric text throws NumberFormatException.
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	private static String indexName(int id) {
		String index = ConfigFile.getCollectionAttribute(id, "index");
		// An index attribute wins. Otherwise every character of the lower-cased name outside a-z,
		// 0-9, _ and - becomes _, so Sales Docs gives sales_docs. The name must exist; load checks
		// it first and addCollection writes the entry before createIndex.
		return index != null ? index : ConfigFile.getCollectionName(id).toLowerCase().replaceAll("[^a-z0-9_-]", "_");
	}

	public void initCollections() throws CollectionException {
		// A failing collection doesn't stop the others; each failure is logged and the last one is
		// rethrown after the loop.
		CollectionException failure = null;
		for (String id : ConfigFile.getCollections()) {
			try {
				initCollection(Integer.parseInt(id));
			} catch (CollectionException e) {
				logger().errorWithClassInfo("", e, false, CollectionManager.class);
				failure = e;
			}
		}
		if (failure != null)
			throw failure;
	}

	/** Builds collection id from the configuration, keeping the scanner status and scans of the one it replaces. */
	public void initCollection(int id) throws CollectionException {
		Collection c = load(id);
		// The new object replaces the old one at once; copying the status and scans afterwards
		// keeps a running scan visible and stoppable through the rebuilt collection. Fields load
		// doesn't read, such as trained and actors, start from their defaults.
		Collection old = collections.put(String.valueOf(id), c);
		if (old != null) {
			c.setScannerStatus(old.getScannerStatus());
			c.keepScans(old);
		}
	}

	public void reloadCollection(int id) throws CollectionException {
		initCollection(id);
	}

	/** Adds a collection to the configuration, creates its index and starts it; false when the name is taken. */
	public synchronized boolean addCollection(String name, int type, int indexType, String language, String source,
			String description, boolean encrypted, boolean publicCollection, boolean ragEnabled, boolean kgEnabled)
			throws CollectionException {
		// A name is taken when a loaded collection or any configured one has it, ignoring case, so
		// a configured collection that failed to load still holds its name.
		if (name == null || name.isBlank() || getCollection(name) != null || ConfigFile.getCollections().stream()
				.anyMatch(i -> name.equalsIgnoreCase(ConfigFile.getCollectionName(Integer.parseInt(i)))))
			return false;
		// The new id is one past the highest id below RESERVED_IDS, and gaps are never reused:
		// with ids 1, 4 and 9997 it is 5, and with none it is 1.
		int id = 1;
		for (String i : ConfigFile.getCollections())
			if (Integer.parseInt(i) < RESERVED_IDS)
				id = Math.max(id, Integer.parseInt(i) + 1);
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put("name", name);
		attributes.put("type", String.valueOf(type));
		attributes.put("indextype", String.valueOf(indexType));
		attributes.put("language", language);
		if (source != null && !source.isEmpty())
			attributes.put("source", source);
		if (description != null && !description.isEmpty())
			attributes.put("description", description);
		attributes.put("encrypted", String.valueOf(encrypted));
		// Only encrypted collections get a key; it is stored as the accesskey attribute, which
		// load reads into the Collection.
		if (encrypted)
			attributes.put("accesskey", newAccessKey());
		attributes.put("public", String.valueOf(publicCollection));
		attributes.put("rag", String.valueOf(ragEnabled));
		attributes.put("kg", String.valueOf(kgEnabled));
		// The configuration entry must exist first because createIndex and initCollection read the
		// name and attributes from it.
		ConfigFile.addCollection(id, attributes);
		try {
			createIndex(id);
			initCollection(id);
		} catch (CollectionException | RuntimeException e) {
			// On failure the entry is removed again, so the name and id are free for another try;
			// the exception is rethrown unchanged.
			ConfigFile.removeCollection(id);
			throw e;
		}
		return true;
	}

	/** A random secret under which an encrypted collection's content is encrypted (encrypt2/decrypt2). */
	private static String newAccessKey() {
		byte[] key = new byte[32];
		// 32 random bytes encode to a 44-character Base64 string.
		new SecureRandom().nextBytes(key);
		return Base64.getEncoder().encodeToString(key);
	}

	/** Creates the search index of collection id when it is missing, with the mapping under WEB-INF/mappings. */
	private void createIndex(int id) throws CollectionException {
		try {
			SearchClient client = SearchClientFactory.getClient();
			String index = indexName(id);
			// An existing index is used as it is, without applying the settings or mapping below.
			if (client.hasIndex(index))
				return;
			File mapping = new File(getRealBasePath() + File.separator + getWebInfPath() + File.separator + "mappings"
					+ File.separator + "collection.json");
			Settings.Builder settings = Settings.builder().put("index.number_of_shards", getShards())
					.put("index.number_of_replicas", getReplicas()).put("index.refresh_interval", getRefreshInterval());
			// Without the mapping file the index is created with an empty mapping, {}.
			if (!client.createIndex(index, settings, mapping.exists() ? Files.readString(mapping.toPath(), StandardCharsets.UTF_8) : "{}"))
				throw new CollectionException("The index " + index + " could not be created");
		} catch (IOException e) {
			// The IOException, from reading the mapping or from the client, passes on only its
			// message.
			throw new CollectionException(e.getMessage());
		}
	}

	public void deleteCollection(int id) throws CollectionException {
		deleteCollection(id, null);
	}

	/** Stops and removes collection id, its index and its schedules; user names who asked for it (may be null). */
	public synchronized void deleteCollection(int id, String user) throws CollectionException {
		Collection c = getCollection(id);
		if (c == null)
			throw new CollectionException("No collection " + id);
		// Collections of type VFS_COLLECTION are refused unless allowVfsProtectedDelete(true) is
		// in force.
		if (c.getCollectionType() == VFS_COLLECTION && !vfsProtectedDelete)
			throw new CollectionException("Collection " + c.getName() + " backs a VFS volume");
		// Scans are stopped and schedules removed before the index is deleted, so no scan or
		// scheduled run is left writing to a missing index; the map entry goes last.
		stopindex(id);
		ScheduleManager.getInstance().removeJobs(id);
		SearchClientFactory.getClient().deleteIndex(c.getFileName());
		ConfigFile.removeCollection(id);
		collections.remove(String.valueOf(id));
		logger().info("Collection " + c.getName() + " deleted" + (user == null ? "" : " by " + user));
	}

	/** Drops collection id that the configuration no longer has (its index belongs to the master). */
	public void deleteCollectionSearchServer(Integer id) {
		// Unlike deleteCollection, this leaves the index and the configuration alone and has no
		// VFS check.
		stopindex(id);
		ScheduleManager.getInstance().removeJobs(id);
		collections.remove(String.valueOf(id));
	}

	// ---- collections: settings

	/** Stores the values under key: a list (root URLs, paths, formats...) or properties. */
	public void updateCollection(int id, String key, ArrayList values) {
		Properties p = new Properties();
		// Positions become keys 0 to n-1, the form that list reads back in order; a null element
		// is stored as the text null.
		for (int i = 0; i < values.size(); i++)
			p.setProperty(String.valueOf(i), String.valueOf(values.get(i)));
		updateCollection(id, key, p);
	}

	public void updateCollection(int id, String key, Properties values) {
		ConfigFile.setCollectionSection(id, key, values);
		Collection collection = getCollection(id);
		// Prompts must be set on the Collection too, because updateConfigFile writes its
		// promptSettings over the configuration's prompts section before saving; without this the
		// old prompts would come back.
		if (collection != null && "prompts".equals(key))
			collection.setPromptSettings(values);
		updateConfigFile(id);
	}

	/** Turns the knowledge graph of collection id on or off. */
	public void updateCollectionKg(int id, boolean enabled) {
		// Written to the configuration but not saved here; the next ConfigFile.save, as in
		// updateConfigFile or close, persists it.
		ConfigFile.setCollectionAttribute(id, "kg", String.valueOf(enabled));
		Collection c = getCollection(id);
		if (c != null)
			c.setKgEnabled(enabled);
	}

	public void updateCollectionSettings(int id, Properties settings) {
		mergeSection(id, "settings", settings);
	}

	public void updateScannerSettings(int id, Properties settings) {
		mergeSection(id, "scanner", settings);
	}

	private void mergeSection(int id, String section, Properties values) {
		Properties p = ConfigFile.getCollectionSection(id, section);
		// A merge like updateResultSettings: keys not given keep their values.
		p.putAll(values);
		ConfigFile.setCollectionSection(id, section, p);
		updateConfigFile(id);
	}

	public void updateSchedules(int id, Hashtable schedules) {
		// The configuration comes first, then saving and reloading; the scheduler then gets the
		// same table.
		ConfigFile.setSchedules(id, schedules);
		updateConfigFile(id);
		ScheduleManager.getInstance().setSchedules(id, schedules);
	}

	/** Writes the settings that collection id holds itself and the configuration, and rebuilds the collection from it. */
	public void updateConfigFile(int id) {
		Collection c = getCollection(id);
		// These values live on the Collection, so its current ones are copied into the
		// configuration before saving; a change made only in the configuration would be
		// overwritten here.
		if (c != null) {
			ConfigFile.setCollectionAttribute(id, "permissions", String.valueOf(c.isPermissionsEnabled()));
			ConfigFile.setCollectionAttribute(id, "permissionsyncstrategy", c.getPermissionSyncStrategy());
			ConfigFile.setCollectionAttribute(id, "specialanalyzer", String.valueOf(c.isSpecialAnalyzer()));
			ConfigFile.setCollectionAttribute(id, "storerawhtml", String.valueOf(c.isStoreRawHtml()));
			ConfigFile.setCollectionAttribute(id, "accesskey", c.getAccesskey());
			ConfigFile.setCollectionSection(id, "prompts", c.getPromptSettings());
		}
		ConfigFile.save();
		// The rebuild makes the Collection match the saved configuration; ids not loaded are not
		// added, and a failure is only logged.
		try {
			if (isCollectionExist(id))
				reloadCollection(id);
		} catch (CollectionException e) {
			logger().errorWithClassInfo("", e, false, CollectionManager.class);
		}
	}

	/** Records the scanner status of collection id in the configuration. */
	public void updateCollectionDB(int id, int status) {
		// Only the configuration attribute changes, and it is not saved; the Collection's
		// scannerStatus is untouched.
		ConfigFile.setCollectionAttribute(id, "status", String.valueOf(status));
	}

	// ---- indexing

	/** Indexes collection id from scratch; CollectionException when its scan can't start. */
	public void reindex(int id) throws CollectionException {
		// An empty table is passed as the current index, where refresh passes the last scan's.
		startScanner(id, new Hashtable());
	}

	/** Indexes collection id again, against what its last scan indexed. */
	public void refresh(int id) throws IOException {
		try {
			// A collection with no saved index gets an empty table, as with reindex; a
			// CollectionException turns into an IOException with the original as its cause.
			startScanner(id, lastIndexes.getOrDefault(id, new Hashtable()));
		} catch (CollectionException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Starts the scan of collection id that its type calls for, unless one runs: the database type and SharePoint run as
	 * Storm topologies, the others as a scanner thread.
	 */
	private synchronized void startScanner(int id, Hashtable currentIndex) throws CollectionException {
		Collection c = getCollection(id);
		if (c == null)
			throw new CollectionException("No collection " + id);
		// A running thread scan makes this a silent no-op; synchronized keeps two calls from both
		// passing this test.
		if (scanners.containsKey(id))
			return;
		switch (c.getCollectionType()) {
			// These types are never entered in scanners, so calling again stops the running scan
			// and starts a new one instead of returning.
			case 105:
				c.stopDBRiver();
				c.getDatabaseCollectionManager().start();
				c.setScannerStatus(Collection.SCANNER_RUNNING);
				return;
			case 200:
			case 221:
				c.stopSharePointCollection();
				// The topology is set on the Collection before it starts, so
				// stopSharePointCollection can reach it.
				SharePointCollection sharePoint = new SharePointCollection(c);
				c.setSharePointCollection(sharePoint);
				sharePoint.start();
				c.setScannerStatus(Collection.SCANNER_RUNNING);
				return;
			default:
				break;
		}
		Scanner scanner;
		// Type 100 gets an AkkaFSScanner; every other type needs an Execution.
		if (c.getCollectionType() == 100) {
			scanner = new AkkaFSScanner(c, currentIndex);
		} else {
			Execution execution = execution(c.getCollectionType());
			// An unknown type throws before anything is registered or the status changes.
			if (execution == null)
				throw new CollectionException("Collection " + c.getName() + " is of type " + c.getCollectionType()
						+ ", which has no scanner in this build");
			scanner = new AkkaScanner(c, execution, currentIndex);
		}
		// Registered before the thread starts, so saveIndex finds it when the scan ends and a
		// second start is refused meanwhile.
		scanners.put(id, scanner);
		c.setScannerStatus(Collection.SCANNER_RUNNING);
		Thread thread = new Thread(scanner, "scanner-" + c.getName());
		// A daemon thread doesn't keep the JVM running at shutdown.
		thread.setDaemon(true);
		thread.start();
	}

	/** The scan of the connector of a collection type, or null when the type has none. */
	private static Execution execution(int type) {
		// Each call builds a new Execution, so scans never share one.
		switch (type) {
			case Collection.TYPE_WEB:
				return new HTTPActorExecution();
			case 210:
				return new AEMActionExecution();
			case 223:
				return new ConfluenceActionExecution();
			case 224:
				return new GoogleDriveActionExectution();
			case 225:
				return new SharePointOnPremActionExecution();
			case 227:
				return new AzureDevOpsActorExecution();
			case 230:
				return new BoxActionExecution();
			case 231:
				return new ZendeskActionExecution();
			case 232:
				return new DocuSignActionExecution();
			case 233:
				return new OneDriveActionExecution();
			case 235:
				return new SitecoreActionExecution();
			case 237:
				return new SalesforceActionExecution();
			case 238:
				return new ServiceNowActionExecution();
			case 239:
				return new JiraActionExecution();
			case 240:
				return new AlfrescoActionExecution();
			case 241:
				return new DrupalActionExecution();
			case 244:
				return new EDSActionExecution();
			default:
				return null;
		}
	}

	public void stopindex(int id) {
		Scanner scanner = scanners.get(id);
		// halt reaches only a thread scan; the database and SharePoint scans are stopped through
		// the Collection, and saveIndex then runs for every type to set the status to idle.
		if (scanner != null)
			scanner.halt();
		Collection c = getCollection(id);
		if (c != null) {
			c.stopDBRiver();
			c.stopSharePointCollection();
		}
		saveIndex(id);
	}

	/** Called when the scanner of collection id ends: keeps what it indexed for the next refresh. */
	public void saveIndex(int id) {
		// Removing the scanner frees the id for startScanner. When none is registered, for example
		// on a second call, lastIndexes keeps its earlier entry and only the status changes.
		Scanner scanner = scanners.remove(id);
		if (scanner != null && scanner.getCurrentIndex() != null)
			lastIndexes.put(id, scanner.getCurrentIndex());
		Collection c = getCollection(id);
		if (c != null)
			c.setScannerStatus(Collection.SCANNER_IDLE);
	}

	/** Watches the configuration file and brings the collections in line when another node changed it. */
	public synchronized void startCollectionListManager() {
		if (listManager != null)
			return;
		// One daemon thread, so checks never overlap and don't keep the JVM running.
		listManager = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "collection-list-manager");
			t.setDaemon(true);
			return t;
		});
		// The first check comes after 60 seconds, then each one 60 seconds after the previous run
		// ends.
		listManager.scheduleWithFixedDelay(() -> {
			if (!ConfigFile.isModified())
				return;
			ConfigFile.reload();
			List<String> ids = ConfigFile.getCollections();
			// Collections no longer configured are dropped first, over a copy of the keys because
			// the map changes in the loop. Every configured id is then rebuilt, which adds new
			// ones and keeps running scans through initCollection. A runtime exception escaping
			// this task ends the schedule, since ScheduledExecutorService runs no more after one.
			for (String id : new ArrayList<String>(collections.keySet()))
				if (!ids.contains(id))
					deleteCollectionSearchServer(Integer.valueOf(id));
			for (String id : ids)
				try {
					initCollection(Integer.parseInt(id));
				} catch (CollectionException e) {
					logger().errorWithClassInfo("", e, false, CollectionManager.class);
				}
		}, 60, 60, TimeUnit.SECONDS);
	}

	public synchronized void close() {
		if (listManager != null)
			listManager.shutdownNow();
		// Copies the keys because stopindex removes entries from scanners while the loop runs.
		for (Integer id : new ArrayList<Integer>(scanners.keySet()))
			stopindex(id);
		// A second pass reaches the database and SharePoint scans, which are RUNNING without being
		// in scanners.
		for (Collection c : new ArrayList<Collection>(collections.values()))
			if (c.getScannerStatus() == Collection.SCANNER_RUNNING)
				stopindex(c.getCollectionID());
		if (stormCluster != null) {
			try {
				stormCluster.close();
			} catch (Exception e) {
				// A failed shutdown is only logged and the field is cleared anyway, so close goes
				// on to the node and to saving.
				logger().info("Storm cluster could not be shut down: " + e.getMessage());
			}
			stormCluster = null;
		}
		if (node != null)
			node.close();
		// Saved last, so attribute writes not yet saved, such as from updateCollectionKg or
		// updateCollectionDB, reach the file.
		ConfigFile.save();
	}

	// ---- shared services

	public synchronized Elastic getElastic() {
		// Built once, from the Elastic home in DalteRiaConfig at the first call; later
		// configuration changes don't rebuild it.
		if (elastic == null)
			elastic = new Elastic(getDalteRiaConfig().getElasticHome());
		return elastic;
	}

	/** A client node of the legacy search cluster, joined on first use. */
	public synchronized Node getNode() {
		// client(true) makes the node join as a client node that holds no data.
		if (node == null)
			node = NodeBuilder.nodeBuilder().client(true).node();
		return node;
	}

	public synchronized LocalCluster getStormCluster() {
		if (stormCluster == null) {
			try {
				// The checked exception of LocalCluster's constructor becomes an
				// IllegalStateException; the field stays null, so a later call tries again.
				stormCluster = new LocalCluster();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return stormCluster;
	}

	public synchronized StormConfiguration getStormConfiguration() {
		if (stormConfiguration == null)
			stormConfiguration = new StormConfiguration();
		return stormConfiguration;
	}

	public boolean isTopologyAlive(String name) {
		try {
			// Never starts a cluster: false when none has been made, when no topology has the
			// name, or when asking fails.
			return stormCluster != null
					&& stormCluster.getClusterInfo().get_topologies().stream().anyMatch(t -> t.get_name().equals(name));
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized AESAlgorithm2 getAESAlgorithm() {
		if (aesAlgorithm == null)
			aesAlgorithm = new AESAlgorithm2();
		return aesAlgorithm;
	}

	public synchronized OKTAAuthentication getOktaAuthentication() {
		if (oktaAuthentication == null)
			oktaAuthentication = new OKTAAuthentication();
		return oktaAuthentication;
	}

	public synchronized LDAPAuthentication getLdapAuthentication() {
		if (ldapAuthentication == null)
			ldapAuthentication = new LDAPAuthentication();
		return ldapAuthentication;
	}

	public synchronized RelevanceManager getRelevanceManager() {
		if (relevanceManager == null)
			relevanceManager = new RelevanceManager();
		return relevanceManager;
	}

	public synchronized MappingsManager getMappingsManager() {
		if (mappingsManager == null)
			mappingsManager = new MappingsManager();
		return mappingsManager;
	}

	public ExportAnalytics getExportAnalytics() {
		// A new instance on every call, unlike the lazily shared services.
		return new ExportAnalytics();
	}

	public synchronized SearchService getSearchAPI() {
		if (searchAPI == null)
			searchAPI = new SearchService();
		return searchAPI;
	}

	public SearchService getContentAPI() {
		// The same shared instance as getSearchAPI.
		return getSearchAPI();
	}

	public KeywordSearchAPI getKeywordSearchAPI() {
		// A new inner instance on every call; it searches through the shared SearchService.
		return new KeywordSearchAPI();
	}

	public synchronized PstExtractor getPstExtractor() {
		// The location is fixed from realBasePath at the first call, so setRealBasePath has to run
		// before it.
		if (pstExtractor == null)
			pstExtractor = new PstExtractor(getRealBasePath() + File.separator + "pst");
		return pstExtractor;
	}

	/** The public search API's keyword search, answering the search response itself. */
	public class KeywordSearchAPI {
		public SearchResponse search(SearchRequest request, HttpHeaders headers, HttpServletRequest servletRequest) throws Exception {
			Object entity = getSearchAPI().search(request, headers, servletRequest).getEntity();
			// The response entity is answered only when it is a SearchResponse; any other entity
			// gives null.
			return entity instanceof SearchResponse ? (SearchResponse) entity : null;
		}
	}

	/** Where the messages extracted from mail archives go, and the archives that could not be processed. */
	public static class PstExtractor {
		private final String location;

		PstExtractor(String location) {
			this.location = location;
		}

		public String getLocation() {
			return location;
		}

		public File getUnProcessedFolder() {
			File folder = new File(location, "unprocessed");
			// Asked for on every call; the result of mkdirs is ignored, so the folder may still be
			// missing when creating it fails.
			folder.mkdirs();
			return folder;
		}
	}
}
