/*
 * Keeps the whole configuration as one dom4j document in a static field, which load and reload
 * read from an XML file and save writes back whole. Every accessor works on that in-memory tree:
 * private helpers find a child by name or an element by attribute value, and convert between
 * property children and Properties. Mutating methods are synchronized on the class, and most call
 * save right after changing the tree so the file mirrors memory; setCollectionSection and
 * setSchedules leave saving to the caller. save refuses to write after a failed read of an
 * existing file, and lastModified lets isModified notice outside edits. A few static helpers read
 * and write separate YAML files.
 */
package com.dalteria.index;

import com.dalteria.api.web.ui.admin.DalteRiaUser;
import com.dalteria.api.web.ui.ai.AIProcessingItem;
import com.dalteria.api.web.ui.searchsetting.SearchSettingService;
import com.dalteria.exclusions.QueryExclusionMapping;
import com.dalteria.relevance.RelevanceItem;
import com.dalteria.scheduler.Schedule;
import com.dalteria.util.Helper;
import com.dalteria.util.SecureXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.json.JSONObject;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The program's configuration: one XML file under WEB-INF holding the global settings, the users, the
 * security settings, the result settings, the chatbots and prompts, and the collections with their settings.
 * Settings are {@code <property name=".." value=".."/>} elements; the root {@code <config>} holds
 * {@code <settings>, <aws>, <opensearch>, <resultsettings>, <admin/>, <users><user name=".."/></users>, <ldap>,
 * <securitygroups>, <relevance>, <textprocessing>, <smartsuggest>, <queryexclusions>, <chatbots>, <assistprompts>}
 * and {@code <collections><collection id=".." name=".." type=".." language="..">} with
 * {@code <section name="scanner|settings|..">} and {@code <schedules>} children.
 */
public class ConfigFile {

	/**
	 * Shared by every method. It starts as an empty config root so readers work before load, and
	 * load replaces it wholesale rather than merging.
	 */
	private static Document document = newDocument();
	/**
	 * Resolved against CollectionManager.getRealBasePath(). load changes it when given a name, and
	 * getFile, save and isModified always follow the current value.
	 */
	private static String fileName = "WEB-INF/config.xml";
	/** Modification time of the file when it was last read or written here. */
	private static long lastModified;
	/** Set while the existing file could not be read, so that it is not overwritten by the document in memory. */
	private static boolean unreadable;
	/** The logger, fetched when first needed. */
	private static SBLogger logger() {
		// Looks the logger up by name on every call instead of keeping it in a field.
		return LogManager.getLogger("ConfigFile");
	}

	/**
	 * Element and attribute names of the XML layout. Changing one changes the file format, so
	 * existing files would no longer be found under the new name.
	 */
	private static final String ROOT = "config", PROPERTY = "property", NAME = "name", VALUE = "value", ID = "id",
			SETTINGS = "settings", RESULT = "resultsettings", USERS = "users", USER = "user", ADMIN = "admin",
			PASSWORD = "password", ADDED = "added", GROUP = "group", COLLECTIONS = "collections", COLLECTION = "collection",
			SCANNER = "scanner", SECTION = "section", SCHEDULES = "schedules", SCHEDULE = "schedule", MAPPING = "mapping", CHATBOT = "chatbot";

	// ---- file handling

	private static Document newDocument() {
		// Builds the fallback document with only the root. It is used at class load and when there
		// is no file to read.
		Document doc = DocumentHelper.createDocument();
		doc.addElement(ROOT);
		return doc;
	}

