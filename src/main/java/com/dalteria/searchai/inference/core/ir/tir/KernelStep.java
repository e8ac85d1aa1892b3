/*
 * An immutable record pairing a TIRGraph with its list of ScheduleInputRef inputs and one output
 * ValueId. Its canonical constructor requires all three to be non-null and stores a private
 * unmodifiable copy of the input list.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public record KernelStep(TIRGraph graph,
                         List<ScheduleInputRef> inputs,
                         ValueId output) {
    /**
     * Entries are looked up by index. Entry 0 is the output message, entry 1 is for the graph and
     * entry 2 is for inputs.
     */
    private static final String[] errorMessages;

    // Decodes the message table: length-prefixed chunks, each XOR-ed with a rotating key.
    static {
        String[] strings = new String[3];
        int next = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = 6;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 16;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 17;
                        break;
                    case 4:
                        key = 99;
                        break;
                    case 5:
                        key = 104;
                        break;
                    default:
                        key = 92;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (93 ^ key));
            }
            strings[next++] = new String(chars).intern();
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            break;
        }

        errorMessages = strings;
    }

    /**
     * The checks run in order: graph, then inputs, then output. When several arguments are null,
     * the graph message is the one reported.
     */
    public KernelStep(TIRGraph graph, List<ScheduleInputRef> inputs, ValueId output) {
        this.graph = Objects.requireNonNull(graph, errorMessages[1]);
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // show through, and the inputs() accessor returns a list that cannot be modified.
        this.inputs = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(inputs, errorMessages[2])));
        this.output = Objects.requireNonNull(output, errorMessages[0]);
    }
}
