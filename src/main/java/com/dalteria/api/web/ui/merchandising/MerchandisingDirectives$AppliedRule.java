package com.dalteria.api.web.ui.merchandising;

public final class MerchandisingDirectives$AppliedRule {
    public final String ruleId;
    public final String name;
    public final String ruleType;

    /** How the rule matched; null when not given. */
    public final String matchedBy;
    /** The term that caused the match; null when not given. */
    public final String matchedTerm;

    public MerchandisingDirectives$AppliedRule(String ruleId, String name, String ruleType,
            String matchedBy, String matchedTerm) {
        this.ruleId = ruleId;
        this.name = name;
        this.ruleType = ruleType;
        this.matchedBy = matchedBy;
        this.matchedTerm = matchedTerm;
    }

    // Constructor without match details.
    public MerchandisingDirectives$AppliedRule(String ruleId, String name, String ruleType) {
        this(ruleId, name, ruleType, null, null);
    }

    public String getRuleId()      { return ruleId; }
    public String getName()        { return name; }
    public String getRuleType()    { return ruleType; }
    public String getMatchedBy()   { return matchedBy; }
    public String getMatchedTerm() { return matchedTerm; }
}
