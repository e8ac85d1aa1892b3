package com.dalteria.api.web.ui.merchandising;

public final class MerchandisingDirectives$HideAssignment {
    public final String ruleId;

    public MerchandisingDirectives$HideAssignment(String ruleId) {
        this.ruleId = ruleId;
    }
}
