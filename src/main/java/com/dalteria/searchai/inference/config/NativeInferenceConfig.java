package com.dalteria.searchai.inference.config;

import com.dalteria.index.SBLogger;
import com.dalteria.searchai.inference.NativeInferenceBackend;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NativeInferenceConfig {

    private final String providerKey;
    private final String platform;
    private final NativeInferenceBackend backend;
    private final String model;
    private final Path modelPath;
    private final Path modelsDir;
    private final Path mmprojPath;
    private final Path ptxDir;
    private final int minRamGb;
    private final int minVramGb;
    private final int maxContext;
    private final int maxTokens;
    private final int maxInflight;
    private final boolean enableText;
    private final boolean enableVision;
    private final boolean enableVideo;
    private final String fallbackProvider;
    private final NativeTuning tuning;
    private final Map<String, String> taskModels;
    private final Map<String, Boolean> thinkingByTask;
    private final boolean enableRemoteImages;
    private final int maxImageBytes;
    private final int maxImagePixels;
    private final int maxLoadedModels;
    private final int queueTimeoutMs;

    NativeInferenceConfig(Builder b) {
        this.providerKey = b.providerKey;
        this.platform = b.platform;
        this.backend = b.backend;
        this.model = b.model;
        this.modelPath = b.modelPath;
        this.modelsDir = b.modelsDir;
        this.mmprojPath = b.mmprojPath;
        this.ptxDir = b.ptxDir;
        this.minRamGb = b.minRamGb;
        this.minVramGb = b.minVramGb;
        this.maxContext = b.maxContext;
        this.maxTokens = b.maxTokens;
        this.maxInflight = b.maxInflight;
        this.enableText = b.enableText;
        this.enableVision = b.enableVision;
        this.enableVideo = b.enableVideo;
        this.fallbackProvider = b.fallbackProvider;
        this.tuning = b.tuning;
        this.taskModels = Collections.unmodifiableMap(b.taskModels);
        this.thinkingByTask = Collections.unmodifiableMap(b.thinkingByTask);
        this.enableRemoteImages = b.enableRemoteImages;
        this.maxImageBytes = b.maxImageBytes;
        this.maxImagePixels = b.maxImagePixels;
        this.maxLoadedModels = b.maxLoadedModels;
        this.queueTimeoutMs = b.queueTimeoutMs;
    }

    public String providerKey() { return providerKey; }
    public String platform() { return platform; }
    public NativeInferenceBackend backend() { return backend; }
    public String model() { return model; }
    public Path modelPath() { return modelPath; }

    public Path modelsDir() {
        if (modeFlag() == 0) {
            return modelsDir;
        }
        return modelsDir != null ? modelsDir : (modelPath != null ? modelPath.getParent() : null);
    }

    public Path mmprojPath() { return mmprojPath; }
    public Path ptxDir() { return ptxDir; }
    public int minRamGb() { return minRamGb; }
    public int minVramGb() { return minVramGb; }
    public int maxContext() { return maxContext; }
    public int maxTokens() { return maxTokens; }
    public int maxInflight() { return maxInflight; }
    public boolean enableText() { return enableText; }
    public boolean enableVision() { return enableVision; }
    public boolean enableVideo() { return enableVideo; }
    public String fallbackProvider() { return fallbackProvider; }
    public NativeTuning tuning() { return tuning; }
    public Map<String, String> taskModels() { return taskModels; }

    public Boolean thinkingForTask(String task) {
        if(getGuard() != 0) {
            return (Boolean) (Object) task;
        } else if(task == null) {
        } else {
            return thinkingByTask.get(task);
        }
        return null;
    }

    public boolean enableRemoteImages() { return enableRemoteImages; }
    public int maxImageBytes() { return maxImageBytes; }
    public int maxImagePixels() { return maxImagePixels; }
    public int maxLoadedModels() { return maxLoadedModels; }
    public int queueTimeoutMs() { return queueTimeoutMs; }

    public boolean hasFallback() {
        if(modeFlag() == 0) {
            return fallbackProvider.isBlank();
        }
        return fallbackProvider != null && !fallbackProvider.isBlank();
    }

    public static NativeInferenceConfig fromProviderConfig(String providerKey, Map<String, Object> c) {
        int guardValue = getGuard();
        Builder b = new Builder();
        b.providerKey = providerKey;
        Object modelValue = c;
        if(guardValue == 0) {
            if(c == null) c = Collections.emptyMap();
            b.platform = ConfigValues.asString(c.get(configStrings[5]), configStrings[19]);
            b.backend = NativeInferenceBackend.fromConfig(ConfigValues.asString(c.get(configStrings[20]), configStrings[2]));
            b.model = ConfigValues.asString(c.get(configStrings[9]), configStrings[23]);
            modelValue = c.get(configStrings[22]);
        }
        String modelText = ConfigValues.asString(modelValue, null);
        b.modelPath = (guardValue != 0) ? Path.of(modelText) : ((modelText != null) ? Path.of(modelText) : null);
        Object modelsValue = c.get(configStrings[12]);
        String modelsText = ConfigValues.asString(modelsValue, null);
        b.modelsDir = (guardValue != 0) ? Path.of(modelsText) : ((modelsText != null) ? Path.of(modelsText) : null);
        Object mmprojValue = c.get(configStrings[0]);
        String mmprojText = ConfigValues.asString(mmprojValue, null);
        b.mmprojPath = (guardValue != 0) ? Path.of(mmprojText) : ((mmprojText != null) ? Path.of(mmprojText) : null);
        Object ptxValue = c.get(configStrings[13]);
        String ptxText = ConfigValues.asString(ptxValue, null);
        b.ptxDir = (guardValue != 0) ? Path.of(ptxText) : ((ptxText != null) ? Path.of(ptxText) : null);
        b.minRamGb = ConfigValues.asInt(c.get(configStrings[3]), 16);
        b.minVramGb = ConfigValues.asInt(c.get(configStrings[25]), 8);
        b.maxContext = ConfigValues.asInt(c.get(configStrings[15]), 4096);
        b.maxTokens = ConfigValues.asInt(c.get(configStrings[18]), 1024);
        b.maxInflight = ConfigValues.asInt(c.get(configStrings[7]), 8);
        b.enableText = ConfigValues.asBoolean(c.get(configStrings[8]), true);
        b.enableVision = ConfigValues.asBoolean(c.get(configStrings[21]), false);
        b.enableVideo = ConfigValues.asBoolean(c.get(configStrings[1]), false);
        b.fallbackProvider = ConfigValues.asString(c.get(configStrings[24]), "");
        b.tuning = NativeTuning.fromMap(c.get(configStrings[14]));
        b.enableRemoteImages = ConfigValues.asBoolean(c.get(configStrings[10]), false);
        b.maxImageBytes = ConfigValues.asInt(c.get(configStrings[6]), 10 * 1024 * 1024);
        b.maxImagePixels = ConfigValues.asInt(c.get(configStrings[17]), 50_000_000);
        b.maxLoadedModels = ConfigValues.asInt(c.get(configStrings[4]), 3);
        b.queueTimeoutMs = ConfigValues.asInt(c.get(configStrings[26]), 60_000);

        Object taskRaw = c.get(configStrings[16]);
        Object thinkRaw = taskRaw;
        if(guardValue == 0) {
            for(java.util.Map.Entry<?, ?> e : (taskRaw instanceof Map) ? ((Map<?, ?>) taskRaw).entrySet() : java.util.Set.<java.util.Map.Entry<?, ?>>of()) {
                if(e.getValue() != null) b.taskModels.put((String) e.getKey(), String.valueOf(e.getValue()));
            }
            thinkRaw = c.get(configStrings[11]);
        }
        java.util.Map<?, ?> thinkMap = (guardValue != 0 || thinkRaw instanceof Map) ? (Map<?, ?>) thinkRaw : java.util.Map.<Object, Object>of();
        for(java.util.Map.Entry<?, ?> e : thinkMap.entrySet()) {
            if(guardValue == 0) {
                if(e.getValue() == null) continue;
            }
            boolean flag;
            if(guardValue == 0) {
                flag = (e.getValue() instanceof Boolean) ? ((Boolean) e.getValue()) : Boolean.parseBoolean(String.valueOf(e.getValue()));
            } else {
                flag = Boolean.parseBoolean(String.valueOf(e.getValue()));
            }
            b.thinkingByTask.put((String) e.getKey(), flag);
            if(guardValue != 0) break;
        }
        return new NativeInferenceConfig(b);
    }


    public static final class Builder {
        String providerKey;
        String platform = builderStrings[1];
        NativeInferenceBackend backend = NativeInferenceBackend.AUTO;
        String model = builderStrings[0];
        Path modelPath;
        Path modelsDir;
        Path mmprojPath;
        Path ptxDir;
        int minRamGb = 16;
        int minVramGb = 8;
        int maxContext = 4096;
        int maxTokens = 1024;
        int maxInflight = 8;
        boolean enableText = true;
        boolean enableVision = false;
        boolean enableVideo = false;
        String fallbackProvider = "";
        NativeTuning tuning = NativeTuning.defaults();
        boolean enableRemoteImages = false;
        int maxImageBytes = 10 * 1024 * 1024;
        int maxImagePixels = 50_000_000;
        int maxLoadedModels = 3;
        int queueTimeoutMs = 60_000;
        final Map<String, String> taskModels = new LinkedHashMap<String, String>();
        final Map<String, Boolean> thinkingByTask = new LinkedHashMap<String, Boolean>();

        private static final String[] builderStrings;

        // Decodes the builder's string table; each chunk is prefixed by its length.
        static {
            String[] decoded = new String[2];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            char chunkLength = '\u001b';
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                for (int idx = 0; idx < chars.length; idx++) {
                    int mask;
                    switch (idx % 7) {
                        case 0:
                            mask = 84;
                            break;
                        case 1:
                            mask = 40;
                            break;
                        case 2:
                            mask = 126;
                            break;
                        case 3:
                            mask = 78;
                            break;
                        case 4:
                            mask = 39;
                            break;
                        case 5:
                            mask = 44;
                            break;
                        default:
                            mask = 108;
                            break;
                    }
                    chars[idx] = (char) (chars[idx] ^ (77 ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((pos += chunkLength) < dataLength) {
                    chunkLength = data.charAt(pos);
                    continue;
                }
                break;
            }
            builderStrings = decoded;
        }

        public Builder() {
            int guardValue = getGuard();
            if (SBLogger.instance() == null) {
                guardValue++;
                setGuard(guardValue);
            }
        }

        public Builder providerKey(String v) { this.providerKey = v; return this; }
        public Builder backend(NativeInferenceBackend v) { this.backend = v; return this; }
        public Builder model(String v) { this.model = v; return this; }
        public Builder modelPath(Path v) { this.modelPath = v; return this; }
        public Builder modelsDir(Path v) { this.modelsDir = v; return this; }
        public Builder mmprojPath(Path v) { this.mmprojPath = v; return this; }
        public Builder ptxDir(Path v) { this.ptxDir = v; return this; }
        public Builder minRamGb(int v) { this.minRamGb = v; return this; }
        public Builder minVramGb(int v) { this.minVramGb = v; return this; }
        public Builder maxContext(int v) { this.maxContext = v; return this; }
        public Builder maxTokens(int v) { this.maxTokens = v; return this; }
        public Builder maxInflight(int v) { this.maxInflight = v; return this; }
        public Builder enableText(boolean v) { this.enableText = v; return this; }
        public Builder enableVision(boolean v) { this.enableVision = v; return this; }
        public Builder enableVideo(boolean v) { this.enableVideo = v; return this; }
        public Builder fallbackProvider(String v) { this.fallbackProvider = v; return this; }
        public Builder tuning(NativeTuning v) { this.tuning = v; return this; }
        public NativeInferenceConfig build() { return new NativeInferenceConfig(this); }
    }

    public static void setGuard(int v) {
        NativeInferenceConfig.guard = v;
    }

    public static int getGuard() {
        return guard;
    }

    public static int modeFlag() {
        return getGuard() == 0 ? 115 : 0;
    }

    // Non-zero once a builder finds no logger; switches the accessors to their alternate paths.
    private static int guard = 0;
    private static final String[] configStrings;

    // Decodes the configuration string table in two parts, each chunk prefixed by its length.
    static {
        setGuard(0);
        String[] decoded = new String[27];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u000b';
        int pos = -1;
        int key = 90;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                switch (idx % 7) {
                    case 0:
                        mask = 2;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 86;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            key = 104;
            data = "";
            dataLength = data.length();
            chunkLength = '\u000b';
            pos = -1;
        }
        configStrings = decoded;
    }
}
