package com.dalteria.api.web.ui.merchandising;

public final class MerchandisingDirectives$BoostSpec {
    public final String field;
    public final String value;
    public final int weight;
    public final double factor;

    public MerchandisingDirectives$BoostSpec(String field, String value, int weight, double factor) {
        this.field = field;
        this.value = value;
        this.weight = weight;
        this.factor = factor;
    }
}
