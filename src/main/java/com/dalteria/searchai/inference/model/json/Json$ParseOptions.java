package com.dalteria.searchai.inference.model.json;

/**
 * Centralised parsing policy decisions.
 */
public final class Json$ParseOptions {
    /**
     * Default nesting depth limit.
     */
    public static final int DEFAULT_MAX_DEPTH = 1000;
    private final boolean decimalsAsBigDecimal;
    private final int maxDepth;
    private final boolean failOnDuplicateKeys;
    private static final String maxDepthMessage;

    static {
        char[] chars = "".toCharArray();
        int key = 58;
        int index = 0;

        // Decodes the obfuscated message in place.
        while (chars.length > index) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 77;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 59;
                    break;
                case 4:
                    mask = 30;
                    break;
                case 5:
                    mask = 45;
                    break;
                default:
                    mask = 69;
            }

            chars[index] = (char) (chars[index] ^ (key ^ mask));
            ++index;
        }

        maxDepthMessage = new String(chars).intern();
    }

    /**
     * Private constructor used by the fluent builder-style methods.
     */
    private Json$ParseOptions(boolean decimalsAsBigDecimal, int maxDepth, boolean failOnDuplicateKeys) {
        this.decimalsAsBigDecimal = decimalsAsBigDecimal;
        this.maxDepth = maxDepth;
        this.failOnDuplicateKeys = failOnDuplicateKeys;
    }

    /**
     * Returns the default parse policy: exact decimals, depth limit {@value #DEFAULT_MAX_DEPTH}, and
     * duplicate-key rejection disabled.
     */
    public static Json$ParseOptions defaults() {
        return new Json$ParseOptions(true, 1000, false);
    }

    /**
     * Returns a copy with exact decimal handling enabled or disabled.
     */
    public Json$ParseOptions decimalsAsBigDecimal(boolean enabled) {
        return new Json$ParseOptions(enabled, this.maxDepth, this.failOnDuplicateKeys);
    }

    /**
     * Returns a copy with a custom nesting limit.
     */
    public Json$ParseOptions maxDepth(int depth) {
        if (depth <= 0) {
            throw new IllegalArgumentException(maxDepthMessage);
        } else {
            return new Json$ParseOptions(this.decimalsAsBigDecimal, depth, this.failOnDuplicateKeys);
        }
    }

    /**
     * Returns a copy with duplicate-key behaviour either tolerated or rejected.
     */
    public Json$ParseOptions failOnDuplicateKeys(boolean enabled) {
        return new Json$ParseOptions(this.decimalsAsBigDecimal, this.maxDepth, enabled);
    }

    /**
     * Whether decimal values are kept exact.
     */
    public boolean decimalsAsBigDecimal() {
        return this.decimalsAsBigDecimal;
    }

    /**
     * Maximum allowed nesting depth.
     */
    public int maxDepth() {
        return this.maxDepth;
    }

    /**
     * Whether duplicate keys inside an object should fail parsing.
     */
    public boolean failOnDuplicateKeys() {
        return this.failOnDuplicateKeys;
    }
}
