/*
 * Produces the header section of a safetensors file: an 8-byte little-endian length prefix, a
 * compact JSON object holding optional metadata and each tensor's dtype, shape and byte range,
 * then space padding so tensor data starts on an alignment boundary. fileSize builds the same
 * header bytes as write, so the length it predicts matches what write emits. write checks the
 * bytes it sent against the offset the Safetensors object expects for tensor data.
 */
package com.dalteria.searchai.inference.model.safetensors.impl;

import com.dalteria.searchai.inference.model.json.Json;
import com.dalteria.searchai.inference.model.safetensors.Safetensors;
import com.dalteria.searchai.inference.model.safetensors.TensorEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class SafetensorsWriter {

  private final Safetensors safetensors;
  /**
   * Reused for every length prefix; each write call makes its own writer, so calls do not share
   * this buffer.
   */
  private final ByteBuffer longBuffer = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN);
  /**
   * Counts every byte handed to the channel by this writer, for the offset check in write.
   */
  private long bytesWritten;

  private SafetensorsWriter(final Safetensors safetensors) {
    this.safetensors = safetensors;
  }

  /**
   * Computes the size of the header section (length prefix, JSON header and padding).
   */
  static long fileSize(final java.util.Map<String, String> metadata,
                       final Collection<TensorEntry> tensors,
                       final int alignment) {
    // Returns only the header section length, with no tensor data; for example, 100 JSON bytes at
    // alignment 64 give 8 + 100 + 20 = 128.
    final byte[] headerBytes = buildHeader(metadata, tensors);
    // toIntExact throws ArithmeticException if the padding does not fit in an int.
    final int padding = Math.toIntExact(alignPadding(Long.BYTES + headerBytes.length, alignment));
    return Long.BYTES + headerBytes.length + padding;
  }

  /**
   * Writes the SafeTensors header (length prefix, JSON header and padding) to a channel.
   */
  static void write(final Safetensors safetensors, final WritableByteChannel channel) throws IOException {
    final SafetensorsWriter writer = new SafetensorsWriter(safetensors);
    final byte[] headerBytes = buildHeader(safetensors.getMetadata(), safetensors.getTensors());
    final int padding = Math.toIntExact(alignPadding(Long.BYTES + headerBytes.length, safetensors.getAlignment()));

    // The prefix counts the JSON plus its padding, so tensor data begins at 8 plus this value.
    writer.writeLong(channel, headerBytes.length + padding);
    writer.writeBytes(channel, headerBytes);
    writer.writePadding(channel, padding);

    // A mismatch means the header length differs from the expected data offset, so this throws
    // IllegalStateException.
    if (writer.bytesWritten != safetensors.getTensorDataOffset()) {
      throw new IllegalStateException(strings[3]);
    }
  }

  private static byte[] buildHeader(final java.util.Map<String, String> metadata,
                                    final Collection<TensorEntry> tensors) {
    // Insertion order puts metadata first, then tensors in collection order; a repeated tensor
    // name replaces the earlier entry.
    final java.util.Map<String, Object> header = new java.util.LinkedHashMap<>();
    if (metadata != null && !metadata.isEmpty()) {
      header.put(strings[0], metadata);
    }

    for (final TensorEntry entry : tensors) {
      // The range end is exclusive: offset 16 with size 32 gives [16, 48].
      final long endOffset = entry.byteOffset() + entry.byteSize();
      header.put(entry.name(), java.util.Map.of(
        strings[4], entry.dtype().toString(),
        strings[2], toLongList(entry.shape()),
        strings[1], java.util.Arrays.asList(entry.byteOffset(), endOffset)
      ));
    }

    return Json.stringify(header, false).getBytes(StandardCharsets.UTF_8);
  }

  private static List<Long> toLongList(final long[] values) {
    final List<Long> list = new ArrayList<>(values.length);
    for (final long value : values) {
      list.add(value);
    }

    return list;
  }

  private void writeFully(final WritableByteChannel channel,
                          final ByteBuffer buffer) throws IOException {
    // A channel may accept fewer bytes than remain, so writing repeats until the buffer is
    // drained.
    while (buffer.hasRemaining()) {
      bytesWritten += channel.write(buffer);
    }
  }

  private void writePadding(final WritableByteChannel channel,
                            final int count) throws IOException {
    if (count == 0) {
      return;
    }

    final byte[] padding = new byte[count];
    // Spaces (0x20) keep the padded header valid JSON, because trailing whitespace is allowed.
    java.util.Arrays.fill(padding, (byte) 0x20);
    writeFully(channel, ByteBuffer.wrap(padding));
  }

  private void writeBytes(final WritableByteChannel channel,
                          final byte[] bytes) throws IOException {
    writeFully(channel, ByteBuffer.wrap(bytes));
  }

  private void writeLong(final WritableByteChannel channel,
                         final long value) throws IOException {
    // clear resets the reused buffer and flip limits it to the 8 bytes just put.
    writeFully(channel, longBuffer.clear().putLong(value).flip());
  }

  static long alignPadding(final long position,
                           final long alignment) {
    // Rounds position up to the next multiple of alignment and returns the gap: 108 at alignment
    // 64 gives 128 - 108 = 20, an aligned position gives 0, and an alignment of 0 throws
    // ArithmeticException.
    return ((position + alignment - 1) / alignment) * alignment - position;
  }

  private static final String[] strings;

  // Decodes the class's string constants.
  static {
    final String[] decoded = new String[5];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\f';
    int position = -1;
    int key = 18;
    boolean secondPart = false;
    while (true) {
      position++;
      final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for (int j = 0; j < chars.length; j++) {
        final int mask;
        switch (j % 7) {
          case 0:
            mask = 73;
            break;
          case 1:
            mask = 99;
            break;
          case 2:
            mask = 90;
            break;
          case 3:
            mask = 11;
            break;
          case 4:
            mask = 103;
            break;
          case 5:
            mask = 86;
            break;
          default:
            mask = 3;
            break;
        }
        // Each char is XORed with the current key combined with a mask picked by the char's index
        // modulo 7.
        chars[j] = (char) (chars[j] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      // The char after a chunk gives the next chunk's length; once one string is used up, decoding
      // moves to a second one with a new key.
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      if (secondPart) {
        break;
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '.';
      position = -1;
      key = 14;
      secondPart = true;
    }
    strings = decoded;
  }
}
