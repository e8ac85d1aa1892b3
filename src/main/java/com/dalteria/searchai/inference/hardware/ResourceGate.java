/*
 * Checks, in a fixed order, whether local native inference can run: the Java version first, then
 * the model file, then the projector file when vision is enabled, then a CUDA probe, and finally
 * the requested backend. Each probed value goes into an insertion-ordered hardware map that
 * travels with every availability result, so a rejection still reports what was measured up to
 * that point. Map keys and message fragments are read from a string table built once in the static
 * initializer.
 */
package com.dalteria.searchai.inference.hardware;

import com.dalteria.searchai.inference.NativeInferenceBackend;
import com.dalteria.searchai.inference.config.NativeInferenceConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Decides whether native inference can run on this machine and records the hardware profile. */
public final class ResourceGate {
    /**
     * Filled once by the static initializer and read by fixed index, so reordering the table
     * changes every key and message that refers to it.
     */
    private static final String[] strings;

    // Decodes the string table used for hardware keys and messages.
    static {
        String[] decoded = new String[26];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        chunks:
        while (true) {
            int key = 75;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int ctr = 0; ctr < chars.length; ctr++) {
                    int mask;
                    // Each character is XORed with the chunk key combined with one of seven masks
                    // chosen by position mod 7; for example, with key 75 at position 0 the
                    // character is XORed with 75 ^ 122 = 49.
                    switch (ctr % 7) {
                        case 0:
                            mask = 122;
                            break;
                        case 1:
                            mask = 115;
                            break;
                        case 2:
                            mask = 124;
                            break;
                        case 3:
                            mask = 64;
                            break;
                        case 4:
                            mask = 91;
                            break;
                        case 5:
                            mask = 10;
                            break;
                        default:
                            mask = 46;
                            break;
                    }
                    chars[ctr] = (char) (chars[ctr] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((position += chunkLength) >= dataLength) {
                        break chunks;
                    }
                    // After a chunk, the position lands on a character that holds the next chunk's
                    // length.
                    chunkLength = data.charAt(position);
                } else {
                    decoded[count++] = value;
                    if ((position += chunkLength) < dataLength) {
                        chunkLength = data.charAt(position);
                        continue chunks;
                    }
                    // Once the first data source is used up, decoding switches to a second source
                    // with its own starting chunk length, and the key set below changes from 75 to
                    // 55.
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\u0011';
                    position = -1;
                }
                key = 55;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        strings = decoded;
    }


    /**
     * Any version below this is rejected before the file and GPU checks run.
     */
    private static final int MIN_JAVA_VERSION = 17;

    public NativeInferenceAvailability evaluate(NativeInferenceConfig config) {
        return evaluate(config, config.backend());
    }

    /**
     * Returns at the first failed check, and the map keeps only the keys added up to that point;
     * LinkedHashMap preserves the order in which the checks ran.
     */
    public NativeInferenceAvailability evaluate(NativeInferenceConfig config, NativeInferenceBackend requested) {
        Map<String, Object> hardware = new LinkedHashMap<>();
        int javaMajor = HardwareProbe.javaMajorVersion();
        int cpuCores = HardwareProbe.cpuCores();
        double ramGb = HardwareProbe.totalRamGb();
        double freeRamGb = HardwareProbe.freeRamGb();
        hardware.put(strings[18], javaMajor);
        hardware.put(strings[7], cpuCores);
        // RAM figures are rounded to one decimal for reporting, and only the rounded values are
        // put in the map.
        hardware.put(strings[21], roundToTenth(ramGb));
        hardware.put(strings[14], roundToTenth(freeRamGb));

        if (javaMajor < MIN_JAVA_VERSION) {
            return NativeInferenceAvailability.unavailable(
                    strings[16] + javaMajor + strings[6],
                    hardware);
        }

        String modelError = checkPath(config.modelPath(), strings[13]);
        hardware.put(strings[0], pathToString(config.modelPath()));
        hardware.put(strings[24], modelError == null);
        if (modelError != null) {
            return NativeInferenceAvailability.unavailable(modelError, hardware);
        }
        // The projector path is checked and recorded only when vision is enabled; otherwise its
        // keys are absent from the map.
        if (config.enableVision()) {
            String mmprojError = checkPath(config.mmprojPath(), strings[5]);
            hardware.put(strings[3], pathToString(config.mmprojPath()));
            hardware.put(strings[15], mmprojError == null);
            if (mmprojError != null) {
                return NativeInferenceAvailability.unavailable(mmprojError, hardware);
            }
        }

        CudaProbe.CudaInfo cuda = CudaProbe.probe();
        hardware.put(strings[22], cuda.present());
        // GPU detail keys are added only when a device is found; otherwise the probe's reason is
        // stored in their place.
        if (cuda.present()) {
            hardware.put(strings[19], cuda.device());
            hardware.put(strings[9], roundToTenth(cuda.totalVramGb()));
            hardware.put(strings[23], roundToTenth(cuda.freeVramGb()));
            hardware.put(strings[20], cuda.computeCapability());
        } else {
            hardware.put(strings[25], cuda.reason());
        }

        switch (requested) {
            case CPU:
                return evaluateCpu(config, hardware);
            case CUDA:
                return evaluateCuda(config, cuda, hardware);
            // AUTO, and any other value, tries CUDA first and then falls back to CPU. Both
            // attempts share the same map, and if both refuse, the message joins the two reasons
            // with CUDA's first.
            case AUTO:
            default:
                NativeInferenceAvailability cudaResult = evaluateCuda(config, cuda, hardware);
                if (cudaResult.available()) {
                    return cudaResult;
                }
                NativeInferenceAvailability cpuResult = evaluateCpu(config, hardware);
                if (cpuResult.available()) {
                    return cpuResult;
                }
                return NativeInferenceAvailability.unavailable(
                        strings[1] + cudaResult.reason() + strings[8] + cpuResult.reason() + "",
                        hardware);
        }
    }

    /**
     * A null reason from CpuProbe means the CPU backend is accepted.
     */
    private NativeInferenceAvailability evaluateCpu(NativeInferenceConfig config, Map<String, Object> hardware) {
        String cpuReason = CpuProbe.rejectionReason(config);
        if (cpuReason == null) {
            return NativeInferenceAvailability.available(NativeInferenceBackend.CPU, strings[17], hardware);
        }
        return NativeInferenceAvailability.unavailable(cpuReason, hardware);
    }

    private NativeInferenceAvailability evaluateCuda(
            NativeInferenceConfig config,
            CudaProbe.CudaInfo cuda,
            Map<String, Object> hardware) {
        if (!cuda.present()) {
            return NativeInferenceAvailability.unavailable(strings[11]+cuda.reason(), hardware);
        }
        // CUDA is accepted when no minimum is set (zero or negative), when total VRAM is not
        // positive (NaN included, because the comparison is negated), or when total VRAM meets the
        // minimum. For example, a minimum of 8 with 6.0 GB total falls through to the rejection
        // below.
        if (config.minVramGb() <= 0 || !(cuda.totalVramGb() > 0) || cuda.totalVramGb() >= config.minVramGb()) {
            return NativeInferenceAvailability.available(NativeInferenceBackend.CUDA, cuda.device(), hardware);
        }
        // The message is formatted from the raw, unrounded VRAM value and the configured minimum.
        return NativeInferenceAvailability.unavailable(
                String.format(strings[10],
                        cuda.totalVramGb(), config.minVramGb()),
                hardware);
    }

    /**
     * Returns null for a usable path, otherwise a message that starts with the label. The checks
     * run null, then existence, then readability, so a missing file never reaches the readability
     * test.
     */
    private static String checkPath(Path path, String label) {
        if (path == null) {
            return label + strings[12];
        }
        if (!Files.exists(path)) {
            return label + strings[4] + path;
        }
        if (!Files.isReadable(path)) {
            return label + strings[2] + path;
        }
        return null;
    }

    private static String pathToString(Path path) {
        // An empty string stands in for a null path, so the map never holds null for this key.
        return path == null ? "" : path.toString();
    }

    private static double roundToTenth(double value) {
        // Negative values come back unchanged. Others are rounded half-up to one decimal, for
        // example 7.86 becomes 78.6, then 79, then 7.9.
        if (value < 0) {
            return value;
        }
        return Math.round(value * 10.0) / 10.0;
    }
}
