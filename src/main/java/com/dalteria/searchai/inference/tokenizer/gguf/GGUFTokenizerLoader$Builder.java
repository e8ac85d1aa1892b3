package com.dalteria.searchai.inference.tokenizer.gguf;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.tokenizer.Normalizer;
import com.dalteria.searchai.inference.tokenizer.Splitter;
import com.dalteria.searchai.inference.tokenizer.TokenizationModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class GGUFTokenizerLoader$Builder {

    private final LinkedHashMap<String, Function<GGUF, TokenizationModel>> modelFactories = new LinkedHashMap<>();
    private final LinkedHashMap<String, Function<GGUF, Normalizer>> normalizerFactories = new LinkedHashMap<>();
    private final LinkedHashMap<String, Function<GGUF, Splitter>> preTokenizerFactories = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> remoteFiles = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> localFiles = new LinkedHashMap<>();

    GGUFTokenizerLoader$Builder() {}

    public GGUFTokenizerLoader$Builder registerModelFactory(String key, Function<GGUF, TokenizationModel> factory) {
        modelFactories.put(GGUFStrings.normalizeKey(key, strings[7]), Objects.requireNonNull(factory, strings[2]));
        return this;
    }

    public GGUFTokenizerLoader$Builder registerNormalizer(String key, Function<GGUF, Normalizer> factory) {
        normalizerFactories.put(GGUFStrings.normalizeKey(key, strings[1]), Objects.requireNonNull(factory, strings[3]));
        return this;
    }

    public GGUFTokenizerLoader$Builder registerPreTokenizer(String key, Function<GGUF, Splitter> factory) {
        preTokenizerFactories.put(GGUFStrings.normalizeKey(key, strings[1]), Objects.requireNonNull(factory, strings[3]));
        return this;
    }

    GGUFTokenizerLoader$Builder addRemoteFile(String architecture, String tokenizerModel) {
        remoteFiles.put(GGUFStrings.normalizeKey(architecture, strings[5]), GGUFStrings.normalizeKey(tokenizerModel, strings[4]));
        return this;
    }

    GGUFTokenizerLoader$Builder addLocalFile(String architecture, String file) {
        localFiles.put(GGUFStrings.normalizeKey(architecture, strings[6]), GGUFStrings.normalizeKey(file, strings[0]));
        return this;
    }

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
