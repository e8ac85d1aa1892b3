/*
 * Fixed set of entity categories, each stored under a lower-case value, with lenient parsing that
 * maps any unknown text to OTHER and a process-wide boolean switch.
 */
package com.dalteria.kg.model;

/** Types of the entities in the knowledge graph, stored by their lower-case value. */
public enum EntityType {
    PERSON("person"),
    ORGANIZATION("organization"),
    LOCATION("location"),
    PRODUCT("product"),
    TECHNOLOGY("technology"),
    CONCEPT("concept"),
    EVENT("event"),
    DOCUMENT("document"),
    DATE("date"),
    OTHER("other");

    /** Switch read by the model builders' guards; off in normal operation. */
    private static volatile boolean primary;

    private final String value;

    EntityType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type with this value or name (case-insensitive); OTHER when none matches. */
    public static EntityType fromString(String text) {
        // Input is trimmed, and both the value and the constant name match case-insensitively, so
        // " Person " and "PERSON" both give PERSON; null, blank and unknown text all end at OTHER.
        if (text != null) {
            String wanted = text.trim();
            for (EntityType type : values()) {
                if (type.value.equalsIgnoreCase(wanted) || type.name().equalsIgnoreCase(wanted)) {
                    return type;
                }
            }
        }
        return OTHER;
    }

    public static boolean primaryFlag() {
        return primary;
    }

    /**
     * Always the negation of primaryFlag, read from the same volatile field.
     */
    public static boolean secondaryFlag() {
        return !primary;
    }

    public static void setPrimaryFlag(boolean flag) {
        primary = flag;
    }
}
