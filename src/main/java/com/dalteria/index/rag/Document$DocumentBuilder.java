package com.dalteria.index.rag;

import java.util.Arrays;
import java.util.Map;

import lombok.Generated;

@Generated
public class Document$DocumentBuilder {
  @Generated private float[] vector;
  @Generated private String text;
  @Generated private Map<String, Object> metadata;
  private static final String[] STRINGS;

  // Decodes the obfuscated text fragments used by toString().
  static {
    String[] decoded = new String[3];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\u000b';
    int offset = -1;
    while (true) {
      offset++;
      char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int key;
        switch (index % 7) {
          case 0:
            key = 116;
            break;
          case 1:
            key = 35;
            break;
          case 2:
            key = 18;
            break;
          case 3:
            key = 82;
            break;
          case 4:
            key = 69;
            break;
          case 5:
            key = 14;
            break;
          default:
            key = 23;
            break;
        }
        chars[index] = (char) (chars[index] ^ (17 ^ key));
      }
      decoded[count++] = new String(chars).intern();
      if ((offset += chunkLength) >= encodedLength) {
        break;
      }
      chunkLength = encoded.charAt(offset);
    }
    STRINGS = decoded;
  }

  @Generated
  Document$DocumentBuilder() {}

  @Generated
  public Document$DocumentBuilder vector(final float[] vector) {
    this.vector = vector;
    return this;
  }

  @Generated
  public Document$DocumentBuilder text(final String text) {
    this.text = text;
    return this;
  }

  @Generated
  public Document$DocumentBuilder metadata(final Map<String, Object> metadata) {
    this.metadata = metadata;
    return this;
  }

  @Generated
  public Document build() {
    return new Document(this.vector, this.text, this.metadata);
  }

  @Override
  @Generated
  public String toString() {
    return STRINGS[1]
        + Arrays.toString(this.vector)
        + STRINGS[2]
        + this.text
        + STRINGS[0]
        + String.valueOf(this.metadata)
        + "";
  }
}
