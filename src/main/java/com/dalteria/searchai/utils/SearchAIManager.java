/*
 * Holds the whole YAML settings file as one nested map in a lazily created singleton. Static
 * accessors call getInstance and then synchronized instance helpers that return copies and save
 * the entire file after each change. Each provider section has an active_*_provider root key; when
 * it is unset, the section's first entry acts as active. Tasks found at load that are not listed
 * in custom_tasks count as built-in and cannot be removed. Changing the active, or an in-use,
 * embedding or reranker provider resets the matching model singleton.
 */
package com.dalteria.searchai.utils;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.search.RerankerModelSingleton;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Keeps the SearchAI settings (LLM, embedding and reranker providers, task to provider mappings,
 * task models and feature sections) in WEB-INF/searchai.yml and saves every change back to it,
 * unless the existing file could not be read.
 */
public class SearchAIManager {

    static final SBLogger logger = LogManager.getLogger(SearchAIManager.class.getName());

    static final String FILE_NAME = "searchai.yml";
    /**
     * activeKeyName builds a section's active key from the text before its first underscore:
     * "llm_providers" gives "active_llm_provider".
     */
    static final String LLM = "llm_providers", EMBEDDING = "embedding_providers", RERANKER = "reranker_providers";
    static final String TASKS = "tasks", CUSTOM_TASKS = "custom_tasks", MODELS = "models";
    static final String PROVIDER = "provider", MODEL = "model", PLATFORM = "platform";

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed manager.
     */
    static volatile SearchAIManager instance;

    /**
     * When file is null, save does nothing and settings live only in memory.
     */
    private final Path file;
    private final Map<String, Object> root;
    /**
     * This is true only when the file existed but could not be parsed. Changes then stay in memory
     * and are never written, so the unreadable file is not overwritten.
     */
    private final boolean readOnly;
    /**
     * The built-in task set is filled only in the constructor and never changes afterwards.
     */
    private final Set<String> builtInTasks = new LinkedHashSet<>();

    /** Provider and model a task resolves to. */
    public static class TaskProviderConfig {
        private final String task;
        private final String providerKey;
        private final String platform;
        private final String model;

        public TaskProviderConfig(String task, String providerKey, String platform, String model) {
            this.task = task;
            this.providerKey = providerKey;
            this.platform = platform;
            this.model = model;
        }

        public String getTask() { return task; }
        public String getProviderKey() { return providerKey; }
        public String getPlatform() { return platform; }
        public String getModel() { return model; }
    }

    /**
     * This constructor takes the settings path directly, while getInstance supplies the WEB-INF
     * location.
     */
    SearchAIManager(Path file) {
        this.file = file;
        Map<String, Object> loaded = load(file);
        this.readOnly = loaded == null;
        this.root = loaded == null ? new LinkedHashMap<>() : loaded;
        Set<String> custom = new LinkedHashSet<>(stringList(root.get(CUSTOM_TASKS)));
        // section(TASKS) adds an empty tasks section to root when it is missing, but nothing is
        // saved at this point.
        for (String task : section(TASKS).keySet()) {
            if (!custom.contains(task)) {
                builtInTasks.add(task);
            }
        }
    }

    public static SearchAIManager getInstance() {
        SearchAIManager local = instance;
        if (local == null) {
            synchronized (SearchAIManager.class) {
                local = instance;
                if (local == null) {
                    // The path is made from the real base path, the WEB-INF path and searchai.yml.
                    local = new SearchAIManager(Paths.get(CollectionManager.getRealBasePath(),
                            CollectionManager.getWebInfPath(), FILE_NAME));
                    instance = local;
                }
            }
        }
        return local;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(Path file) {
        // If the file is missing, the manager starts with empty settings and is writable, so the
        // first change creates the file.
        if (file != null && Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // SafeConstructor limits parsing to plain YAML maps, lists and scalars.
                Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
                // A document whose top level is not a map, such as an empty file or a list, also
                // gives empty, writable settings.
                if (data instanceof Map) {
                    // Only the top level is copied; nested maps are the parsed objects themselves.
                    return new LinkedHashMap<>((Map<String, Object>) data);
                }
            } catch (Exception e) {
                logger.error("Cannot read SearchAI settings " + file + ": " + e.getMessage(), e);
                // Returning null is what makes the constructor mark the settings read-only.
                return null;
            }
        } else {
            logger.info("No SearchAI settings file at " + file + ", starting with empty settings");
        }
        return new LinkedHashMap<>();
    }

