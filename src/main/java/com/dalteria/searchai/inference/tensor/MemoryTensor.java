/*
 * Presents an already-materialized memory view as a tensor. The data type and layout come straight
 * from the view, the device comes from the view's underlying memory, and materialize hands back
 * that same view. The tensor reports itself as backed and never offers a constant. toString places
 * the data type, shape, layout and device between four fixed text fragments, which the static
 * initializer fills in through decode.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.memory.MemoryView;

import java.util.Objects;
import java.util.Optional;

final class MemoryTensor extends TensorBase {
    /**
     * This view supplies every property. The constructor rejects null, so each accessor can
     * dereference it without a check.
     */
    private final MemoryView<?> view;

    MemoryTensor(MemoryView<?> view) {
        this.view = Objects.requireNonNull(view);
    }

    @Override
    public DataType dataType() {
        return view.dataType();
    }

    @Override
    public Layout layout() {
        return view.layout();
    }

    @Override
    public Device device() {
        return view.memory().device();
    }

    @Override
    public MemoryView<?> materialize() {
        return view;
    }

    @Override
    boolean isBacked() {
        // Always true because memory exists from construction on, in contrast to NodeTensor, which
        // answers false.
        return true;
    }

    @Override
    Optional<Operation> asConstant() {
        return Optional.empty();
    }

    @Override
    public String toString() {

        // The fragments are read in the order 2, 0, 3, 1, so the table must hold at least four
        // entries in the positions the static initializer writes them.
        return parts[2] + dataType() + parts[0] + layout().shape() + parts[3] + layout() + parts[1] + device() + "";

    }

    /**
     * Assigned once, in the static initializer. Entries are read by position, so their order is
     * part of the toString format.
     */
    private static final String[] parts;

    // Text fragments are stored masked in two length-prefixed tables and unmasked at class load.
    static {

        String[] arr = new String[4];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = '\b';
        int key = 80;
        boolean secondBlob = false;
        int position = -1;
        // Each chunk after the first is preceded by one char giving its length. With a first
        // length of 8, the chunk spans 0..7, position lands on 8 where the next length char sits,
        // and the next pass's increment starts that chunk at 9. When the first table runs out, the
        // loop resets for the second table with its own key and first length, then stops after the
        // second.
        while (true) {
            position++;
            arr[count++] = decode(blob.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            chunkLength = ',';
            position = -1;
            key = 12;
            secondBlob = true;
        }

        parts = arr;

    }

    /**
     * XORs each char with key ^ mask, where the mask repeats every seven positions. With key 80,
     * index 8 uses 8 % 7 = 1, giving mask 85, so that char is XORed with 80 ^ 85 = 5. Interning
     * makes equal results share one instance.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 94;
                    break;
                case 3:
                    mask = 58;
                    break;
                case 4:
                    mask = 56;
                    break;
                case 5:
                    mask = 102;
                    break;
                default:
                    mask = 102;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
