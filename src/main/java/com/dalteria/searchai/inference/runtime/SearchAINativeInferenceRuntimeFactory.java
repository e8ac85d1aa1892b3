/*
 * Builds and starts a native inference runtime for a config. create asks ResourceGate whether
 * inference can run and on which backend, then builds and starts the CUDA or CPU runtime. If a
 * CUDA start fails while the configured backend is AUTO, it logs a warning, checks CPU
 * availability again and starts a CPU runtime instead. Message prefixes for errors and the warning
 * come from a table that the static initializer fills once. evaluate runs the same availability
 * check without building anything.
 */
package com.dalteria.searchai.inference.runtime;

import com.dalteria.searchai.inference.NativeInferenceBackend;
import com.dalteria.searchai.inference.NativeInferenceException;
import com.dalteria.searchai.inference.SearchAINativeInferenceRuntime;
import com.dalteria.searchai.inference.config.NativeInferenceConfig;
import com.dalteria.searchai.inference.hardware.NativeInferenceAvailability;
import com.dalteria.searchai.inference.hardware.ResourceGate;
import com.dalteria.searchai.inference.runtime.cpu.CpuNativeInferenceRuntime;
import com.dalteria.searchai.inference.runtime.cuda.CudaNativeInferenceRuntime;

import java.util.logging.Logger;

public final class SearchAINativeInferenceRuntimeFactory {
    private static final Logger logger = Logger.getLogger(SearchAINativeInferenceRuntimeFactory.class.getName());
    /**
     * Filled once by the static block and read by index in create, which uses slots 0 to 4.
     */
    private static final String[] MESSAGES;

    static {
        // Two encoded blobs of length-prefixed chunks; each blob's first chunk length is given here.
        String[] messages = new String[5];
        int count = 0;
        String blob = "";
        // The first chunk's length is fixed here as a char code, and each later length is read
        // from the blob itself.
        int chunkLength = 'M';
        int seed = 40;
        int offset = 0;
        boolean lastBlob = false;
        while (true) {
            // Each pass decodes one chunk into the next slot, and count is never reset, so the
            // second blob's chunks follow the first blob's in the array.
            messages[count++] = decode(blob.substring(offset, offset + chunkLength), seed);
            offset += chunkLength;
            // If characters remain, the next one holds the following chunk's length, and offset
            // moves past it to that chunk's start.
            if (offset < blob.length()) {
                chunkLength = blob.charAt(offset);
                offset++;
                continue;
            }
            // The first time a blob runs out, the loop switches to the second blob with its own
            // first length and seed; the second time, it stops.
            if (lastBlob) {
                break;
            }
            blob = "";
            chunkLength = '\u001d';
            seed = 61;
            offset = 0;
            lastBlob = true;
        }
        MESSAGES = messages;
    }

    /**
     * XORs each char with seed XOR a key picked by position mod 7, so position 7 reuses position
     * 0's key; for example, seed 40 at position 0 gives mask 40^112 = 88.
     */
    private static String decode(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 59;
                    break;
                case 4:
                    key = 92;
                    break;
                case 5:
                    key = 110;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ key));
        }
        return new String(chars).intern();
    }

    public SearchAINativeInferenceRuntime create(NativeInferenceConfig config) throws NativeInferenceException {
        // If the gate reports the backend unavailable, its reason becomes the exception message
        // and no runtime is built.
        NativeInferenceAvailability availability = new ResourceGate().evaluate(config);
        if (!availability.available()) {
            throw new NativeInferenceException(availability.reason());
        }
        // Any backend other than CUDA or CPU ends in an exception.
        SearchAINativeInferenceRuntime runtime = switch (availability.backend()) {
            case CUDA -> new CudaNativeInferenceRuntime(config, availability);
            case CPU -> new CpuNativeInferenceRuntime(config, availability);
            default -> throw new NativeInferenceException(MESSAGES[1] + availability.reason());
        };
        try {
            runtime.start();
            return runtime;
        } catch (NativeInferenceException | RuntimeException e) {
            // Only a CUDA start failure under AUTO falls back to the CPU runtime.
            if (availability.backend() == NativeInferenceBackend.CUDA
                    && config.backend() == NativeInferenceBackend.AUTO) {
                // After the warning, control falls through to the CPU fallback below.
                logger.warning(MESSAGES[0] + e.getMessage());
            } else {
                // All other failures propagate: a NativeInferenceException is rethrown unchanged,
                // and a RuntimeException is wrapped with its cause kept.
                if (e instanceof NativeInferenceException) {
                    throw (NativeInferenceException) e;
                }
                throw new NativeInferenceException(MESSAGES[3] + e.getMessage(), e);
            }
            // The CPU check is forced here because the first evaluation chose CUDA.
            NativeInferenceAvailability cpuAvailability = new ResourceGate().evaluate(config, NativeInferenceBackend.CPU);
            if (!cpuAvailability.available()) {
                // The message combines the CUDA start error with the reason CPU is unavailable.
                throw new NativeInferenceException(MESSAGES[2] + e.getMessage() + MESSAGES[4] + cpuAvailability.reason(), e);
            }
            SearchAINativeInferenceRuntime cpuRuntime = new CpuNativeInferenceRuntime(config, cpuAvailability);
            // A failure here is not caught and propagates out of create.
            cpuRuntime.start();
            return cpuRuntime;
        }
    }

    /**
     * Uses a new ResourceGate on each call, the same check create makes first.
     */
    public NativeInferenceAvailability evaluate(NativeInferenceConfig config) {
        return new ResourceGate().evaluate(config);
    }
}
