package com.dalteria.searchai.inference.runtime;

import com.dalteria.searchai.inference.NativeInferenceMessage;
import com.dalteria.searchai.inference.NativeInferenceRequest;

public final class NativePromptRenderer {

  private static final String generationPrompt;
  private static final String endTag;

  private NativePromptRenderer() {
  }

  public static String render(final NativeInferenceRequest request) {
    if (!request.chat()) {
      return request.prompt() == null ? "" : request.prompt();
    }
    final StringBuilder prompt = new StringBuilder();
    for (NativeInferenceMessage message : request.messages()) {
      final String role = message.role() == null ? strings[4] : message.role();
      final String content = message.content() == null ? "" : message.content();
      prompt.append(strings[3]).append(role).append('\n')
        .append(content).append(strings[2]).append('\n');
    }
    prompt.append(generationPrompt).append(strings[0]).append('\n');
    return prompt.toString();
  }

  private static final String[] strings;

  // Decodes the class's string constants.
  static {
    final String[] decoded = new String[6];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\t';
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
            mask = 77;
            break;
          case 1:
            mask = 127;
            break;
          case 2:
            mask = 103;
            break;
          case 3:
            mask = 79;
            break;
          case 4:
            mask = 19;
            break;
          case 5:
            mask = 48;
            break;
          default:
            mask = 44;
            break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      if (secondPart) {
        break;
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0004';
      position = -1;
      key = 12;
      secondPart = true;
    }
    strings = decoded;
    final String[] c2 = NativePromptRenderer.strings;
    endTag = c2[1];
    generationPrompt = c2[5];
  }
}
