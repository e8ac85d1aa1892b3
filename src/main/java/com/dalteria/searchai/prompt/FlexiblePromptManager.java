/*
 * Keeps prompt templates per task in three layers: templates that features register in memory,
 * default templates that users edit, and per-collection overrides keyed by collection id and then
 * by task. A lookup goes through getDefaultPrompt, where an edited default wins over a registered
 * one, and then through getPromptConfig, which merges a collection's override over a copy of that
 * default. getPromptWithDebug then fills in the variables and reports where the template came from
 * and how long the prompt is. Edited defaults and overrides are read from a YAML file when the
 * instance is built, and every synchronized setter rewrites the whole file; registered templates
 * are never written. A failed read sets readOnly, and later saves then skip writing.
 */
package com.dalteria.searchai.prompt;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.utils.SearchAIManager;

/**
 * Prompt templates by task: a default template per task (registered by the features or edited in the UI) and
 * per-collection overrides merged over it; saved in a YAML file of WEB-INF.
 */
public class FlexiblePromptManager {

	private static final SBLogger logger = LogManager.getLogger(FlexiblePromptManager.class.getName());
	static final String FILE_NAME = "flexible-prompts.yml";
	private static final String DEFAULTS = "defaults";
	private static final String COLLECTIONS = "collections";

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a reference to a
	 * half-built instance.
	 */
	private static volatile FlexiblePromptManager instance;
	private static SBLogger[] loggers;

	private final Path file;
	/** Templates registered by the features (not saved). */
	private final Map<String, PromptConfig> registered = new ConcurrentHashMap<>();
	/** Default templates edited by the users (saved). */
	private final Map<String, PromptConfig> defaults = new ConcurrentHashMap<>();
	/** Collection id -> task -> override (saved). */
	private final Map<Integer, Map<String, PromptConfig>> collections = new ConcurrentHashMap<>();
	/** Whether the saved file could not be read; saving then would overwrite it, so changes are not saved. */
	private volatile boolean readOnly;

	/** Result of building a prompt with what was used to build it. */
	public record PromptBuildResult(String prompt, BuildDebug debug) {
	}

	/** Where the template of a built prompt came from and the size of the prompt. */
	public record BuildDebug(String promptId, String source, int promptLength, int estimatedTokens,
			long buildDurationMs) {
	}

	/**
	 * Loads straight away; a missing file just leaves both saved layers empty.
	 */
	FlexiblePromptManager(Path file) {
		this.file = file;
		load();
	}

	public static FlexiblePromptManager getInstance() {
		FlexiblePromptManager local = instance;
		if (local == null) {
			synchronized (FlexiblePromptManager.class) {
				local = instance;
				if (local == null) {
					// Built once from the base path, the WEB-INF path and FILE_NAME; every later
					// call returns this same instance.
					local = new FlexiblePromptManager(Paths.get(CollectionManager.getRealBasePath(),
							CollectionManager.getWebInfPath(), FILE_NAME));
					instance = local;
				}
			}
		}
		return local;
	}

	public static SBLogger[] getLoggers() {
		return loggers;
	}

	/** Registers the default template of a task of a feature; templates edited by the users stay in force. */
	public void addCustomTask(String task, PromptConfig config) {
		// A null task or config is ignored; registering a task again replaces the earlier
		// template.
		if (task != null && config != null) {
			registered.put(task, config);
		}
	}

	public boolean isTaskRegistered(String task) {
		return task != null && (registered.containsKey(task) || defaults.containsKey(task));
	}

	public Set<String> getSupportedTasks() {
		// The TreeSet sorts the tasks and lists a task found in both maps only once.
		Set<String> tasks = new TreeSet<>(registered.keySet());
		tasks.addAll(defaults.keySet());
		return tasks;
	}

	public boolean taskRequiresJson(String task) {
		PromptConfig config = getDefaultPrompt(task);
		return config != null && config.isRequiresJson();
	}

	/** The default template of the task (as edited, else as registered), null for an unknown task. */
	public PromptConfig getDefaultPrompt(String task) {
		if (task == null) {
			return null;
		}
		PromptConfig config = defaults.get(task);
		return config != null ? config : registered.get(task);
	}

