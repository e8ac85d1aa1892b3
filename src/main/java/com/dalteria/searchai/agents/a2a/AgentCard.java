package com.dalteria.searchai.agents.a2a;

import com.dalteria.index.SBLogger;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Agent Card for A2A (Agent-to-Agent) communication.
 * Describes agent capabilities, skills, and communication requirements.
 */
public class AgentCard implements Serializable {

    private static final long serialVersionUID = 1L;

    String agentId;

    String name;

    String description;

    String version;

    String provider;

    String url;

    List<AgentCard.Skill> skills = new ArrayList<>();

    // Communication requirements
    private List<String> inputContentTypes = new ArrayList<>(List.of(new String[]{strings[4], strings[19]}));

    private List<String> outputContentTypes = new ArrayList<>(List.of(new String[]{strings[15], strings[10]}));

    // Authentication
    List<AuthMethod> authMethods = new ArrayList<>();

    private String defaultAuthMethod;

    // Metadata
    Map<String, Object> metadata = new HashMap<>();

    // Capabilities
    boolean supportsStreaming = true;

    boolean supportsAsync = true;

    int maxInputLength = 100000;

    // Rate limiting
    RateLimits rateLimits;

    private Instant updatedAt = Instant.now();

    private static final String[] strings;

    static {
        String[] decoded = new String[25];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0012';
        int position = -1;
        outer:
        while (true) {
            int key = 77;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 15;
                            break;
                        case 1:
                            mask = 104;
                            break;
                        case 2:
                            mask = 6;
                            break;
                        case 3:
                            mask = 49;
                            break;
                        case 4:
                            mask = 41;
                            break;
                        case 5:
                            mask = 10;
                            break;
                        default:
                            mask = 124;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0007';
                        position = -1;
                        break;
                }
                key = 49;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    public AgentCard() {
    }

    /**
     * Create a builder.
     *
     * @return Builder instance
     */
    public static Builder builder() {
      return new Builder();
    }

    /**
     * Convert to Map for serialization.
     *
     * @return Map representation
     */
    public Map<String, Object> toMap() {
        SBLogger[] loggers = A2ATask.isLoggers();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(strings[23], agentId);
        map.put(strings[22], name);
        map.put(strings[24], description);
        map.put(strings[5], version);
        String optional = provider;
        if (loggers != null) {
            if (optional != null) map.put(strings[11], provider);
            map.put(strings[3], url);
            map.put(strings[9], skills.stream().map(AgentCard.Skill::toMap).toList());
            map.put(strings[6], inputContentTypes);
            map.put(strings[0], outputContentTypes);
            map.put(strings[16], authMethods.stream().map(AuthMethod::toMap).toList());
            optional = defaultAuthMethod;
        }
        if (optional != null) map.put(strings[2], defaultAuthMethod);
        Map<String, Object> caps = new LinkedHashMap<>();
        caps.put(strings[7], supportsStreaming);
        caps.put(strings[1], supportsAsync);
        caps.put(strings[17], maxInputLength);
        map.put(strings[20], caps);
        if (loggers != null && rateLimits != null) {
            map.put(strings[18], rateLimits.toMap());
        }
        if (loggers != null && !metadata.isEmpty()) {
            map.put(strings[21], metadata);
        }
        String updated;
        if (loggers != null) {
            updated = updatedAt != null ? updatedAt.toString() : null;
        } else {
            updated = updatedAt.toString();
        }
        map.put(strings[12], updated);
        if (loggers == null) {
            SBLogger.update(new String[1]);
        }
        return map;
    }

    public String getAgentId() { return agentId; }

    public void setAgentId(String id) { this.agentId = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String desc) { this.description = desc; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public String getProvider() { return provider; }

    public void setProvider(String provider) { this.provider = provider; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public List<AgentCard.Skill> getSkills() { return skills; }

    public void setSkills(List<AgentCard.Skill> skills) { this.skills = skills; }

    public List<String> getInputContentTypes() { return inputContentTypes; }

    public void setInputContentTypes(List<String> types) { this.inputContentTypes = types; }

    public List<String> getOutputContentTypes() { return outputContentTypes; }

    public void setOutputContentTypes(List<String> types) { this.outputContentTypes = types; }

    public List<AuthMethod> getAuthMethods() { return authMethods; }

    public void setAuthMethods(List<AuthMethod> methods) { this.authMethods = methods; }

    public String getDefaultAuthMethod() { return defaultAuthMethod; }

    public void setDefaultAuthMethod(String method) { this.defaultAuthMethod = method; }

    public Map<String, Object> getMetadata() { return metadata; }

    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }

    public boolean isSupportsStreaming() { return supportsStreaming; }

    public void setSupportsStreaming(boolean supports) { this.supportsStreaming = supports; }

    public boolean isSupportsAsync() { return supportsAsync; }

    public void setSupportsAsync(boolean supports) { this.supportsAsync = supports; }

    public int getMaxInputLength() { return maxInputLength; }

    public void setMaxInputLength(int length) { this.maxInputLength = length; }

    public RateLimits getRateLimits() { return rateLimits; }

    public void setRateLimits(RateLimits limits) { this.rateLimits = limits; }

    public Instant getUpdatedAt() { return updatedAt; }

    public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }

    @Override
    public String toString() {
        return strings[14] + agentId + strings[8] + name + strings[13] + skills.size() + "";
    }

    public static class Skill implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;

        private String name;

        private String description;

        private List<String> tags = new ArrayList<>();

        private List<Parameter> inputParameters = new ArrayList<>();

        private List<Parameter> outputParameters = new ArrayList<>();

        private List<String> examples = new ArrayList<>();

        private static final String[] strings;

        static {
            String[] decoded = new String[7];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u000f';
            int position = -1;
            outer:
            while (true) {
                int key = 83;
                position++;
                String chunk = data.substring(position, position + chunkLength);
                int stage = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 81;
                                break;
                            case 1:
                                mask = 113;
                                break;
                            case 2:
                                mask = 124;
                                break;
                            case 3:
                                mask = 65;
                                break;
                            case 4:
                                mask = 92;
                                break;
                            case 5:
                                mask = 113;
                                break;
                            default:
                                mask = 38;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                break;
                            }
                            strings = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = '\u000b';
                            position = -1;
                            break;
                    }
                    key = 64;
                    position++;
                    chunk = data.substring(position, position + chunkLength);
                    stage = 0;
                }
            }
        }

        public Skill() {
        }

        public Skill(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        public String getId() { return id; }

        public void setId(String id) { this.id = id; }

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public String getDescription() { return description; }

        public void setDescription(String desc) { this.description = desc; }

        public List<String> getTags() { return tags; }

        public void setTags(List<String> tags) { this.tags = tags; }

        public List<Parameter> getInputParameters() { return inputParameters; }

        public void setInputParameters(List<Parameter> params) { this.inputParameters = params; }

        public List<Parameter> getOutputParameters() { return outputParameters; }

        public void setOutputParameters(List<Parameter> params) { this.outputParameters = params; }

        public List<String> getExamples() { return examples; }

        public void setExamples(List<String> examples) { this.examples = examples; }

        public Map<String, Object> toMap() {
            SBLogger[] loggers = A2ATask.isLoggers();
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(strings[2], id);
            map.put(strings[4], name);
            map.put(strings[5], description);
            boolean empty = tags.isEmpty();
            if (loggers != null) {
                if (!empty) map.put(strings[1], tags);
                empty = inputParameters.isEmpty();
            }
            if (loggers != null) {
                if (!empty) map.put(strings[0], inputParameters.stream().map(Parameter::toMap).toList());
                empty = outputParameters.isEmpty();
            }
            if (loggers != null) {
                if (!empty) map.put(strings[3], outputParameters.stream().map(Parameter::toMap).toList());
                empty = examples.isEmpty();
            }
            if (!empty) map.put(strings[6], examples);
            return map;
        }
    }

    public static class AuthMethod implements Serializable {

        private static final long serialVersionUID = 1L;

        private String type;

        private String name;

        private String description;

        private Map<String, String> config = new HashMap<>();

        private static final String[] strings;

        static {
            String[] decoded = new String[14];
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            char chunkLength = '\u0007';
            int position = -1;
            outer:
            while (true) {
                int key = 94;
                position++;
                String chunk = data.substring(position, position + chunkLength);
                int stage = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 85;
                                break;
                            case 1:
                                mask = 10;
                                break;
                            case 2:
                                mask = 8;
                                break;
                            case 3:
                                mask = 119;
                                break;
                            case 4:
                                mask = 102;
                                break;
                            case 5:
                                mask = 60;
                                break;
                            default:
                                mask = 99;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                break;
                            }
                            strings = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = '\u0006';
                            position = -1;
                            break;
                    }
                    key = 68;
                    position++;
                    chunk = data.substring(position, position + chunkLength);
                    stage = 0;
                }
            }
        }

        public AuthMethod() {
        }

        public AuthMethod(String type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Create API Key auth method.
         *
         * @param headerName header name for the key
         * @return AuthMethod instance
         */
        public static AuthMethod apiKey(String headerName) {
            AuthMethod auth = new AuthMethod(strings[0], strings[6]);
            auth.description = strings[11];
            auth.config.put(strings[8], headerName);
            return auth;
        }

        /**
         * Create Bearer Token auth method.
         *
         * @return AuthMethod instance
         */
        public static AuthMethod bearer() {
            AuthMethod auth = new AuthMethod(strings[12], strings[10]);
            auth.description = strings[2];
            return auth;
        }

        /**
         * Create No Auth method.
         *
         * @return AuthMethod instance
         */
        public static AuthMethod none() {
            AuthMethod auth = new AuthMethod(strings[5], strings[1]);
            auth.description = strings[4];
            return auth;
        }

        public String getType() { return type; }

        public void setType(String type) { this.type = type; }

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public String getDescription() { return description; }

        public void setDescription(String desc) { this.description = desc; }

        public Map<String, String> getConfig() { return config; }

        public void setConfig(Map<String, String> config) { this.config = config; }

        public Map<String, Object> toMap() {
            SBLogger[] loggers = A2ATask.isLoggers();
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(strings[3], type);
            map.put(strings[9], name);
            if (loggers != null && description != null) map.put(strings[7], description);
            if (loggers != null && !config.isEmpty()) map.put(strings[13], config);
            return map;
        }
    }

    public static class Builder {

        private final AgentCard card = new AgentCard();

        private static final String defaultHeaderName;

        static {
            char[] chars = "".toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 118;
                        break;
                    case 1:
                        mask = 57;
                        break;
                    case 2:
                        mask = 83;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 68;
                        break;
                    case 5:
                        mask = 118;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (45 ^ mask));
            }
            defaultHeaderName = new String(chars).intern();
        }

        public Builder agentId(String id) { card.agentId = id; return this; }

        public Builder name(String name) { card.name = name; return this; }

        public Builder description(String desc) { card.description = desc; return this; }

        public Builder version(String version) { card.version = version; return this; }

        public Builder provider(String provider) { card.provider = provider; return this; }

        public Builder url(String url) { card.url = url; return this; }

        public Builder addSkill(AgentCard.Skill skill) { card.skills.add(skill); return this; }

        public Builder addSkill(String id, String name, String description) {
            card.skills.add(new AgentCard.Skill(id, name, description));
            return this;
        }

        public Builder addAuthMethod(AuthMethod auth) { card.authMethods.add(auth); return this; }

        public Builder supportsStreaming(boolean supports) { card.supportsStreaming = supports; return this; }

        public Builder supportsAsync(boolean supports) { card.supportsAsync = supports; return this; }

        public Builder maxInputLength(int length) { card.maxInputLength = length; return this; }

        public Builder rateLimits(RateLimits limits) { card.rateLimits = limits; return this; }

        public Builder metadata(String key, Object value) { card.metadata.put(key, value); return this; }

        public AgentCard build() {
            SBLogger[] loggers = A2ATask.isLoggers();
            // Fall back to API key authentication when no method was added
            if (loggers != null && card.authMethods.isEmpty()) {
                card.authMethods.add(AuthMethod.apiKey(defaultHeaderName));
            }
            return card;
        }
    }

    public static class Parameter implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;

        private String type;

        private String description;

        private boolean required;

        private Object defaultValue;

        private static final String[] strings;

        static {
            String[] decoded = new String[5];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u0004';
            int position = -1;
            outer:
            while (true) {
                int key = 70;
                position++;
                String chunk = data.substring(position, position + chunkLength);
                int stage = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 63;
                                break;
                            case 1:
                                mask = 124;
                                break;
                            case 2:
                                mask = 81;
                                break;
                            case 3:
                                mask = 14;
                                break;
                            case 4:
                                mask = 97;
                                break;
                            case 5:
                                mask = 27;
                                break;
                            default:
                                mask = 78;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                break;
                            }
                            strings = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = '\u000b';
                            position = -1;
                            break;
                    }
                    key = 32;
                    position++;
                    chunk = data.substring(position, position + chunkLength);
                    stage = 0;
                }
            }
        }

        public Parameter() {
        }

        public Parameter(String name, String type, String description, boolean required) {
            this.name = name;
            this.type = type;
            this.description = description;
            this.required = required;
        }

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public String getType() { return type; }

        public void setType(String type) { this.type = type; }

        public String getDescription() { return description; }

        public void setDescription(String desc) { this.description = desc; }

        public boolean isRequired() { return required; }

        public void setRequired(boolean required) { this.required = required; }

        public Object getDefaultValue() { return defaultValue; }

        public void setDefaultValue(Object val) { this.defaultValue = val; }

        public Map<String, Object> toMap() {
            SBLogger[] loggers = A2ATask.isLoggers();
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(strings[0], name);
            map.put(strings[4], type);
            map.put(strings[3], description);
            if (loggers != null) {
                map.put(strings[2], required);
                if (defaultValue != null) map.put(strings[1], defaultValue);
            }
            return map;
        }
    }

    public static class RateLimits implements Serializable {

        private static final long serialVersionUID = 1L;

        private int requestsPerMinute = 60;

        private int requestsPerHour = 1000;

        private int requestsPerDay = 10000;

        private int maxConcurrent = 10;

        private static final String[] strings;

        static {
            String[] decoded = new String[4];
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            char chunkLength = '\r';
            int position = -1;
            outer:
            while (true) {
                int key = 48;
                position++;
                String chunk = data.substring(position, position + chunkLength);
                int stage = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 51;
                                break;
                            case 1:
                                mask = 79;
                                break;
                            case 2:
                                mask = 88;
                                break;
                            case 3:
                                mask = 103;
                                break;
                            case 4:
                                mask = 70;
                                break;
                            case 5:
                                mask = 83;
                                break;
                            default:
                                mask = 82;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (key ^ mask));
                    }
                    String value = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                break;
                            }
                            strings = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = '\u0011';
                            position = -1;
                            break;
                    }
                    key = 100;
                    position++;
                    chunk = data.substring(position, position + chunkLength);
                    stage = 0;
                }
            }
        }

        public int getRequestsPerMinute() { return requestsPerMinute; }

        public void setRequestsPerMinute(int val) { this.requestsPerMinute = val; }

        public int getRequestsPerHour() { return requestsPerHour; }

        public void setRequestsPerHour(int val) { this.requestsPerHour = val; }

        public int getRequestsPerDay() { return requestsPerDay; }

        public void setRequestsPerDay(int val) { this.requestsPerDay = val; }

        public int getMaxConcurrent() { return maxConcurrent; }

        public void setMaxConcurrent(int val) { this.maxConcurrent = val; }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(strings[2], requestsPerMinute);
            map.put(strings[3], requestsPerHour);
            map.put(strings[1], requestsPerDay);
            map.put(strings[0], maxConcurrent);
            return map;
        }
    }
}