	/** Reads the configuration named name (a path under the web app) from in, or from its file when in is null. */
	public static synchronized void load(String name, InputStream in) {
		// A null name keeps the previous file name, which is how reload rereads the same file.
		if (name != null)
			fileName = name;
		try {
			// A stream passed in takes precedence over the file. The file is opened here only when
			// no stream is given and it exists, and the finally block closes either kind.
			if (in == null && getFile().exists())
				in = new FileInputStream(getFile());
			// With no stream and no file, a fresh empty document is used, so a first start runs
			// with an empty configuration. Otherwise the stream is parsed by a SAXReader passed
			// through SecureXml.harden.
			document = in == null ? newDocument() : SecureXml.harden(new SAXReader()).read(in);
			// The file's time is recorded even when the content came from a passed stream, so
			// isModified compares against the file on disk. File.lastModified gives 0 for a
			// missing file.
			lastModified = getFile().lastModified();
			// A successful read clears the guard so save may write again.
			unreadable = false;
		} catch (Exception e) {
			// On a read or parse failure the previous document stays in memory. unreadable is set
			// only when a file exists, so a missing file never blocks saving a new one.
			unreadable = getFile().exists();
			logger().errorWithClassInfo("", e, false, ConfigFile.class);
		} finally {
			// Closes the stream whether it was passed in or opened above, so callers must not use
			// their stream afterwards.
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				// nothing to release
			}
		}
	}

	static File getFile() {
		// The path is built fresh on each call, so a new fileName set by load takes effect at
		// once.
		return new File(CollectionManager.getRealBasePath() + File.separator + fileName);
	}

	/** Whether the file changed since it was last read or written here. */
	static boolean isModified() {
		// Any difference counts, whether older or newer. A file deleted after loading reports 0,
		// so it also counts as modified when lastModified was not 0.
		return getFile().lastModified() != lastModified;
	}

	public static synchronized void reload() {
		// Does nothing when the file is missing, so the document in memory is kept rather than
		// reset to an empty one by load.
		if (getFile().exists())
			load(null, null);
	}

	static synchronized void save() {
		// While the file on disk cannot be parsed, writing would replace it with the tree in
		// memory, possibly the empty default. The save is therefore skipped and logged, and
		// changes stay in memory only until a reload succeeds.
		if (unreadable) {
			logger().errorWithClassInfo("", new IOException(fileName + " could not be read and is kept unchanged"), false,
					ConfigFile.class);
			return;
		}
		// FileWriter truncates the file first, so the whole document is rewritten on every save.
		try (Writer writer = new FileWriter(getFile(), StandardCharsets.UTF_8)) {
			OutputFormat format = OutputFormat.createPrettyPrint();
			// Makes the encoding named in the XML declaration match the UTF-8 writer.
			format.setEncoding("UTF-8");
			XMLWriter xmlWriter = new XMLWriter(writer, format);
			xmlWriter.write(document);
			xmlWriter.flush();
			writer.close();
			// Read after the writer is closed so the recorded time is that of this write. This
			// keeps isModified from reporting the program's own save as an outside change.
			lastModified = getFile().lastModified();
		} catch (IOException e) {
			// A failed write is only logged. Callers get no signal, and lastModified keeps its old
			// value.
			logger().errorWithClassInfo("", e, false, ConfigFile.class);
		}
	}

	public static void close() {
		// Writes the current tree again, subject to the same unreadable guard as save.
		save();
	}

	// ---- element and property helpers

	private static Element child(Element parent, String name, boolean create) {
		// When create is false, a missing child gives null, which the helpers below treat as
		// empty. When create is true, the new child is appended at the end of parent.
		Element e = parent.element(name);
		return e == null && create ? parent.addElement(name) : e;
	}

	private static Element section(String name, boolean create) {
		// Looks only at direct children of the root, and the first match wins.
		return child(document.getRootElement(), name, create);
	}

	private static Element find(Element parent, String name, String attribute, String value) {
		// A null parent or a null value gives null, so callers can chain lookups on parts that may
		// be missing. The first element whose attribute equals value is returned, and later
		// duplicates are ignored.
		if (parent != null)
			for (Element e : parent.elements(name))
				if (value != null && value.equals(e.attributeValue(attribute)))
					return e;
		return null;
	}

	private static Properties props(Element e) {
		// A null element gives empty Properties. A property without a value attribute reads as an
		// empty string, and a later duplicate name overwrites an earlier one.
		Properties p = new Properties();
		if (e != null)
			for (Element pe : e.elements(PROPERTY))
				p.setProperty(pe.attributeValue(NAME), pe.attributeValue(VALUE, ""));
		return p;
	}

	private static void setProps(Element e, Map<?, ?> p) {
		// Removes every existing property child first, so the element ends up holding exactly the
		// entries of p. Other children, such as sections or prompts, are kept.
		for (Element pe : e.elements(PROPERTY))
			e.remove(pe);
		// Entries with a null value are dropped rather than written. Output order follows the
		// map's iteration, which is insertion order for a LinkedHashMap but not for Properties.
		for (Map.Entry<?, ?> en : p.entrySet())
			if (en.getValue() != null)
				e.addElement(PROPERTY).addAttribute(NAME, en.getKey().toString()).addAttribute(VALUE, en.getValue().toString());
	}

	private static void setProp(Element e, String key, String value) {
		// Changes one key by reading all properties, editing the copy and replacing them all. A
		// null value deletes the key; for example setProp(e, "template", null) removes template
		// and keeps the rest.
		Properties p = props(e);
		if (value == null)
			p.remove(key);
		else
			p.setProperty(key, value);
		setProps(e, p);
	}

	private static HashMap<String, String> attributes(Element e) {
		// Copies every attribute of e into a new map. A null e gives an empty map, which getGroup
		// relies on.
		HashMap<String, String> map = new HashMap<String, String>();
		if (e != null)
			for (Attribute a : e.attributes())
				map.put(a.getName(), a.getValue());
		return map;
	}

	private static String setting(String key, String def) {
		// Reads from settings without creating it, so a fresh configuration returns def for every
		// key.
		return props(section(SETTINGS, false)).getProperty(key, def);
	}

	static synchronized void setSetting(String key, String value) {
		// Creates the settings section on first use and saves at once. A null value removes the
		// key.
		setProp(section(SETTINGS, true), key, value);
		save();
	}

	// ---- collections

	/** The element of collection id, or null. */
	static Element collection(int id) {
		// The id is compared as its decimal string, so an attribute stored as "07" would not match
		// id 7.
		return find(section(COLLECTIONS, false), COLLECTION, ID, String.valueOf(id));
	}

	/** Adds collection id with the given attributes (name, type, language...) unless it is there. */
	static synchronized Element addCollection(int id, Map<String, String> attributes) {
		// An existing collection is returned untouched: the given attributes are ignored and
		// nothing is saved.
		Element e = collection(id);
		if (e == null) {
			e = section(COLLECTIONS, true).addElement(COLLECTION).addAttribute(ID, String.valueOf(id));
			// These attributes are added after id, so a map entry named id replaces the id just
			// set.
			for (Map.Entry<String, String> en : attributes.entrySet())
				e.addAttribute(en.getKey(), en.getValue());
			save();
		}
		return e;
	}

	static synchronized void removeCollection(int id) {
		Element e = collection(id);
		if (e != null) {
			e.detach();
			save();
		}
	}

	static synchronized void setCollectionAttribute(int id, String attribute, String value) {
		Element e = collection(id);
		if (e != null) {
			// dom4j replaces an existing attribute of the same name, and a null value removes it.
			e.addAttribute(attribute, value);
			save();
		}
	}

	static String getCollectionAttribute(int id, String attribute) {
		Element e = collection(id);
		return e == null ? null : e.attributeValue(attribute);
	}

	/** The properties kept in section name of collection id (empty when there are none). */
	static synchronized Properties getCollectionSection(int id, String name) {
		// A missing collection and a missing section both give empty Properties, because find
		// tolerates null. Callers therefore cannot tell absence from an empty section.
		return props(find(collection(id), SECTION, NAME, name));
	}

	/** The names of the property sections of collection id. */
	static synchronized List<String> getCollectionSections(int id) {
		List<String> names = new ArrayList<String>();
		Element e = collection(id);
		if (e != null)
			for (Element s : e.elements(SECTION))
				names.add(s.attributeValue(NAME));
		return names;
	}

	/** Replaces section name of collection id by values (removes it when values is null); not saved. */
	static synchronized boolean setCollectionSection(int id, String name, Map<?, ?> values) {
		Element e = collection(id);
		if (e == null)
			return false;
		// A missing section is created first and, when values is null, detached again. Clearing a
		// section that never existed therefore leaves the tree unchanged but still returns true.
		Element s = find(e, SECTION, NAME, name);
		if (s == null)
			s = e.addElement(SECTION).addAttribute(NAME, name);
		if (values == null)
			s.detach();
		else
			setProps(s, values);
		// True means only that the collection exists, not that anything changed. storeSection uses
		// it to decide whether to save.
		return true;
	}

	private static synchronized void storeSection(int id, String name, Map<?, ?> values) {
		if (setCollectionSection(id, name, values))
			save();
	}

	private static synchronized void setSectionValue(int id, String name, String key, String value) {
		// Works on a copy of the stored section, so the single key is merged with the others
		// before the whole section is rewritten. value must not be null, because
		// Properties.setProperty rejects null.
		Properties p = getCollectionSection(id, name);
		p.setProperty(key, value);
		storeSection(id, name, p);
	}

	public static ArrayList<String> getCollections() {
		// Ids are returned as strings in document order.
		ArrayList<String> ids = new ArrayList<String>();
		Element s = section(COLLECTIONS, false);
		if (s != null)
			for (Element e : s.elements(COLLECTION))
				ids.add(e.attributeValue(ID));
		return ids;
	}

	public static String getCollectionName(int id) {
		return getCollectionAttribute(id, NAME);
	}

	public static String getCollectionGroup(int id) {
		return getCollectionAttribute(id, GROUP);
	}

	public static Hashtable<String, Schedule> getSchedules(int id) {
		Hashtable<String, Schedule> schedules = new Hashtable<String, Schedule>();
		Element e = collection(id);
		// Schedules are keyed by action, so two schedule elements with the same action leave only
		// the later one. A missing frequency or timestamp becomes an empty string.
		if (e != null && e.element(SCHEDULES) != null)
			for (Element s : e.element(SCHEDULES).elements(SCHEDULE))
				schedules.put(s.attributeValue("action"), new Schedule(s.attributeValue("action"),
						s.attributeValue("frequency", ""), s.attributeValue("timestamp", "")));
		return schedules;
	}

	/** Replaces the schedules of collection id; not saved. */
	static synchronized void setSchedules(int id, Map<?, ?> schedules) {
		Element e = collection(id);
		if (e == null)
			return;
		// clearContent drops every child of schedules before the rewrite, so the result mirrors
		// the map's values. Map keys are ignored, and every value must be a Schedule or the cast
		// fails.
		Element s = child(e, SCHEDULES, true);
		s.clearContent();
		for (Object o : schedules.values()) {
			Schedule schedule = (Schedule) o;
			s.addElement(SCHEDULE).addAttribute("action", schedule.getAction())
					.addAttribute("frequency", schedule.getFrequency()).addAttribute("timestamp", schedule.getTimestamp());
		}
	}

	public static synchronized void removeCollectionScheduleFromConfig(int id, String action) {
		Element e = collection(id);
		// A missing collection or schedules element reaches find as null, and nothing is removed
		// or saved.
		Element s = find(e == null ? null : e.element(SCHEDULES), SCHEDULE, "action", action);
		if (s != null) {
			s.detach();
			save();
		}
	}

	public static void removeScheduling(int id, String action) {
		removeCollectionScheduleFromConfig(id, action);
	}

	/**
	 * All scanner kinds read the one section named scanner, so every getter here returns the same
	 * Properties whatever its name.
	 */
	public static Properties getSharePointSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getSharePointOnpremSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getGoogleDriveSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getOneDriveSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getBoxSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getConfluenceSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getDBScannerSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getDevOpsSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getDrupalSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getAMAZONS3ScannerSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getSitecoreSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getZendeskSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getDocuSignSettings(int id) { return getCollectionSection(id, SCANNER); }
	public static Properties getFastWebScannerSettings(int id) { return getCollectionSection(id, SCANNER); }

	/**
	 * Each integration keeps its own named section. A set replaces the section whole, a clear
	 * passes null to delete it, and the single-key setters merge through setSectionValue; all of
	 * them save only when the collection exists.
	 */
	public static Properties getCollectionShopifyCredentials(int id) { return getCollectionSection(id, "shopify"); }
	public static void setCollectionShopifyCredentials(int id, Properties p) { storeSection(id, "shopify", p); }
	public static void clearCollectionShopifyCredentials(int id) { storeSection(id, "shopify", null); }
	public static void setCollectionShopifySetting(int id, String key, String value) { setSectionValue(id, "shopify", key, value); }
	public static Properties getCollectionSalesforceCredentials(int id) { return getCollectionSection(id, "salesforce"); }
	public static void setCollectionSalesforceCredentials(int id, Properties p) { storeSection(id, "salesforce", p); }
	public static void clearCollectionSalesforceCredentials(int id) { storeSection(id, "salesforce", null); }
	public static void setCollectionSalesforceSetting(int id, String key, String value) { setSectionValue(id, "salesforce", key, value); }
	public static Properties getCollectionSalesforcePlatformCredentials(int id) { return getCollectionSection(id, "salesforceplatform"); }
	public static void setCollectionSalesforcePlatformCredentials(int id, Properties p) { storeSection(id, "salesforceplatform", p); }
	public static Properties getCollectionServiceNowCredentials(int id) { return getCollectionSection(id, "servicenow"); }
	public static void setCollectionServiceNowCredentials(int id, Properties p) { storeSection(id, "servicenow", p); }
	public static void clearCollectionServiceNowCredentials(int id) { storeSection(id, "servicenow", null); }
	public static Properties getCollectionWooCommerceCredentials(int id) { return getCollectionSection(id, "woocommerce"); }
	public static Properties getCollectionBigCommerceCredentials(int id) { return getCollectionSection(id, "bigcommerce"); }
	public static Properties getCollectionAdobeCommerceCredentials(int id) { return getCollectionSection(id, "adobecommerce"); }
	public static void setCollectionWooCommerceCredentials(int id, Properties p) { storeSection(id, "woocommerce", p); }
	public static void setCollectionBigCommerceCredentials(int id, Properties p) { storeSection(id, "bigcommerce", p); }
	public static void setCollectionAdobeCommerceCredentials(int id, Properties p) { storeSection(id, "adobecommerce", p); }
	public static Properties getCollectionKGPrompts(int id) { return getCollectionSection(id, "kgprompts"); }
	public static void clearCollectionKGPrompts(int id) { storeSection(id, "kgprompts", null); }

	public static synchronized boolean setCollectionKGPrompts(int id, Map<String, String> prompts) {
		// Merges the given prompts over the stored ones, so keys absent from the map keep their
		// old values. For example, stored {a=1, b=2} plus {b=3} gives {a=1, b=3}. Null values
		// would make putAll throw, since Properties rejects them.
		Properties p = getCollectionKGPrompts(id);
		p.putAll(prompts);
		// Returns false when the collection does not exist, and then nothing is saved.
		if (!setCollectionSection(id, "kgprompts", p))
			return false;
		save();
		return true;
	}

	// ---- global settings

	public static boolean isAWS() {
		Element aws = section("aws", false);
		// A present aws section counts as enabled unless enabled is "false" in any case. A missing
		// enabled key or "no" both give true.
		return aws != null && !"false".equalsIgnoreCase(props(aws).getProperty("enabled"));
	}

	public static String getAWSType() {
		return props(section("aws", false)).getProperty("type", "");
	}

	public static Map<String, String> getAWSConfiguration() {
		Map<String, String> map = new HashMap<String, String>();
		props(section("aws", false)).forEach((k, v) -> map.put(k.toString(), v.toString()));
		return map;
	}

	/**
	 * Each call parses opensearch again, and defaults apply when the section or key is missing. A
	 * non-numeric port makes Integer.parseInt throw.
	 */
	public static String getOpenSearchHost3() { return props(section("opensearch", false)).getProperty("host", "localhost"); }
	public static int getOpenSearchPort3() { return Integer.parseInt(props(section("opensearch", false)).getProperty("port", "9200")); }
	public static String getOpenSearchScheme3() { return props(section("opensearch", false)).getProperty("scheme", "http"); }
	public static String getOpenSearchUsername3() { return props(section("opensearch", false)).getProperty("username", ""); }
	public static String getOpenSearchPassword3() { return props(section("opensearch", false)).getProperty(PASSWORD, ""); }

	/** True on the node that owns the configuration: single node installs, or the node set as master. */
	public static boolean checkIsMaster() {
		// Short-circuits in order. Any cluster mode other than multi is master at once. In multi
		// mode the master setting is checked next, and only if it is false is CollectionManager
		// asked.
		return !"multi".equalsIgnoreCase(isClusterAvailable()) || Boolean.parseBoolean(setting("master", "false"))
				|| CollectionManager.getInstance().isMaster();
	}

	public static String isClusterAvailable() {
		// Returns the mode text, "single" when unset, rather than a boolean.
		return setting("cluster", "single");
	}

	public static void singleOrMultiNode(String cluster) {
		setSetting("cluster", cluster);
	}

	public static String isLicenseSigned() {
		// Returns the stored text as is; any value other than "true" or "false" passes through
		// unchanged.
		return setting("licensesigned", "false");
	}

	public static void signLicense() {
		setSetting("licensesigned", "true");
	}

	public static String getBuild() {
		return setting("build", "");
	}

	public static String getApiKey() {
		return setting("apikey", "");
	}

	public static boolean checkPrivateKey(String key) {
		String privateKey = setting("privatekey", "");
		// An unset or empty private key matches nothing, so it is never accepted even against an
		// empty key from a caller.
		return key != null && !privateKey.isEmpty() && constantTimeEquals(privateKey, key);
	}

	/** Compares two secrets in time independent of where they differ. */
	public static boolean constantTimeEquals(String a, String b) {
		if (a == null || b == null)
			return false;
		// Compares the UTF-8 bytes with MessageDigest.isEqual, which checks all bytes instead of
		// stopping at the first difference.
		return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
	}

	public static int getJWTExpiryMinutes() {
		try {
			// Falls back to 60 both when unset and when the stored text is not a whole number.
			// Zero or negative values are returned as stored.
			return Integer.parseInt(setting("jwtexpiry", "60"));
		} catch (NumberFormatException e) {
			return 60;
		}
	}

	public static boolean isVfsDefaultVolumeEnabled() {
		// Only the text "true", in any case, enables the volume.
		return Boolean.parseBoolean(setting("vfsdefaultvolume", "false"));
	}

	// ---- result settings

	public static Properties getResultSettings() {
		return props(section(RESULT, false));
	}

	public static synchronized void setResultSettings(Properties settings) {
		// Replaces every property of resultsettings, so keys left out of settings are removed.
		// Other child elements stay.
		setProps(section(RESULT, true), settings);
		save();
	}

	public static boolean isEnabledQueryCache() {
		// The key name comes from SearchSettingService, so the flag is stored among the other
		// result settings.
		return Boolean.parseBoolean(getResultSettings().getProperty(SearchSettingService.getQueryCacheKey(), "false"));
	}

	public static synchronized void setTemplate(String template) {
		// Changes only the template key and keeps the other result settings. A null template
		// removes the key.
		setProp(section(RESULT, true), "template", template);
		save();
	}

	// ---- users

	public static ArrayList<HashMap<String, String>> getAvailableUsers() {
		// Each user is returned as a map of all its attributes, including the encrypted password
		// and its added time.
		ArrayList<HashMap<String, String>> users = new ArrayList<HashMap<String, String>>();
		Element s = section(USERS, false);
		if (s != null)
			for (Element e : s.elements(USER))
				users.add(attributes(e));
		return users;
	}

	private static Element user(String username) {
		// A null username finds nothing, because find needs a value.
		return find(section(USERS, false), USER, NAME, username);
	}

	public static HashMap<String, String> getUser(String username) {
		Element e = user(username);
		return e == null ? null : attributes(e);
	}

	public static boolean checkUserExist(String username) {
		return user(username) != null;
	}

	public static String getUserPassword(String username) {
		Element e = user(username);
		return e == null ? null : e.attributeValue(PASSWORD);
	}

	public static String getUserAddedTime(String username) {
		Element e = user(username);
		return e == null ? null : e.attributeValue(ADDED);
	}

	public static String getAvailableUserGroup(String username) {
		Element e = user(username);
		return e == null ? null : e.attributeValue(GROUP);
	}

	/** Stores password in e, encrypted with the time it is set. */
	private static void setPassword(Element e, String password) {
		// The same millisecond time is passed to encrypt2 and stored as added, so the two
		// attributes are always written together.
		String added = String.valueOf(System.currentTimeMillis());
		try {
			e.addAttribute(PASSWORD, CollectionManager.getInstance().getAESAlgorithm().encrypt2(password, added));
		} catch (java.security.GeneralSecurityException ex) {
			// encrypt2 fails before addAttribute runs, so the element keeps its old password and
			// added values. The calling method then ends before its save.
			throw new IllegalStateException("Cannot encrypt the password", ex);
		}
		e.addAttribute(ADDED, added);
	}

	public static synchronized void addUser(DalteRiaUser user) {
		// An existing user with the same name is updated in place instead of duplicated. Every
		// call resets the password and its added time.
		Element e = user(user.getUsername());
		if (e == null)
			e = section(USERS, true).addElement(USER).addAttribute(NAME, user.getUsername());
		setPassword(e, user.getPassword());
		// A null group, created date or expiry date removes that attribute, because dom4j drops
		// attributes set to null.
		e.addAttribute("role", String.valueOf(user.getUserRole()));
		e.addAttribute(GROUP, user.getGroupName());
		e.addAttribute("sensitive", String.valueOf(user.isSensitive()));
		e.addAttribute("searchonly", String.valueOf(user.isSearchOnly()));
		e.addAttribute("created", user.getCreatedDate());
		e.addAttribute("expiry", user.getExpiryDate());
		save();
	}

	public static synchronized void removeUser(String username) {
		Element e = user(username);
		if (e != null) {
			e.detach();
			save();
		}
	}

	public static synchronized void changeBusinessUserPassword(String username, String password) {
		// An unknown user is ignored silently, and nothing is saved.
		Element e = user(username);
		if (e != null) {
			setPassword(e, password);
			save();
		}
	}

	public static String getAdminPassword() {
		Element e = section(ADMIN, false);
		// Reads attributes of the admin element itself, not property children.
		return e == null ? null : e.attributeValue(PASSWORD);
	}

	public static String getAdminAddedTime() {
		Element e = section(ADMIN, false);
		return e == null ? null : e.attributeValue(ADDED);
	}

	/** Sets the admin password, encrypted with its time when encrypt is set, else as the digest the first releases kept. */
	public static synchronized void setAdminPassword(String password, boolean encrypt) throws Exception {
		Element e = section(ADMIN, true);
		if (encrypt) {
			setPassword(e, password);
		} else {
			// Stores the Helper.encode(Helper.encrypt(..)) form and removes added by setting it to
			// null. getAdminAddedTime then returns null for this form.
			e.addAttribute(PASSWORD, Helper.encode(Helper.encrypt(password)));
			e.addAttribute(ADDED, null);
		}
		save();
	}

	// ---- LDAP and security groups

	public static Map<String, String> getLdapConfig() {
		Map<String, String> map = new HashMap<String, String>();
		props(section("ldap", false)).forEach((k, v) -> map.put(k.toString(), v.toString()));
		return map;
	}

	public static synchronized void addLdapConfig(String url, String username, String password, String searchBase) {
		// Replaces the whole ldap section with these four keys, so any other keys stored before
		// are removed. A null argument throws from Properties.setProperty.
		Properties p = new Properties();
		p.setProperty("url", url);
		p.setProperty("username", username);
		p.setProperty(PASSWORD, password);
		p.setProperty("searchbase", searchBase);
		setProps(section("ldap", true), p);
		save();
	}

	/**
	 * Order in which storeGroup writes the attributes; values passed to it must follow this order,
	 * name first.
	 */
	private static final String[] GROUP_FIELDS = { NAME, "source", "type", "result", "data", "secure", "unsecure" };

	private static Element securityGroup(String name) {
		return find(section("securitygroups", false), GROUP, NAME, name);
	}

	private static boolean storeGroup(Element e, String... values) {
		// Assigns values[i] to GROUP_FIELDS[i], ignoring extra values. It always returns true so
		// it can end the && chains of its callers.
		for (int i = 0; i < GROUP_FIELDS.length; i++)
			e.addAttribute(GROUP_FIELDS[i], values[i]);
		save();
		return true;
	}

	public static synchronized boolean addSecurityGroup(String name, String source, String type, String result, String data,
			String secure, String unsecure) {
		// Returns false without saving when a group with that name exists. Otherwise the && runs
		// storeGroup, which fills the new element and saves.
		return securityGroup(name) == null
				&& storeGroup(section("securitygroups", true).addElement(GROUP), name, source, type, result, data, secure, unsecure);
	}

	public static synchronized boolean updateSecuritygroup(String name, String source, String type, String result, String data,
			String secure, String unsecure) {
		Element e = securityGroup(name);
		// Returns false for an unknown name. The name attribute is rewritten too, with the same
		// value.
		return e != null && storeGroup(e, name, source, type, result, data, secure, unsecure);
	}

	public static synchronized void deleteSecurityGroup(String name) {
		Element e = securityGroup(name);
		if (e != null) {
			e.detach();
			save();
		}
	}

	public static ArrayList<HashMap<String, Object>> getLdapSecurityGroups() {
		ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
		Element s = section("securitygroups", false);
		if (s != null)
			for (Element e : s.elements(GROUP))
				groups.add(new HashMap<String, Object>(attributes(e)));
		return groups;
	}

	/** The security group name as JSON, or an empty object. */
	public static String getGroup(String name) {
		// An unknown name reaches attributes as null and yields {}.
		return new JSONObject(attributes(securityGroup(name))).toString();
	}

	// ---- relevance

	public static ArrayList<RelevanceItem> getRelevanceItem() {
		ArrayList<RelevanceItem> items = new ArrayList<RelevanceItem>();
		Element s = section("relevance", false);
		if (s != null)
			for (Element e : s.elements("item")) {
				// Weights are read as ints, with 0 for missing keys, and the template comes from
				// the element's attribute rather than a property. A non-numeric weight makes
				// Integer.parseInt throw.
				Properties p = props(e);
				RelevanceItem item = new RelevanceItem(num(p, "title"), num(p, "description"), num(p, "keywords"), num(p, "url"),
						num(p, "urllength"), num(p, "lastmodified"), num(p, "click"), e.attributeValue("template"));
				// default is true only when it is stored as "true" in any case.
				item.setDefault(Boolean.parseBoolean(p.getProperty("default")));
				items.add(item);
			}
		return items;
	}

	private static int num(Properties p, String key) {
		return Integer.parseInt(p.getProperty(key, "0"));
	}

	public static synchronized void addRelevancyItem(RelevanceItem item) {
		// Items are keyed by template, so an existing item with the same template is overwritten;
		// updateRelevancyItem reuses this method for that reason. The relevance section is created
		// even just for the search.
		Element e = find(section("relevance", true), "item", "template", item.getTemplate());
		if (e == null)
			e = section("relevance", true).addElement("item").addAttribute("template", item.getTemplate());
		// A LinkedHashMap keeps the properties in this order in the file, and setProps writes each
		// value through toString.
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("title", item.getTitle());
		p.put("description", item.getDescription());
		p.put("keywords", item.getKeywords());
		p.put("url", item.getUrl());
		p.put("urllength", item.getUrllength());
		p.put("lastmodified", item.getLastmodified());
		p.put("click", item.getClick());
		p.put("default", item.isDefault());
		setProps(e, p);
		save();
	}

	public static void updateRelevancyItem(RelevanceItem item) {
		addRelevancyItem(item);
	}

	public static synchronized void deleteRelevacnyItem(String template) {
		Element e = find(section("relevance", false), "item", "template", template);
		if (e != null) {
			e.detach();
			save();
		}
	}

	// ---- text processing, smart suggest and query exclusion mappings

	private static ArrayList<HashMap<String, String>> mappings(String section) {
		// Each mapping element becomes a map of its attributes, in document order. An absent
		// section gives an empty list.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		Element s = section(section, false);
		if (s != null)
			for (Element e : s.elements(MAPPING))
				list.add(attributes(e));
		return list;
	}

	private static void setMapping(Element e, AIProcessingItem item) {
		// Sets every attribute on each call, replacing old values. A null endpoint, collection or
		// topic labels removes that attribute.
		e.addAttribute("endpoint", item.getEndpoint()).addAttribute("collection", item.getCollection())
				.addAttribute("ocr", String.valueOf(item.isEnableOCR())).addAttribute("replacetitle", String.valueOf(item.isReplaceTitle()))
				.addAttribute("sentiment", String.valueOf(item.isSentimentEntity())).addAttribute("topics", item.getTopicLabels());
	}

	private static synchronized void removeMapping(String section, String attribute, String value) {
		// Removes only the first mapping whose attribute equals value; later duplicates stay.
		Element e = find(section(section, false), MAPPING, attribute, value);
		if (e != null) {
			e.detach();
			save();
		}
	}

	public static ArrayList<HashMap<String, String>> getTextProcessingMappings() {
		return mappings("textprocessing");
	}

	public static HashMap<String, String> getTextProcessingMappingsById(String id) {
		Element e = find(section("textprocessing", false), MAPPING, ID, id);
		return e == null ? null : attributes(e);
	}

	public static synchronized void addTextProcessingMapping(AIProcessingItem item, String id) {
		// Always appends without checking whether the id is taken. With duplicate ids,
		// getTextProcessingMappingsById returns the first one.
		setMapping(section("textprocessing", true).addElement(MAPPING).addAttribute(ID, id), item);
		save();
	}

	public static synchronized void updateTextProcessingMapping(AIProcessingItem item) {
		// Finds the mapping by the item's own id. An unknown id changes nothing and saves nothing.
		Element e = find(section("textprocessing", false), MAPPING, ID, item.getId());
		if (e != null) {
			setMapping(e, item);
			save();
		}
	}

	public static void removeTextProcessingEndpoint(String id) {
		removeMapping("textprocessing", ID, id);
	}

	public static ArrayList<HashMap<String, String>> getSmartSuggestMappings() {
		return mappings("smartsuggest");
	}

	public static synchronized void addSmartSuggestMapping(AIProcessingItem item) {
		// Smart suggest mappings are keyed by collection, so a second add for the same collection
		// overwrites the first instead of appending. They carry no id attribute.
		Element e = find(section("smartsuggest", true), MAPPING, "collection", item.getCollection());
		setMapping(e != null ? e : section("smartsuggest", true).addElement(MAPPING), item);
		save();
	}

	public static void removeSmartSuggestEndpoint(String collection) {
		removeMapping("smartsuggest", "collection", collection);
	}

	public static List<QueryExclusionMapping> getQueryExclusionMappings() {
		List<QueryExclusionMapping> list = new ArrayList<QueryExclusionMapping>();
		Element s = section("queryexclusions", false);
		if (s != null)
			for (Element e : s.elements(MAPPING)) {
				List<String> exclusions = new ArrayList<String>();
				for (Element x : e.elements("exclusion"))
					exclusions.add(x.getTextTrim());
				list.add(new QueryExclusionMapping(e.attributeValue("query"), exclusions));
			}
		return list;
	}

	/** Replaces the query exclusion mappings. */
	public static synchronized void setQueryExclusionMappings(List<QueryExclusionMapping> mappings) {
		Element s = section("queryexclusions", true);
		// Detaches over a copied list so removals do not disturb the iteration. All old mappings
		// are removed before the new ones are written in list order.
		for (Element e : new ArrayList<Element>(s.elements(MAPPING)))
			e.detach();
		for (QueryExclusionMapping m : mappings) {
			Element e = s.addElement(MAPPING).addAttribute("query", m.getQueryPattern());
			// A mapping with null exclusions gets no exclusion children and reads back with an
			// empty list.
			if (m.getExclusions() != null)
				for (String x : m.getExclusions())
					e.addElement("exclusion").setText(x);
		}
		save();
	}

	// ---- chatbots and prompts

	private static Element chatBot(String name, boolean create) {
		// With create false, a missing chatbots section passes null to find, which gives null.
		// With create true, both the section and the chatbot are made as needed, but nothing is
		// saved here.
		Element s = section("chatbots", create);
		Element e = find(s, CHATBOT, NAME, name);
		return e == null && create ? s.addElement(CHATBOT).addAttribute(NAME, name) : e;
	}

	public static Map<String, Properties> getChatBots() {
		// Keeps chatbots in document order. A later chatbot with the same name replaces the
		// earlier one's settings in the map.
		Map<String, Properties> map = new LinkedHashMap<String, Properties>();
		Element s = section("chatbots", false);
		if (s != null)
			for (Element e : s.elements(CHATBOT))
				map.put(e.attributeValue(NAME), props(e));
		return map;
	}

	/** Sets the settings of chatbot name, creating the chatbot when it is missing. */
	public static synchronized void setChatBotSettings(String name, Properties settings) {
		// setProps rewrites only property children, so the chatbot's prompts child survives a
		// settings change.
		setProps(chatBot(name, true), settings);
		save();
	}

	/** Removes chatbot name with its prompts; false when there is none. */
	public static synchronized boolean removeChatBot(String name) {
		Element e = chatBot(name, false);
		if (e == null)
			return false;
		e.detach();
		save();
		return true;
	}

	public static Properties getChatBotSettings(String name) {
		Element e = chatBot(name, false);
		// Returns null for an unknown chatbot, unlike the collection getters, which return empty
		// Properties.
		return e == null ? null : props(e);
	}

	public static String getChatBotPrimaryType(String name) {
		Element e = chatBot(name, false);
		return e == null ? null : props(e).getProperty("type");
	}

	public static String getChatBotPrompt(String name, String type) {
		Element e = chatBot(name, false);
		// A chatbot without a prompts child also gives null, because props of a null element is
		// empty.
		return e == null ? null : props(e.element("prompts")).getProperty(type);
	}

	/** Sets the prompt type of chatbot name; a null prompt removes it. */
	public static synchronized void setChatBotPrompt(String name, String type, String prompt) {
		// Creates the chatbot and its prompts child when missing, so setting a prompt for an
		// unknown name also creates that chatbot, with no settings.
		setProp(child(chatBot(name, true), "prompts", true), type, prompt);
		save();
	}

	public static synchronized void clearChatBotPrompts(String name) {
		Element e = chatBot(name, false);
		if (e != null && e.element("prompts") != null) {
			e.element("prompts").detach();
			save();
		}
	}

	public static Properties getSearchAIAssistPrompts() {
		// Empty when the section is absent, so getSearchAIAssistPrompt returns null for every key
		// until one is set.
		return props(section("assistprompts", false));
	}

	public static String getSearchAIAssistPrompt(String key) {
		return getSearchAIAssistPrompts().getProperty(key);
	}

	public static synchronized void setSearchAIAssistPrompt(String key, String value) {
		setProp(section("assistprompts", true), key, value);
		save();
	}

	public static void revertSearchAIAssistPrompt(String key) {
		// Passes null, so setProp removes the key instead of storing a value.
		setSearchAIAssistPrompt(key, null);
	}

	public static synchronized void clearSearchAIAssistPrompts() {
		// Removes the whole section; a later set creates it again.
		Element e = section("assistprompts", false);
		if (e != null) {
			e.detach();
			save();
		}
	}

	// ---- YAML files of the search cluster

	/** The YAML file at path as a map; empty when it cannot be read. */
	public static Map getYMLConfiguration(String path) {
		// Parses with SafeConstructor, which builds only standard Java types such as maps, lists
		// and scalars.
		try (Reader reader = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8)) {
			Map map = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
			// An empty file loads as null and is returned as an empty map.
			return map == null ? new LinkedHashMap() : map;
		} catch (IOException e) {
			// Read failures, such as a missing file, are logged and give an empty map.
			logger().errorWithClassInfo("", e, false, ConfigFile.class);
			return new LinkedHashMap();
		}
	}

	public static void writeYaml(String path, Map config) throws IOException {
		DumperOptions options = new DumperOptions();
		// Block style with pretty flow writes nested maps and lists indented on separate lines.
		// The file is truncated and rewritten whole.
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setPrettyFlow(true);
		try (Writer writer = new FileWriter(path, StandardCharsets.UTF_8)) {
			new Yaml(options).dump(config, writer);
		}
	}

	/** Writes the search server's settings as the flat "key: value" lines its own YAML file uses. */
	public static void writeOpensearchYaml(String path, Map config) throws IOException {
		DumperOptions options = new DumperOptions();
		// Flow style dumps each value on a single line, for example a list as [a, b], so every
		// top-level key yields exactly one line.
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
		StringBuilder sb = new StringBuilder();
		Yaml yaml = new Yaml(options);
		for (Object o : config.entrySet()) {
			Map.Entry en = (Map.Entry) o;
			// Each value is dumped alone and trimmed of the newline that dump adds. Keys are
			// written through toString, unquoted: key cluster.name with value x gives
			// "cluster.name: x".
			sb.append(en.getKey()).append(": ").append(yaml.dump(en.getValue()).trim()).append('\n');
		}
		// Files.writeString creates the file or truncates an existing one.
		Files.writeString(new File(path).toPath(), sb.toString(), StandardCharsets.UTF_8);
	}
}
