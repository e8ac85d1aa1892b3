/*
 * Persists kernel programs on disk, one subdirectory per cache key under the root. store writes
 * the kind, language, entry point and prefixed options to a Properties file, then writes the
 * payload as UTF-8 text for SOURCE programs or as raw bytes for any other kind, wrapping any
 * IOException in an IllegalStateException. load reads the properties file from the key's
 * directory, rebuilds the metadata and reads the matching payload file. Missing files, blank
 * fields, unknown kinds or payload read errors give an empty Optional instead of an exception.
 * File names, property keys and messages all come from one constant table filled in the static
 * initializer.
 */
package com.dalteria.searchai.inference.core.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

/**
 * File-backed persistent store for kernel programs.
 */
public record FileKernelProgramStore(Path root) implements KernelProgramStore {
    /**
     * The properties, source and binary file names used by store are copied from the constant
     * table once it has been filled.
     */
    private static final String propertiesFileName;
    private static final String sourceFileName;
    private static final String binaryFileName;
    private static final String[] constants;

    static {
        // Every file name, property key and message in this class is read by index from this
        // 23-slot table, so any index used below must stay within it.
        String[] decodedStrings = new String[23];
        int index = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkSize = '\b';
        int pos = -1;
        // the packed table is decoded in two passes, each with its own key
        int key = 82;
        boolean secondPass = false;
        while (true) {
            pos++;
            char[] decoded = source.substring(pos, pos + chunkSize).toCharArray();

            for (int i = 0; i < decoded.length; i++) {
                int mask = switch (i % 7) {
                    case 0 -> 66;
                    case 1 -> 44;
                    case 2 -> 21;
                    case 3 -> 6;
                    case 4 -> 106;
                    case 5 -> 92;
                    default -> 117;
                };
                decoded[i] = (char) (decoded[i] ^ (key ^ mask));
            }

            decodedStrings[index++] = new String(decoded).intern();
            pos += chunkSize;
            if (pos < sourceLength) {
                chunkSize = source.charAt(pos);
                continue;
            }
            if (secondPass) {
                break;
            }
            source = "";
            sourceLength = "".length();
            chunkSize = '\u0017';
            pos = -1;
            key = 81;
            secondPass = true;
        }
        constants = decodedStrings;
        sourceFileName = constants[5];
        propertiesFileName = constants[4];
        binaryFileName = constants[9];
    }

    /**
     * A null root is rejected at construction, so later resolve calls always have a directory to
     * work from.
     */
    public FileKernelProgramStore {
        Objects.requireNonNull(root, constants[19]);
    }

    @Override
    public void store(KernelProgram program, KernelCacheKey key) {
        Objects.requireNonNull(program, constants[17]);
        Objects.requireNonNull(key, constants[22]);
        // Each key gets its own directory named by key.value(). createDirectories also succeeds
        // when the directory already exists, and the default write options truncate files, so
        // storing the same key again replaces the earlier files.
        Path directory = root.resolve(key.value());
        try {
            Files.createDirectories(directory);
            Properties properties = new Properties();
            properties.setProperty(constants[13], program.kind().name());
            properties.setProperty(constants[0], program.language());
            properties.setProperty(constants[1], program.entryPoint());
            // Options share the flat properties namespace with the fixed metadata keys, so each
            // option key is written with a prefix in front of it.
            for (Map.Entry<String, String> option : program.options().entrySet()) {
                properties.setProperty(constants[7] + option.getKey(), option.getValue());
            }
            try (var out = Files.newOutputStream(directory.resolve(propertiesFileName))) {
                properties.store(out, constants[21]);
            }
            // The payload type must match the kind: SOURCE needs a String and every other kind
            // needs a byte[]. A mismatch throws IllegalArgumentException after the properties file
            // has already been written.
            if (program.kind() == KernelProgram.Kind.SOURCE) {
                String source = payloadAsString(program.payload());
                Files.writeString(directory.resolve(sourceFileName), source, StandardCharsets.UTF_8);
            } else {
                byte[] binary = payloadAsBytes(program.payload());
                Files.write(directory.resolve(binaryFileName), binary);
            }
        } catch (IOException e) {
            // The key is appended to the message so the failing directory can be identified.
            throw new IllegalStateException(constants[8] + key, e);
        }
    }

    @Override
    public Optional<KernelProgram> load(KernelCacheKey key) {
        Objects.requireNonNull(key, constants[11]);
        Path directory = root.resolve(key.value());
        Path propertiesPath = directory.resolve(constants[15]);
        // An absent properties file means nothing was stored for this key, which is reported as
        // empty rather than as an error.
        if (!Files.exists(propertiesPath)) {
            return Optional.empty();
        }
        Properties properties = new Properties();
        try (var in = Files.newInputStream(propertiesPath)) {
            properties.load(in);
        } catch (IOException e) {
            // Unlike the later checks, an unreadable properties file that exists raises
            // IllegalStateException instead of returning empty.
            throw new IllegalStateException(constants[3] + key, e);
        }
        String kindName = properties.getProperty(constants[14]);
        // A missing or blank kind gives empty, and so does a name that matches no enum constant
        // exactly, because valueOf is case-sensitive.
        if (kindName == null || kindName.isBlank()) {
            return Optional.empty();
        }
        KernelProgram.Kind kind;
        try {
            kind = KernelProgram.Kind.valueOf(kindName);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        String language = properties.getProperty(constants[20]);
        String entryPoint = properties.getProperty(constants[2]);
        if (language == null || language.isBlank() || entryPoint == null || entryPoint.isBlank()) {
            return Optional.empty();
        }
        Map<String, String> options = readOptions(properties);
        try {
            Object payload;
            // The payload file is checked for existence first, and an IOException during the read
            // also falls through to empty.
            if (kind == KernelProgram.Kind.SOURCE) {
            	Path path = directory.resolve(constants[12]);
                if (!Files.exists(path)) {
                    return Optional.empty();
                }
                payload = Files.readString(path, StandardCharsets.UTF_8);
            } else {
            	Path path = directory.resolve(constants[6]);
                if (!Files.exists(path)) {
                    return Optional.empty();
                }
                payload = Files.readAllBytes(path);
            }
            return Optional.of(new KernelProgram(kind, language, payload, entryPoint, options));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private static String payloadAsString(Object payload) {
        if (payload instanceof String source) {
            return source;
        }
        throw new IllegalArgumentException(constants[16]);
    }

    private static byte[] payloadAsBytes(Object payload) {
        if (payload instanceof byte[] bytes) {
            return bytes;
        }
        throw new IllegalArgumentException(constants[18]);
    }

    /**
     * Collects every property whose name has the option prefix and drops a prefix-length head from
     * each name. Entry order follows stringPropertyNames, which promises no particular order.
     */
    private static Map<String, String> readOptions(Properties properties) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(constants[10])) {
                options.put(
                    key.substring(constants[7].length()),
                    properties.getProperty(key)
                );
            }
        }
        return options;
    }
}
