package com.dalteria.searchai.agents.a2a;

import com.dalteria.index.SBLogger;

public class AgentCard$Builder {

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

    public AgentCard$Builder agentId(String id) { card.agentId = id; return this; }

    public AgentCard$Builder name(String name) { card.name = name; return this; }

    public AgentCard$Builder description(String desc) { card.description = desc; return this; }

    public AgentCard$Builder version(String version) { card.version = version; return this; }

    public AgentCard$Builder provider(String provider) { card.provider = provider; return this; }

    public AgentCard$Builder url(String url) { card.url = url; return this; }

    public AgentCard$Builder addSkill(AgentCard.Skill skill) { card.skills.add(skill); return this; }

    public AgentCard$Builder addSkill(String id, String name, String description) {
        card.skills.add(new AgentCard.Skill(id, name, description));
        return this;
    }

    public AgentCard$Builder addAuthMethod(AgentCard$AuthMethod auth) { card.authMethods.add(auth); return this; }

    public AgentCard$Builder supportsStreaming(boolean supports) { card.supportsStreaming = supports; return this; }

    public AgentCard$Builder supportsAsync(boolean supports) { card.supportsAsync = supports; return this; }

    public AgentCard$Builder maxInputLength(int length) { card.maxInputLength = length; return this; }

    public AgentCard$Builder rateLimits(AgentCard$RateLimits limits) { card.rateLimits = limits; return this; }

    public AgentCard$Builder metadata(String key, Object value) { card.metadata.put(key, value); return this; }

    public AgentCard build() {
        SBLogger[] loggers = A2ATask.isLoggers();
        // Fall back to API key authentication when no method was added
        if (loggers != null && card.authMethods.isEmpty()) {
            card.authMethods.add(AgentCard$AuthMethod.apiKey(defaultHeaderName));
        }
        return card;
    }
}
