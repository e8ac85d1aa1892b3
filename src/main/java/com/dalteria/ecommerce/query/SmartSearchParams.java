package com.dalteria.ecommerce.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Personalisation inputs of a product search: boost rules "field:value^weight" (weight 1 when absent) and the
 * shopper's email.
 */
public class SmartSearchParams {

    private static final Pattern BOOST = Pattern.compile("^\\s*([^:=^]+)[:=]([^^]+?)\\s*(?:\\^\\s*([0-9]*\\.?[0-9]+))?\\s*$");

    private List<String> boostFields = new ArrayList<>();
    private String email;

    public void setBoostFields(List<String> boostFields) {
        this.boostFields = boostFields == null ? new ArrayList<>() : boostFields;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** Sum of the weights of the boost rules whose field has the rule's value (case ignored); bad rules are skipped. */
    public double boostFor(Map<String, String> attributes) {
        double boost = 0;
        for (String rule : boostFields) {
            Matcher m = rule == null ? null : BOOST.matcher(rule);
            if (m != null && m.matches()
                    && m.group(2).trim().equalsIgnoreCase(attributes.get(m.group(1).trim().toLowerCase(Locale.ROOT)))) {
                boost += m.group(3) == null ? 1.0 : Double.parseDouble(m.group(3));
            }
        }
        return boost;
    }
}
