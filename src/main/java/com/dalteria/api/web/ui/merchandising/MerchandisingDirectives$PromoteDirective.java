package com.dalteria.api.web.ui.merchandising;

import java.util.Collections;
import java.util.List;

public final class MerchandisingDirectives$PromoteDirective {
    public final String ruleId;
    public final String name;
    public final List<MerchandisingDirectives$BoostSpec> boosts;
    public final List<String> targetProductIds;

    public MerchandisingDirectives$PromoteDirective(String ruleId, String name, List<MerchandisingDirectives$BoostSpec> boosts,
             List<String> targetProductIds) {
        this.ruleId = ruleId;
        this.name = name;
        this.boosts = boosts == null ? Collections.emptyList() : boosts;
        this.targetProductIds = targetProductIds == null ? Collections.emptyList() : targetProductIds;
    }
}
