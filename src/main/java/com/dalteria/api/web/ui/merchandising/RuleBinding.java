package com.dalteria.api.web.ui.merchandising;

/** Pairs a rule with a key id and key value. */
final class RuleBinding {
    final MerchandisingRule rule;
    final String            keyId;
    final String            keyValue;
    RuleBinding(MerchandisingRule rule, String keyId, String keyValue) {
        this.rule     = rule;
        this.keyId    = keyId;
        this.keyValue = keyValue;
    }
}
