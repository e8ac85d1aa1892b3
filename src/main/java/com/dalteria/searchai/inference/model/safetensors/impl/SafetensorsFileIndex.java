/*
 * Maps each tensor name to the safetensors file that holds it, so callers can find the file for
 * any tensor by name. The static load method handles three cases: a directory with a JSON
 * weight-map file, a directory with a single weights file, or a direct path to a weights file. It
 * fills an insertion-ordered map through loadWeightMap or addSingleFileTensors, then wraps it in
 * an instance that only answers lookups. File names, JSON keys and error messages are read from a
 * string table that the static initializer decodes once, when the class loads.
 */
package com.dalteria.searchai.inference.model.safetensors.impl;

import com.dalteria.searchai.inference.model.json.Json;
import com.dalteria.searchai.inference.model.safetensors.Safetensors;
import com.dalteria.searchai.inference.model.safetensors.SafetensorsFormatException;
import com.dalteria.searchai.inference.model.safetensors.SafetensorsIndex;
import com.dalteria.searchai.inference.model.safetensors.TensorEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds and queries a name-to-path index for safetensors weights. This can be a single safetensors file or a shard directory.
 */
final class SafetensorsFileIndex implements SafetensorsIndex {
    /**
     * Copies of fixed slots of the decoded table, assigned only after every chunk has been
     * decoded.
     */
    private static final String STRING_13;
    private static final String STRING_4;
    private static final String STRING_10;
    private static final String STRING_11;
    private static final String STRING_7;
    /**
     * For a directory input this is the directory itself; for a file input it is the file's parent
     * directory.
     */
    private final Path rootPath;

    /**
     * Many tensor names can point to the same shard path, because one shard usually holds many
     * tensors.
     */
    private final Map<String, Path> tensorPaths;

    /** Decoded string table holding file names, JSON keys and error messages. */
    private static final String[] STRINGS;