	/**
	 * Each call rewrites the whole file; a null task or config makes the ConcurrentHashMap throw
	 * NullPointerException before anything is saved.
	 */
	public synchronized void setDefaultPrompt(String task, PromptConfig config) {
		defaults.put(task, config);
		save();
	}

	/** The template in force for the collection: its override merged over the default; null when neither exists. */
	public PromptConfig getPromptConfig(String task, int collectionId) {
		PromptConfig base = getDefaultPrompt(task);
		// A collection id of 0 or below never looks at overrides, so it always gets the plain
		// default.
		PromptConfig override = collectionId > 0 && task != null
				? collections.getOrDefault(collectionId, Map.of()).get(task) : null;
		if (override == null) {
			return base;
		}
		if (base == null) {
			return override;
		}
		// Merging into a copy leaves the stored default unchanged; requiresJson is set from the
		// override afterwards, so the override's flag wins whatever merge does with it.
		PromptConfig merged = base.copy();
		merged.merge(override);
		merged.setRequiresJson(override.isRequiresJson());
		return merged;
	}

	/** Whether the users changed the template: for collection 0 the default, else the collection's override. */
	public boolean isTaskCustomized(String task, int collectionId) {
		if (collectionId <= 0) {
			return task != null && defaults.containsKey(task);
		}
		return task != null && collections.getOrDefault(collectionId, Map.of()).containsKey(task);
	}

	public synchronized void setCollectionPrompt(int collectionId, String task, PromptConfig config) {
		collections.computeIfAbsent(collectionId, id -> new ConcurrentHashMap<>()).put(task, config);
		save();
	}

	public synchronized void removeCollectionPrompt(int collectionId, String task) {
		Map<String, PromptConfig> prompts = collections.get(collectionId);
		// Nothing is saved when no such override exists; a collection left with no overrides is
		// dropped so the file keeps no empty entry for it.
		if (prompts != null && prompts.remove(task) != null) {
			if (prompts.isEmpty()) {
				collections.remove(collectionId);
			}
			save();
		}
	}

	public synchronized void clearCollectionPrompts(int collectionId) {
		if (collections.remove(collectionId) != null) {
			save();
		}
	}

	/** The platform (LLM kind) the task is served by. */
	public String getPlatformForTask(String task) {
		try {
			// Both a null platform and any exception from the lookup fall back to the global
			// provider.
			String platform = SearchAIManager.getTaskProviderConfig(task).getPlatform();
			return platform != null ? platform : SearchAIManager.getLLMProvider();
		} catch (Exception e) {
			return SearchAIManager.getLLMProvider();
		}
	}

	/** The prompt of the task for the collection and platform with the variables put in. */
	public String getPrompt(String task, int collectionId, String platform, Map<String, ?> variables) {
		return getPromptWithDebug(task, collectionId, platform, variables).prompt();
	}

	public PromptBuildResult getPromptWithDebug(String task, int collectionId, String platform,
			Map<String, ?> variables) {
		long start = System.currentTimeMillis();
		PromptConfig config = getPromptConfig(task, collectionId);
		if (config == null) {
			throw new IllegalArgumentException("Unknown prompt task: " + task);
		}
		Map<String, String> values = new HashMap<>();
		if (variables != null) {
			// Null values become empty strings and every other value goes through String.valueOf,
			// so any map value type is accepted.
			variables.forEach((key, value) -> values.put(key, value == null ? "" : String.valueOf(value)));
		}
		String prompt = config.buildPrompt(platform, values);
		// Reports "collection" only when an override exists; for collection 3 with no override but
		// an edited default, source is "default" and the id is "task@3".
		String source = isTaskCustomized(task, collectionId) && collectionId > 0 ? "collection"
				: defaults.containsKey(task) ? "default" : "built-in";
		String id = collectionId > 0 ? task + "@" + collectionId : task;
		long duration = System.currentTimeMillis() - start;
		PromptMetrics.recordBuild(
				new PromptMetrics.PromptBuildEvent(Instant.now(), task, platform, collectionId, source, duration));
		// Tokens are estimated as the length divided by 4, rounded up: a 10-character prompt gives
		// ceil(2.5) = 3.
		return new PromptBuildResult(prompt, new BuildDebug(id, source, prompt.length(),
				(int) Math.ceil(prompt.length() / 4.0), duration));
	}

