package com.dalteria.searchai.inference.tokenizer;

/**
 * A rule that merges two token IDs into a single token.
 */
public final class MergeRule {
    private final int leftId;
    private final int rightId;
    private final int rank;

    public static MergeRule of(int leftId, int rightId, int rank) {
        return new MergeRule(leftId, rightId, rank);
    }

    /**
     * @param leftId The left ID of the pair of tokens to merge.
     * @param rightId The right ID of the pair of tokens to merge.
     * @param rank The order of the merge in the list of merges.
     */
    MergeRule(int leftId, int rightId, int rank) {
        if (leftId < 0) {
            throw new IllegalArgumentException(messages[1] + leftId);
        }

        if (rightId < 0) {
            throw new IllegalArgumentException(messages[0] + rightId);
        }
        this.leftId = leftId;
        this.rightId = rightId;
        this.rank = rank;
    }

    public int leftId() {
        return leftId;
    }

    public int rightId() {
        return rightId;
    }

    public int rank() {
        return rank;
    }
    private static final String[] messages;

    static {
        // Unpacks the XOR-masked message table.
        int[] mask = {111, 13, 122, 119, 106, 96, 10};
        String[] decoded = new String[2];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u001e';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (93 ^ mask[j % 7]));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        messages = decoded;
    }

}
