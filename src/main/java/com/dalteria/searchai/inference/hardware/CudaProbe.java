package com.dalteria.searchai.inference.hardware;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Probes for a CUDA device by running an external command and parsing the first line it prints.
 * The first line of stdout is read before waiting for the process to finish.
 */
public final class CudaProbe {

  private static final String[] STRINGS;

  static {
    // The table is packed into two strings; each chunk is prefixed by its length and decoded
    // with a seed that differs per packed string.
    String[] table = new String[9];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\n';
    int index = -1;
    int seed = 30;
    boolean secondPart = false;
    while (true) {
      index++;
      table[count++] = decode(packed.substring(index, index + chunkLength), seed);
      if ((index += chunkLength) < packedLength) {
        chunkLength = packed.charAt(index);
        continue;
      }
      if (secondPart) {
        break;
      }
      secondPart = true;
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0012';
      index = -1;
      seed = 23;
    }
    STRINGS = table;
  }

  private CudaProbe() {
  }

  /** Returns {@link CudaInfo}; failures are reported through the returned info, not thrown. */
  public static CudaInfo probe() {
    try {
      ProcessBuilder pb = new ProcessBuilder(
          strings()[8], strings()[6],
          strings()[4]);
      pb.redirectErrorStream(false);
      Process proc = pb.start();
      String firstLine;
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
        firstLine = reader.readLine();
      }
      boolean finished = proc.waitFor(5, TimeUnit.SECONDS);
      if (!finished) {
        proc.destroyForcibly();
        return CudaInfo.unavailable(strings()[1]);
      }
      int exit = proc.exitValue();
      if (exit != 0 || firstLine == null || firstLine.isBlank()) {
        return CudaInfo.unavailable(strings()[5]);
      }
      String[] parts = firstLine.split("");
      String device = parts.length > 0 ? parts[0].trim() : strings()[0];
      double totalGb = parts.length > 1 ? parseGb(parts[1]) : 0.0;
      double freeGb = parts.length > 2 ? parseGb(parts[2]) : 0.0;
      String computeCapability = parts.length > 3 ? parts[3].trim() : "";
      return new CudaInfo(true, device, totalGb, freeGb, computeCapability, "");
    } catch (IOException e) {
      return CudaInfo.unavailable(strings()[3] + e.getMessage());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return CudaInfo.unavailable(strings()[2]);
    } catch (RuntimeException e) {
      return CudaInfo.unavailable(strings()[7] + e.getMessage());
    }
  }

  /** Parses a number and divides it by 1024; unparsable input gives 0.0. */
  private static double parseGb(String mib) {
    try {
      double value = Double.parseDouble(mib.trim());
      return value / 1024.0;
    } catch (NumberFormatException e) {
      return 0.0;
    }
  }

  private static String[] strings() { return STRINGS; }

  private static String decode(String chunk, int seed) {
    char[] chars = chunk.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 7) {
        case 0:
          key = 6;
          break;
        case 1:
          key = 57;
          break;
        case 2:
          key = 47;
          break;
        case 3:
          key = 18;
          break;
        case 4:
          key = 24;
          break;
        case 5:
          key = 29;
          break;
        default:
          key = 100;
          break;
      }
      chars[i] = (char) (chars[i] ^ (seed ^ key));
    }
    return new String(chars).intern();
  }

  /**
   * Result of {@link CudaProbe#probe()}. Detection failure is reported via
   * {@code present=false} and a reason, never an exception.
   */
  public record CudaInfo(
      boolean present,
      String device,
      double totalVramGb,
      double freeVramGb,
      String computeCapability,
      String reason) {

    static CudaInfo unavailable(String reason) {
      return new CudaInfo(false, "", 0.0, 0.0, "", reason);
    }
  }

}