	/** Reads the saved templates again. */
	public synchronized void reload() {
		// Only the saved layers are cleared; templates registered by features stay.
		defaults.clear();
		collections.clear();
		load();
	}

	@SuppressWarnings("unchecked")
	private void load() {
		// Reset first, so a reload that succeeds allows saving again.
		readOnly = false;
		if (file == null || !Files.isRegularFile(file)) {
			return;
		}
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
			// A document that is not a mapping is treated as holding no saved templates, and
			// saving stays allowed.
			if (!(data instanceof Map)) {
				return;
			}
			Map<String, Object> root = (Map<String, Object>) data;
			if (root.get(DEFAULTS) instanceof Map<?, ?> saved) {
				// A config that is not a mapping fails its cast and lands in the catch, which sets
				// readOnly; entries put before the failure stay loaded.
				saved.forEach((task, config) -> defaults.put(String.valueOf(task), fromMap((Map<String, Object>) config)));
			}
			if (root.get(COLLECTIONS) instanceof Map<?, ?> saved) {
				saved.forEach((id, prompts) -> {
					Map<String, PromptConfig> byTask = new ConcurrentHashMap<>();
					((Map<String, Object>) prompts).forEach(
							(task, config) -> byTask.put(task, fromMap((Map<String, Object>) config)));
					// Ids are saved as strings; an id that is not numeric throws
					// NumberFormatException and makes the file read-only.
					collections.put(Integer.valueOf(String.valueOf(id)), byTask);
				});
			}
		} catch (Exception e) {
			readOnly = true;
			logger.error("Cannot read the prompt templates " + file + ": " + e.getMessage(), e);
		}
	}

	private void save() {
		if (file == null) {
			return;
		}
		if (readOnly) {
			logger.error("The prompt templates " + file + " could not be read, changes are not saved");
			return;
		}
		// LinkedHashMaps keep defaults ahead of collections, and tasks in map order, in the
		// written file.
		Map<String, Object> root = new LinkedHashMap<>();
		Map<String, Object> savedDefaults = new LinkedHashMap<>();
		defaults.forEach((task, config) -> savedDefaults.put(task, toMap(config)));
		Map<String, Object> savedCollections = new LinkedHashMap<>();
		collections.forEach((id, prompts) -> {
			Map<String, Object> byTask = new LinkedHashMap<>();
			prompts.forEach((task, config) -> byTask.put(task, toMap(config)));
			savedCollections.put(String.valueOf(id), byTask);
		});
		root.put(DEFAULTS, savedDefaults);
		root.put(COLLECTIONS, savedCollections);
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try {
			// toAbsolutePath gives a bare file name a parent directory, so createDirectories gets
			// a real path.
			Files.createDirectories(file.toAbsolutePath().getParent());
			try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
				new Yaml(options).dump(root, writer);
			}
		} catch (Exception e) {
			logger.error("Cannot save the prompt templates " + file + ": " + e.getMessage(), e);
		}
	}

	private static Map<String, Object> toMap(PromptConfig config) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("basePrompt", config.getBasePrompt());
		// The variant and example maps are written as plain LinkedHashMaps, so the dumper gets
		// standard maps.
		map.put("modelVariants", new LinkedHashMap<>(config.getModelVariants()));
		map.put("examples", new LinkedHashMap<>(config.getExamples()));
		map.put("outputSchema", config.getOutputSchema());
		map.put("requiresJson", config.isRequiresJson());
		return map;
	}

	@SuppressWarnings("unchecked")
	private static PromptConfig fromMap(Map<String, Object> map) {
		// basePrompt is read as a String; any other value type makes the cast throw, which load
		// treats as an unreadable file.
		PromptConfig config = new PromptConfig((String) map.get("basePrompt"));
		if (map.get("modelVariants") instanceof Map<?, ?> variants) {
			config.setModelVariants(new HashMap<>((Map<String, String>) variants));
		}
		if (map.get("examples") instanceof Map<?, ?> examples) {
			config.setExamples(new HashMap<>((Map<String, String>) examples));
		}
		config.setOutputSchema((String) map.get("outputSchema"));
		// A missing requiresJson loads as true; only an explicit false gives false.
		config.setRequiresJson(!Boolean.FALSE.equals(map.get("requiresJson")));
		return config;
	}
}
