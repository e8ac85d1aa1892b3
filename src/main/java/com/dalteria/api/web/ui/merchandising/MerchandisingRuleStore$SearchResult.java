package com.dalteria.api.web.ui.merchandising;

import java.util.ArrayList;
import java.util.List;

public class MerchandisingRuleStore$SearchResult {
        public long total = 0;
        public List<MerchandisingRule> rules = new ArrayList<>();
}
