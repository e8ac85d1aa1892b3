package com.dalteria.security.providers.common;

import com.dalteria.index.CollectionManager;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;

/** Reads and writes the YAML configuration files of the identity providers under the web app's WEB-INF folder. */
public final class ProviderConfigFiles {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ProviderConfigFiles() {
    }

    public static String path(String fileName) {
        return CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + fileName;
    }

    /** @throws SecurityProviderException configNotFound when the file is missing, CONFIG_INVALID when it cannot be read */
    public static <T> T load(String fileName, Class<T> type, SecurityProviderType provider) {
        File file = new File(path(fileName));
        if (!file.exists()) {
            throw SecurityProviderException.configNotFound(provider, file.getPath());
        }
        try {
            return YAML.readValue(file, type);
        } catch (Exception e) {
            throw new SecurityProviderException(SecurityProviderException.CONFIG_INVALID, "Cannot read " + file.getPath() + ": " + e.getMessage(), provider, e);
        }
    }

    public static void save(Object config, String fileName, SecurityProviderType provider) {
        try {
            YAML.writeValue(new File(path(fileName)), config);
        } catch (Exception e) {
            throw new SecurityProviderException(SecurityProviderException.CONFIG_INVALID, "Cannot write " + path(fileName) + ": " + e.getMessage(), provider, e);
        }
    }
}
