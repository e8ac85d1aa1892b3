package com.dalteria.api.web.ui.merchandising;

public final class MerchandisingDirectives$PinAssignment {
    public final String ruleId;
    public final String productId;
    public final int position;

    public MerchandisingDirectives$PinAssignment(String ruleId, String productId, int position) {
        this.ruleId = ruleId;
        this.productId = productId;
        this.position = position;
    }
}
