package com.dalteria.searchai.agents.a2a;

import com.dalteria.index.SBLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgentCard$Skill implements Serializable {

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

    public AgentCard$Skill() {
    }

    public AgentCard$Skill(String id, String name, String description) {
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
