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
    List<AgentCard$AuthMethod> authMethods = new ArrayList<>();

    private String defaultAuthMethod;

    // Metadata
    Map<String, Object> metadata = new HashMap<>();

    // Capabilities
    boolean supportsStreaming = true;

    boolean supportsAsync = true;

    int maxInputLength = 100000;

    // Rate limiting
    AgentCard$RateLimits rateLimits;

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
     * @return AgentCard$Builder instance
     */
    public static AgentCard$Builder builder() {
      return new AgentCard$Builder();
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
            map.put(strings[16], authMethods.stream().map(AgentCard$AuthMethod::toMap).toList());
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

    public List<AgentCard$AuthMethod> getAuthMethods() { return authMethods; }

    public void setAuthMethods(List<AgentCard$AuthMethod> methods) { this.authMethods = methods; }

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

    public AgentCard$RateLimits getRateLimits() { return rateLimits; }

    public void setRateLimits(AgentCard$RateLimits limits) { this.rateLimits = limits; }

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

        private List<AgentCard$Parameter> inputParameters = new ArrayList<>();

        private List<AgentCard$Parameter> outputParameters = new ArrayList<>();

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

        public List<AgentCard$Parameter> getInputParameters() { return inputParameters; }

        public void setInputParameters(List<AgentCard$Parameter> params) { this.inputParameters = params; }

        public List<AgentCard$Parameter> getOutputParameters() { return outputParameters; }

        public void setOutputParameters(List<AgentCard$Parameter> params) { this.outputParameters = params; }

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
                if (!empty) map.put(strings[0], inputParameters.stream().map(AgentCard$Parameter::toMap).toList());
                empty = outputParameters.isEmpty();
            }
            if (loggers != null) {
                if (!empty) map.put(strings[3], outputParameters.stream().map(AgentCard$Parameter::toMap).toList());
                empty = examples.isEmpty();
            }
            if (!empty) map.put(strings[6], examples);
            return map;
        }
    }
}