    private void save() {
        if (file == null) {
            return;
        }
        if (readOnly) {
            logger.error("SearchAI settings " + file + " could not be read, changes are not saved");
            return;
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            // Missing parent directories are created before writing.
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new Yaml(options).dump(root, writer);
            }
        } catch (Exception e) {
            // A failed write is only logged. The change stays in memory and the calling method
            // still returns true.
            logger.error("Cannot save SearchAI settings " + file + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- helpers

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String name) {
        // A value that is not a map is replaced by an empty map stored in root, so writes to the
        // returned map persist and the old value is lost on the next save.
        Object value = root.get(name);
        if (!(value instanceof Map)) {
            value = new LinkedHashMap<String, Object>();
            root.put(name, value);
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private static List<String> stringList(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof Iterable<?> items) {
            for (Object item : items) {
                // Each element is converted with String.valueOf, so a null element becomes "null",
                // and a non-iterable value gives an empty list.
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    private static String str(Object value) {
        // An empty string is treated like null, so "" counts as unset.
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String activeKeyName(String section) {
        return "active_" + section.substring(0, section.indexOf('_')) + "_provider";
    }

    private synchronized Map<String, Map<String, Object>> all(String section) {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        // Each entry is copied one level deep, and an entry that is not a map comes back as an
        // empty map.
        section(section).forEach((k, v) -> copy.put(k, v instanceof Map ? new LinkedHashMap<>(asMap(v)) : new LinkedHashMap<>()));
        return copy;
    }

    private synchronized Map<String, Object> config(String section, String key) {
        Map<String, Object> config = key == null ? null : asMap(section(section).get(key));
        return config == null ? null : new LinkedHashMap<>(config);
    }

    private synchronized String active(String section) {
        // An explicitly set key is returned even if no such entry exists. Otherwise the first
        // entry in file order is used, and an empty section gives null.
        String key = str(root.get(activeKeyName(section)));
        if (key == null && !section(section).isEmpty()) {
            key = section(section).keySet().iterator().next();
        }
        return key;
    }

    private synchronized boolean put(String section, String key, Map<String, Object> config, boolean mustExist) {
        // With mustExist false this only adds new keys; with true it only updates existing ones. A
        // blank key or null config is rejected.
        if (blank(key) || config == null || section(section).containsKey(key) != mustExist) {
            return false;
        }
        section(section).put(key, new LinkedHashMap<>(config));
        // The first provider added to a section with no active key becomes the active one.
        if (root.get(activeKeyName(section)) == null) {
            root.put(activeKeyName(section), key);
        }
        save();
        return true;
    }

    private synchronized boolean remove(String section, String key) {
        // The active provider cannot be removed, including a first entry that is active only by
        // default.
        if (key == null || !section(section).containsKey(key) || key.equals(active(section))) {
            return false;
        }
        section(section).remove(key);
        save();
        return true;
    }

    private synchronized boolean setActive(String section, String key) {
        if (key == null || !section(section).containsKey(key)) {
            return false;
        }
        root.put(activeKeyName(section), key);
        save();
        return true;
    }

    /**
     * The lookup chain is models.name, then models.default, then the model field of the active LLM
     * provider. For example, "chat" with no entry of its own falls back to default.
     */
    private synchronized String model(String name) {
        String model = str(section(MODELS).get(name));
        if (model == null && !"default".equals(name)) {
            model = model("default");
        }
        if (model == null) {
            Map<String, Object> provider = config(LLM, active(LLM));
            model = provider == null ? null : str(provider.get(MODEL));
        }
        return model;
    }

    private synchronized Map<String, Object> task(String task) {
        // A task's value is either a map holding provider and optional model, or a bare provider
        // name.
        Object value = task == null ? null : section(TASKS).get(task);
        if (value instanceof Map) {
            return new LinkedHashMap<>(asMap(value));
        }
        if (value != null) {
            Map<String, Object> config = new LinkedHashMap<>();
            // A bare value is returned as a map holding only a provider, so callers handle a
            // single shape.
            config.put(PROVIDER, value.toString());
            return config;
        }
        return null;
    }

    private synchronized boolean putTask(String task, String provider, String model, boolean mustExist) {
        // The provider must already exist in llm_providers, and mustExist decides between adding
        // and updating, as in put.
        if (blank(task) || blank(provider) || section(TASKS).containsKey(task) != mustExist
                || !section(LLM).containsKey(provider)) {
            return false;
        }
        // An update starts from the task's current settings so that other fields are kept.
        Map<String, Object> config = mustExist ? task(task) : new LinkedHashMap<>();
        config.put(PROVIDER, provider);
        // A non-blank model is set. On update, null keeps the existing model and "" or a blank
        // string removes it; on add, no model is stored.
        if (!blank(model)) {
            config.put(MODEL, model);
        } else if (!mustExist || model != null) {
            config.remove(MODEL);
        }
        section(TASKS).put(task, config);
        // New tasks are appended to custom_tasks so that after a reload they are still treated as
        // custom rather than built-in.
        if (!mustExist && !builtInTasks.contains(task)) {
            List<String> custom = stringList(root.get(CUSTOM_TASKS));
            custom.add(task);
            root.put(CUSTOM_TASKS, custom);
        }
        save();
        return true;
    }

    // ---------------------------------------------------------------- LLM providers

    public static String getLLMProvider() { return getInstance().active(LLM); }
    public static String getActiveLLMProviderKey() { return getLLMProvider(); }
    public static Map<String, Object> getLLMProviderConfig(String key) { return getInstance().config(LLM, key); }
    public static Map<String, Map<String, Object>> getAllLLMProviders() { return getInstance().all(LLM); }
    /**
     * Keys are returned in the order they appear in the file.
     */
    public static List<String> listLLMProviderKeys() { return new ArrayList<>(getAllLLMProviders().keySet()); }
    public static boolean addLLMProvider(String key, Map<String, Object> config) { return getInstance().put(LLM, key, config, false); }
    public static boolean updateLLMProvider(String key, Map<String, Object> config) { return getInstance().put(LLM, key, config, true); }
    /** The active provider cannot be removed. */
    public static boolean removeLLMProvider(String key) { return getInstance().remove(LLM, key); }
    public static boolean setActiveLLMProvider(String key) { return getInstance().setActive(LLM, key); }

    /** True when the provider is the active one or a task is mapped to it. */
    public static boolean isLLMProviderInUse(String key) {
        // An LLM provider counts as in use when it is active or when any task maps to it.
        return key != null && (key.equals(getLLMProvider()) || getAllTaskProviderMappings().containsValue(key));
    }

    // ---------------------------------------------------------------- embedding and reranker providers

    public static String getActiveEmbeddingProvider() { return getInstance().active(EMBEDDING); }
    public static Map<String, Object> getEmbeddingProviderConfig(String key) { return getInstance().config(EMBEDDING, key); }
    public static Map<String, Map<String, Object>> getAllEmbeddingProviders() { return getInstance().all(EMBEDDING); }
    public static boolean addEmbeddingProvider(String key, Map<String, Object> config) { return getInstance().put(EMBEDDING, key, config, false); }
    public static boolean removeEmbeddingProvider(String key) { return getInstance().remove(EMBEDDING, key); }
    /**
     * For embedding providers, only the active one counts as in use.
     */
    public static boolean isEmbeddingProviderInUse(String key) { return key != null && key.equals(getActiveEmbeddingProvider()); }

    public static boolean updateEmbeddingProvider(String key, Map<String, Object> config) {
        boolean updated = getInstance().put(EMBEDDING, key, config, true);
        // Only an update to the active embedding provider resets EmbeddingModelSingleton; editing
        // an inactive one leaves it alone.
        if (updated && isEmbeddingProviderInUse(key)) {
            EmbeddingModelSingleton.reset();
        }
        return updated;
    }

    public static boolean setActiveEmbeddingProviderKey(String key) {
        boolean changed = getInstance().setActive(EMBEDDING, key);
        // The reset also happens when the key was already active, since setActive returns true in
        // that case too.
        if (changed) {
            EmbeddingModelSingleton.reset();
        }
        return changed;
    }

    public static String getActiveRerankerProvider() { return getInstance().active(RERANKER); }
    public static Map<String, Object> getRerankerProviderConfig(String key) { return getInstance().config(RERANKER, key); }
    public static Map<String, Map<String, Object>> getAllRerankerProviders() { return getInstance().all(RERANKER); }
    public static boolean addRerankerProvider(String key, Map<String, Object> config) { return getInstance().put(RERANKER, key, config, false); }
    public static boolean removeRerankerProvider(String key) { return getInstance().remove(RERANKER, key); }
    public static boolean isRerankerProviderInUse(String key) { return key != null && key.equals(getActiveRerankerProvider()); }

    public static boolean updateRerankerProvider(String key, Map<String, Object> config) {
        boolean updated = getInstance().put(RERANKER, key, config, true);
        // Only an update to the active reranker provider resets RerankerModelSingleton.
        if (updated && isRerankerProviderInUse(key)) {
            RerankerModelSingleton.reset();
        }
        return updated;
    }

    public static boolean setActiveRerankerProviderKey(String key) {
        boolean changed = getInstance().setActive(RERANKER, key);
        if (changed) {
            RerankerModelSingleton.reset();
        }
        return changed;
    }

    // ---------------------------------------------------------------- tasks

    public static Map<String, String> getAllTaskProviderMappings() {
        SearchAIManager manager = getInstance();
        // This locks the same monitor as the synchronized helpers, so the section cannot change
        // during the loop; nested calls to task re-enter the lock.
        synchronized (manager) {
            Map<String, String> mappings = new LinkedHashMap<>();
            for (String task : manager.section(TASKS).keySet()) {
                // A task stored as a map without a provider maps to null here.
                mappings.put(task, str(manager.task(task).get(PROVIDER)));
            }
            return mappings;
        }
    }

    public static Map<String, String> getTaskProviders() { return getAllTaskProviderMappings(); }
    public static Map<String, Object> getTaskConfig(String task) { return getInstance().task(task); }

    public static String getTaskProviderKey(String task) {
        Map<String, Object> config = getTaskConfig(task);
        return config == null ? null : str(config.get(PROVIDER));
    }

    /** The task's own model, else the model of the provider it is mapped to. */
    public static String getTaskModel(String task) {
        Map<String, Object> config = getTaskConfig(task);
        if (config == null) {
            return null;
        }
        String model = str(config.get(MODEL));
        if (model == null) {
            // When the task has no model of its own, the provider's model is used; an unknown
            // provider gives null.
            Map<String, Object> provider = getLLMProviderConfig(str(config.get(PROVIDER)));
            model = provider == null ? null : str(provider.get(MODEL));
        }
        return model;
    }

    /**
     * Provider and model for a task; a task without a mapping (or mapped to a removed provider)
     * uses the active LLM provider and the default model.
     */
    public static TaskProviderConfig getTaskProviderConfig(String task) {
        // These lookups are separate calls, each taking the lock on its own.
        String key = getTaskProviderKey(task);
        Map<String, Object> provider = getLLMProviderConfig(key);
        // The task's model is used only when its provider still exists.
        String model = provider == null ? null : getTaskModel(task);
        // A task that is unmapped, or mapped to a removed provider "old", falls back to the active
        // LLM provider and the default model.
        if (provider == null) {
            key = getLLMProvider();
            provider = getLLMProviderConfig(key);
            model = getDefaultModel();
        }
        return new TaskProviderConfig(task, key, provider == null ? null : str(provider.get(PLATFORM)), model);
    }

    /**
     * This is a read-only view of the live set, which changes only in the constructor.
     */
    public static Set<String> getBuiltInTasks() { return Collections.unmodifiableSet(getInstance().builtInTasks); }
    public static boolean isBuiltInTask(String task) { return getInstance().builtInTasks.contains(task); }
    public static boolean addTask(String task, String provider) { return addTaskWithModel(task, provider, null); }
    public static boolean addTaskWithModel(String task, String provider, String model) { return getInstance().putTask(task, provider, model, false); }
    /** Changes the provider and keeps the task's model. */
    public static boolean updateTask(String task, String provider) { return getInstance().putTask(task, provider, null, true); }
    /** Changes the provider; an empty model clears the task's own model, null keeps it. */
    public static boolean updateTaskWithModel(String task, String provider, String model) { return getInstance().putTask(task, provider, model, true); }

    /** Built-in tasks cannot be removed. */
    public static boolean removeTask(String task) {
        SearchAIManager manager = getInstance();
        synchronized (manager) {
            // The removal fails for a null task, a built-in task, or a task that is not present.
            if (task == null || manager.builtInTasks.contains(task) || manager.section(TASKS).remove(task) == null) {
                return false;
            }
            // The task is also dropped from custom_tasks so the file stays consistent.
            List<String> custom = stringList(manager.root.get(CUSTOM_TASKS));
            custom.remove(task);
            manager.root.put(CUSTOM_TASKS, custom);
            manager.save();
            return true;
        }
    }

    // ---------------------------------------------------------------- models and sections

    public static String getDefaultModel() { return getInstance().model("default"); }
    public static String getChatModel() { return getInstance().model("chat"); }
    public static String getDocumentEnrichmentModel() { return getInstance().model("document_enrichment"); }
    public static String getRecommendationsModel() { return getInstance().model("recommendations"); }
    public static String getAgentModel() { return getInstance().model("agent"); }
    public static String getSearchAIAssistTextModel() { return getInstance().model("searchai_assist_text"); }
    public static String getSearchAIAssistImageModel() { return getInstance().model("searchai_assist_image"); }
    public static String getDalteRiaLLM() { return getInstance().model("dalteria_llm"); }

    public static String getSearchAIAssistPrompt(String promptType) {
        SearchAIManager manager = getInstance();
        synchronized (manager) {
            // Prompts are read from the searchai_assist_prompts section by type.
            return promptType == null ? null : str(manager.section("searchai_assist_prompts").get(promptType));
        }
    }

    public static Integer getOllamaThreads() {
        Object value = getInstance().root.get("ollama_threads");
        // A number is truncated, so 4.7 gives 4. A numeric string such as " 4 " is trimmed and
        // gives 4, and anything else gives null.
        if (value instanceof Number n) {
            return n.intValue();
        }
        try {
            return value == null ? null : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> sectionCopy(String name) {
        SearchAIManager manager = getInstance();
        synchronized (manager) {
            // This is a top-level copy; nested maps are still shared with the settings.
            return new LinkedHashMap<>(manager.section(name));
        }
    }

    public static Map<String, Object> getChunkingConfig() { return sectionCopy("chunking"); }
    public static Map<String, Object> getKnowledgeGraphConfig() { return sectionCopy("knowledge_graph"); }
    public static Map<String, Object> getProductKgConfig() { return sectionCopy("product_kg"); }
    /** Prices and time estimates of the agents' return on investment (see AgentCostConfig). */
    public static Map<String, Object> getAgentCostConfig() { return sectionCopy("agent_costs"); }
    public static void updateKnowledgeGraphConfig(Map<String, Object> config) { replaceSection("knowledge_graph", config); }
    public static void updateProductKgConfig(Map<String, Object> config) { replaceSection("product_kg", config); }

    private static void replaceSection(String name, Map<String, Object> values) {
        SearchAIManager manager = getInstance();
        synchronized (manager) {
            // The whole section is replaced, keys absent from values are dropped, and values must
            // not be null because the copy would throw.
            manager.root.put(name, new LinkedHashMap<>(values));
            manager.save();
        }
    }
}
