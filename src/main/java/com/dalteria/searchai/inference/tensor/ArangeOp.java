package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Environment;
import com.dalteria.searchai.inference.core.memory.MemoryHelpers;
import com.dalteria.searchai.inference.core.memory.MemoryView;

import java.util.List;
import java.util.Map;
import java.util.Objects;

record ArangeOp(long count, Device device) implements Operation {

    public ArangeOp {
        if (count < 0) {
            throw new IllegalArgumentException(messages[2] + count);
        }
        Objects.requireNonNull(device, messages[1]);
    }


    @Override
    public List<Tensor> inputs() {
        return List.of();
    }

    @Override
    public Map<String, Object> attributes() {
        return Map.of(
                messages[0], count,
                messages[3], DataType.I64
        );
    }

    @Override
    public MemoryView<?> execute() {
        var domain = Environment.memoryDomainFor(this.device);
        return MemoryHelpers.arange(domain, DataType.I64, count);
    }
    private static final String[] messages;

    static {
        // Unpacks the XOR-masked message table, stored in two packed parts.
        int[] mask = {101, 71, 70, 7, 94, 92, 38};
        String[] decoded = new String[4];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 99;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '!';
            position = -1;
            key = 52;
            lastPart = true;
        }
        messages = decoded;
    }

}
