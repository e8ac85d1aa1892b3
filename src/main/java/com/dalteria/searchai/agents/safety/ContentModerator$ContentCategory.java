package com.dalteria.searchai.agents.safety;

/** Kinds of content the moderator flags. */
public enum ContentModerator$ContentCategory {
    SAFE, SPAM, VIOLENCE, PROMPT_INJECTION, DATA_EXFILTRATION
}
