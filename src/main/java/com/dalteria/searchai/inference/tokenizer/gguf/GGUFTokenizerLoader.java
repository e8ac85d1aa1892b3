/*
 * Builds tokenizers from GGUF model files, from a local path or from a file fetched from one of
 * two remote sources, using factories registered through the nested Builder. Every entry point
 * ends in fromGGUF, which reads the architecture from the file's metadata, picks a pre-tokenizer
 * name and a normalizer name from metadata or from per-architecture defaults, and looks up a
 * factory for each part in the registry. The three parts are then joined into a single pipeline,
 * and one specific pre-tokenizer and architecture pair is also given a decode wrapper. The
 * registry is fixed when the loader is built, so one loader returns the same kind of tokenizer for
 * the same file each time.
 */
package com.dalteria.searchai.inference.tokenizer.gguf;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.tokenizer.Normalizer;
import com.dalteria.searchai.inference.tokenizer.Splitter;
import com.dalteria.searchai.inference.tokenizer.TokenizationModel;
import com.dalteria.searchai.inference.tokenizer.Tokenizer;
import com.dalteria.searchai.inference.tokenizer.TokenizerLoadException;
import com.dalteria.searchai.inference.tokenizer.Toknroll;
import com.dalteria.searchai.inference.tokenizer.impl.ImplAccessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class GGUFTokenizerLoader {

    /**
     * Source identifier that fromRemote compares against to choose the downloader call for model
     * downloads; it is set from the string table in the static initializer.
     */
    private static final String huggingFaceSource;

    /**
     * Second source identifier that fromRemote accepts; it is also set from the string table.
     */
    private static final String modelScopeSource;

    private static final String defaultKey;

    private static final String defaultPath;
    /**
     * Factory and default-name lookups that every load uses; the loader only reads them.
     */
    private final TokenizerFactories registry;

    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[32];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\b';
        int offset = -1;
        int key = 110;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 22;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 107;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
            } else if (lastPart) {
                break;
            } else {
                data = "";
                dataLength = data.length();
                chunkLength = '\u0012';
                offset = -1;
                key = 43;
                lastPart = true;
            }
        }
        // The named constants are read only after the table is complete, because they are plain
        // indexes into it.
        strings = decoded;
        huggingFaceSource = strings[9];
        modelScopeSource = strings[17];
        defaultPath = strings[18];
        defaultKey = strings[29];
    }

    /**
     * This constructor is package-private, so callers get loaders through Builder.build.
     */
    GGUFTokenizerLoader(TokenizerFactories registry) {
        this.registry = registry;
    }

    public static Builder createEmptyBuilder() {
        return new Builder();
    }

    /**
     * The builder comes back already filled with the built-in factories. A later register call
     * under the same normalized key replaces the built-in entry, because the maps use put.
     */
    public static Builder createBuilderWithBuiltins() {
        Builder b = createEmptyBuilder();
        BuiltinTokenizers.registerBuiltins(b);
        return b;
    }

    /**
     * The path is made absolute and normalized before the checks, so the error messages show the
     * resolved location. The file must exist, must not be a directory, and must have the expected
     * extension, matched case-insensitively with Locale.ROOT so the default locale's casing rules
     * cannot change the result. Read failures are rethrown as TokenizerLoadException.
     */
    public Tokenizer fromLocal(Path ggufFile) {
        Objects.requireNonNull(ggufFile, strings[0]);
        Path path = ggufFile.toAbsolutePath().normalize();
        if (!Files.exists(path)) throw new IllegalArgumentException(strings[4] + path);
        if (Files.isDirectory(path)) throw new IllegalArgumentException(strings[2] + path);
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(strings[26]))
            throw new IllegalArgumentException(strings[15] + path);
        try {
            GGUF gguf = GGUF.read(path);
            return fromGGUF(gguf);
        } catch (IOException e) {
            throw new TokenizerLoadException(strings[10] + path, e);
        }
    }

    /**
     * Convenience form that uses no revision and passes false for both cache flags.
     */
    public Tokenizer fromHuggingFace(String user, String repository, String ggufPath) {
        return fromHuggingFace(user, repository, null, ggufPath, false, false);
    }

    public Tokenizer fromHuggingFace(String user, String repository, String revision, String ggufPath,
                               boolean useCacheOnly, boolean forceRefresh) {
        return fromRemote(strings[27], user, repository, revision, ggufPath, useCacheOnly, forceRefresh);
    }

    /**
     * Convenience form that uses no revision and passes false for both cache flags.
     */
    public Tokenizer fromModelScope(String user, String repository, String ggufPath) {
        return fromModelScope(user, repository, null, ggufPath, false, false);
    }

    public Tokenizer fromModelScope(String user, String repository, String revision, String ggufPath,
                               boolean useCacheOnly, boolean forceRefresh) {
        return fromRemote(strings[8], user, repository, revision, ggufPath, useCacheOnly, forceRefresh);
    }

    /**
     * The parameters are passed on by position, so the caller's useCacheOnly arrives here as
     * forceReupload and forceRefresh arrives as purge. The source string picks one of two
     * downloader methods, and any other source value is rejected. An IOException from the download
     * or from reading the file becomes a TokenizerLoadException that carries the source and the
     * repository coordinates.
     */
    private Tokenizer fromRemote(String source, String namespace, String model, String branch, String fileName,
                            boolean forceReupload, boolean purge) {
        GgufDownloader downloader = GgufDownloader.create();
        try {
            Path path;
            if (huggingFaceSource.equals(source)) path = downloader.downloadModel(namespace, model, branch, fileName, forceReupload, purge);
            else if (modelScopeSource.equals(source)) path = downloader.downloadTokenizer(namespace, model, branch, fileName, forceReupload, purge);
            else throw new IllegalArgumentException(strings[25] + source);
            return fromGGUF(GGUF.read(path));
        } catch (IOException e) {
            throw new TokenizerLoadException("" + source + strings[7] + namespace + "" + model + "" + branch + "" + fileName, e);
        }
    }

    /**
     * The architecture is required metadata. Each factory is applied only after its lookup
     * succeeds, in the order model, then pre-tokenizer, then normalizer. Because of this order,
     * the model is built even when the pre-tokenizer or normalizer name later turns out to be
     * missing or unknown.
     */
    public Tokenizer fromGGUF(GGUF gguf) {
        String architecture = GGUFStrings.getRequiredString(gguf, strings[5]);
        String preTokenizerName = resolveMetadataString(gguf, architecture);
        String normalizerName = resolveMetadataValue(gguf, architecture);

        TokenizationModel tokenizationModel;
        Function<GGUF, TokenizationModel> modelFactory = registry.modelFactories.get(architecture);
        // The error message lists every registered architecture key so the caller can see which
        // ones are supported.
        if (modelFactory == null) throw new IllegalArgumentException(strings[19] + architecture + strings[3] + String.join(strings[20], registry.modelFactories.keySet()) + "");
        tokenizationModel = modelFactory.apply(gguf);

        Function<GGUF, Splitter> preTokenizerFactory;
        // The name is null only when the file has no such metadata entry and the registry has no
        // default for this architecture.
        if (preTokenizerName == null) throw new IllegalArgumentException(strings[28] + architecture + strings[24]);
        preTokenizerFactory = registry.splitterFactories.get(preTokenizerName);
        if (preTokenizerFactory == null) throw new IllegalArgumentException(strings[12] + preTokenizerName + strings[23] + architecture + strings[16]);
        Splitter preTokenizer = preTokenizerFactory.apply(gguf);

        Function<GGUF, Normalizer> normalizerFactory;
        if (normalizerName == null) throw new IllegalArgumentException(strings[13] + architecture + strings[21]);
        normalizerFactory = registry.normalizerFactories.get(normalizerName);
        if (normalizerFactory == null) throw new IllegalArgumentException(strings[1] + normalizerName + strings[14] + architecture + strings[6]);
        Normalizer normalizer = normalizerFactory.apply(gguf);

        // The pipeline takes its parts in the order normalizer, pre-tokenizer, model, which
        // differs from the order they were resolved in above.
        Tokenizer tokenizer = Toknroll.pipeline(normalizer, preTokenizer, tokenizationModel);

        // The decode wrapper is added only when both the pre-tokenizer name and the architecture
        // match their fixed constants; every other combination returns the plain pipeline.
        if (strings[11].equals(preTokenizerName) && strings[31].equals(architecture)) tokenizer = sentencePieceDecode(tokenizer);
        return tokenizer;
    }

    private static Tokenizer sentencePieceDecode(Tokenizer tokenizer) {
        return ImplAccessor.sentencePieceDecodeWrapper(tokenizer, true);
    }

    /**
     * A value found in the file's metadata takes precedence; otherwise the registry default for
     * the architecture is used, and the result is null if neither exists.
     */
    private String resolveMetadataString(GGUF gguf, String architecture) {
        String value = GGUFStrings.getOptionalString(gguf, strings[30]);
        return value != null ? value : registry.modelNames.get(architecture);
    }

    /**
     * Same rule as resolveMetadataString, but for a different metadata key and a different
     * defaults map.
     */
    private String resolveMetadataValue(GGUF gguf, String architecture) {
        String value = GGUFStrings.getOptionalString(gguf, strings[22]);
        return value != null ? value : registry.typeNames.get(architecture);
    }

    /**
     * Collects factories and per-architecture file names, then freezes them into a loader. Keys
     * pass through GGUFStrings.normalizeKey before storage, and factories are checked for null, so
     * a bad registration fails at the register call rather than later during a load.
     */
    public static final class Builder {

        private final LinkedHashMap<String, Function<GGUF, TokenizationModel>> modelFactories = new LinkedHashMap<>();
        private final LinkedHashMap<String, Function<GGUF, Normalizer>> normalizerFactories = new LinkedHashMap<>();
        private final LinkedHashMap<String, Function<GGUF, Splitter>> preTokenizerFactories = new LinkedHashMap<>();
        /**
         * Both this map and localFiles hold architecture-keyed defaults that addRemoteFile and
         * addLocalFile fill; they are package-private so only code in this package can add to
         * them.
         */
        private final LinkedHashMap<String, String> remoteFiles = new LinkedHashMap<>();
        private final LinkedHashMap<String, String> localFiles = new LinkedHashMap<>();

        Builder() {}

        public Builder registerModelFactory(String key, Function<GGUF, TokenizationModel> factory) {
            modelFactories.put(GGUFStrings.normalizeKey(key, strings[7]), Objects.requireNonNull(factory, strings[2]));
            return this;
        }

        public Builder registerNormalizer(String key, Function<GGUF, Normalizer> factory) {
            normalizerFactories.put(GGUFStrings.normalizeKey(key, strings[1]), Objects.requireNonNull(factory, strings[3]));
            return this;
        }

        public Builder registerPreTokenizer(String key, Function<GGUF, Splitter> factory) {
            preTokenizerFactories.put(GGUFStrings.normalizeKey(key, strings[1]), Objects.requireNonNull(factory, strings[3]));
            return this;
        }

        /**
         * Both the architecture and the tokenizer model name are normalized, so later lookups must
         * use the normalized form.
         */
        Builder addRemoteFile(String architecture, String tokenizerModel) {
            remoteFiles.put(GGUFStrings.normalizeKey(architecture, strings[5]), GGUFStrings.normalizeKey(tokenizerModel, strings[4]));
            return this;
        }

        Builder addLocalFile(String architecture, String file) {
            localFiles.put(GGUFStrings.normalizeKey(architecture, strings[6]), GGUFStrings.normalizeKey(file, strings[0]));
            return this;
        }

        /**
         * Map.copyOf takes immutable snapshots, so registrations made after build do not reach the
         * loader already returned. Each call produces an independent loader.
         */
        public GGUFTokenizerLoader build() {
            TokenizerFactories factories = new TokenizerFactories(
                    Map.copyOf(modelFactories),
                    Map.copyOf(normalizerFactories),
                    Map.copyOf(preTokenizerFactories),
                    Map.copyOf(remoteFiles),
                    Map.copyOf(localFiles)
            );
            return new GGUFTokenizerLoader(factories);
        }

        /**
         * This table is separate from the outer class's table and hides it inside Builder, so the
         * indexes used in the methods above refer to these eight entries.
         */
        private static final String[] strings;

        // Decodes the string table used by this class.
        static {
            String[] decoded = new String[8];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            char chunkLength = '\r';
            int offset = -1;
            int key = 37;
            boolean lastPart = false;
            while (true) {
                offset++;
                char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 74;
                            break;
                        case 1:
                            mask = 119;
                            break;
                        case 2:
                            mask = 34;
                            break;
                        case 3:
                            mask = 100;
                            break;
                        case 4:
                            mask = 96;
                            break;
                        case 5:
                            mask = 44;
                            break;
                        default:
                            mask = 122;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                offset += chunkLength;
                if (offset < dataLength) {
                    chunkLength = data.charAt(offset);
                } else if (lastPart) {
                    break;
                } else {
                    data = "";
                    dataLength = data.length();
                    chunkLength = '\b';
                    offset = -1;
                    key = 39;
                    lastPart = true;
                }
            }
            strings = decoded;
        }
    }
}