    static {
        // Sixteen slots; count is the next free slot and grows by one per decoded chunk.
        String[] decoded = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Each chunk is preceded by one character that gives its length; this first length is
        // supplied directly.
        char chunkLength = 'L';
        // Starts at -1 so the increment at the top of the loop lands on the first character of the
        // first chunk.
        int position = -1;
        outer:
        while (true) {
            // The first segment uses key 67, and stage -1 sends its chunks to the default branch
            // below.
            int key = 67;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int index = 0;
                // The loop XORs each character in place; once index passes the end, the chunk is
                // finished and its stage decides what comes next.
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                // Adding the chunk length moves position onto the next length
                                // marker, which is read before the loop steps past it.
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                // Reached only when the second segment runs out, so every slot has
                                // been filled before the table is published.
                                STRINGS = decoded;
                                STRING_13 = decoded[13];
                                STRING_7 = decoded[7];
                                STRING_4 = decoded[4];
                                STRING_11 = decoded[11];
                                STRING_10 = decoded[10];
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                // Switch to the second encoded segment
                                encoded = "";
                                // The second segment restarts from position -1 with its own first
                                // chunk length.
                                encodedLength = ""
                                        .length();
                                chunkLength = '\u0016';
                                position = -1;
                                break;
                        }
                        // From here on, chunks are decoded with key 16 under stage 0 until that
                        // segment ends.
                        key = 16;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char original = chars[index];
                    int mask;
                    // The mask repeats every 7 characters; for example, index 9 gives 9 % 7 = 2,
                    // so mask 19, and with key 16 the character is XORed with 16 ^ 19 = 3.
                    switch (index % 7) {
                        case 0:
                            mask = 68;
                            break;
                        case 1:
                            mask = 82;
                            break;
                        case 2:
                            mask = 19;
                            break;
                        case 3:
                            mask = 36;
                            break;
                        case 4:
                            mask = 31;
                            break;
                        case 5:
                            mask = 108;
                            break;
                        default:
                            mask = 47;
                            break;
                    }
                    chars[index] = (char) (original ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
    }

    private SafetensorsFileIndex(Path rootPath, Map<String, Path> tensorPaths) {
        this.rootPath = rootPath;
        // Wraps the map without copying it, so load must not change the map after construction.
        this.tensorPaths = Collections.unmodifiableMap(tensorPaths);
    }

    @Override
    public Path getRootPath() {
        return rootPath;
    }

    @Override
    public Path getSafetensorsPath(String tensorName) {
        // Returns null for a name that is not in the index.
        return tensorPaths.get(tensorName);
    }

    @Override
    public Collection<String> getTensorNames() {
        // Keys come back in insertion order, which follows the weight map or the file header; the
        // returned view cannot be modified.
        return tensorPaths.keySet();
    }

    /** Loads an index from a safetensors file path or shard directory. */
    public static SafetensorsIndex load(Path path) throws IOException {
        Map<String, Path> tensorPaths = new LinkedHashMap<>();
        Path rootPath;
        // In a directory, the index file takes priority; the single weights file is used only when
        // the index file is absent.
        if (Files.isDirectory(path)) {
            rootPath = path;
            Path indexFile = path.resolve(STRINGS[9]);
            if (Files.exists(indexFile)) {
                loadWeightMap(path, indexFile, tensorPaths);
            } else {
                Path singleFile = path.resolve(STRINGS[8]);
                if (!Files.exists(singleFile)) {
                    throw new IOException(STRINGS[15]);
                }
                addSingleFileTensors(singleFile, tensorPaths);
            }
        } else if (Files.isRegularFile(path) && path.toString().endsWith(STRINGS[5])) {
            rootPath = parentDirectory(path);
            addSingleFileTensors(path, tensorPaths);
        } else {
            throw new IOException(STRINGS[3] + path);
        }

        return new SafetensorsFileIndex(rootPath, tensorPaths);
    }

    private static void loadWeightMap(Path rootPath, Path indexFile, Map<String, Path> tensorPaths) throws IOException {
        Map<String, String> shardMap;
        try {
            // The JSON root must be a map, and its weight-map entry must map string names to
            // string shard names.
            Map<?, ?> root = Json.parseMap(Files.readString(indexFile));
            shardMap = toStringMap(castMap(root, STRINGS[12]).get(STRINGS[1]));
        } catch (Json.ParseException | SafetensorsFormatException e) {
            throw new SafetensorsFormatException(STRINGS[2] + e.getMessage(), e);
        }

        // Normalizing both paths removes ".." segments first, so a shard like "../x" resolves to a
        // sibling of the root and fails the startsWith check.
        Path baseDirectory = rootPath.toAbsolutePath().normalize();
        for (Map.Entry<String, String> entry : shardMap.entrySet()) {
            String tensorName = entry.getKey();
            String shard = entry.getValue();
            Path shardPath = rootPath.resolve(shard);
            if (!shardPath.toAbsolutePath().normalize().startsWith(baseDirectory)) {
                throw new SafetensorsFormatException("Shard path outside model directory: " + shard);
            }
            // Existence is checked once per entry, so a shard shared by many tensors is checked
            // many times.
            if (!Files.exists(shardPath)) {
                throw new IOException(STRINGS[14] + shard);
            }
            tensorPaths.put(tensorName, shardPath);
        }
    }

    private static void addSingleFileTensors(Path safetensorsFile, Map<String, Path> tensorPaths) throws IOException {
        // Reads the file's header and maps every tensor it lists to this same file; a name that
        // repeats keeps the last put.
        Safetensors safetensors = Safetensors.read(safetensorsFile);
        for (TensorEntry tensor : safetensors.getTensors()) {
            tensorPaths.put(tensor.name(), safetensorsFile);
        }
    }

    /**
     * Fails on the first key or value that is not a string, each with its own message; entry order
     * is kept.
     */
    private static Map<String, String> toStringMap(Object value) throws SafetensorsFormatException {
        Map<?, ?> rawMap = castMap(value, STRINGS[6]);
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
            String key = castString(entry.getKey(), STRINGS[0]);
            String mapped = castString(entry.getValue(), STRINGS[7]);
            result.put(key, mapped);
        }
        return result;
    }

    private static Path parentDirectory(Path path) {
        // getParent is null for a bare relative file name, so the parent of its absolute form (the
        // working directory) is used.
        Path parent = path.getParent();
        return parent == null ? path.toAbsolutePath().getParent() : parent;
    }

    private static Map<?, ?> castMap(Object value, String message) throws SafetensorsFormatException {
        // A null value also fails instanceof, so a missing JSON key gets the same format error as
        // a wrong type.
        if (!(value instanceof Map<?, ?> map)) {
            throw new SafetensorsFormatException(message);
        }
        return map;
    }

    private static String castString(Object value, String message) throws SafetensorsFormatException {
        if (!(value instanceof String s)) {
            throw new SafetensorsFormatException(message);
        }
        return s;
    }
}
