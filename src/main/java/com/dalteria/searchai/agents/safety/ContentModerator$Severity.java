package com.dalteria.searchai.agents.safety;

/** How harmful flagged content is, from none to critical (in increasing order). */
public enum ContentModerator$Severity {
    NONE, LOW, MEDIUM, HIGH, CRITICAL
}
