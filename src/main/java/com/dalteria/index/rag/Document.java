package com.dalteria.index.rag;

import java.util.Arrays;
import java.util.Map;

import lombok.Generated;

class Document {
  private float[] vector;
  private String text;
  private Map<String, Object> metadata;
  private static final String[] STRINGS;

  // Decodes the obfuscated text fragments used by toString().
  static {
    String[] decoded = new String[3];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\u0007';
    int offset = -1;
    while (true) {
      offset++;
      char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int key;
        switch (index % 7) {
          case 0:
            key = 111;
            break;
          case 1:
            key = 75;
            break;
          case 2:
            key = 13;
            break;
          case 3:
            key = 97;
            break;
          case 4:
            key = 122;
            break;
          case 5:
            key = 122;
            break;
          default:
            key = 73;
            break;
        }
        chars[index] = (char) (chars[index] ^ (1 ^ key));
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
  public static DocumentBuilder builder() {
    return new DocumentBuilder();
  }

  @Generated
  public float[] getVector() {
    return this.vector;
  }

  @Generated
  public String getText() {
    return this.text;
  }

  @Generated
  public Map<String, Object> getMetadata() {
    return this.metadata;
  }

  @Generated
  public void setVector(final float[] vector) {
    this.vector = vector;
  }

  @Generated
  public void setText(final String text) {
    this.text = text;
  }

  @Generated
  public void setMetadata(final Map<String, Object> metadata) {
    this.metadata = metadata;
  }

  @Override
  @Generated
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Document)) {
      return false;
    }
    final Document other = (Document) o;
    if (!other.canEqual(this)) {
      return false;
    }
    if (!Arrays.equals(this.getVector(), other.getVector())) {
      return false;
    }
    final String thisText = this.getText();
    final String otherText = other.getText();
    if (thisText == null ? otherText != null : !thisText.equals(otherText)) {
      return false;
    }
    final Map<String, Object> thisMetadata = this.getMetadata();
    final Map<String, Object> otherMetadata = other.getMetadata();
    if (thisMetadata == null ? otherMetadata != null : !thisMetadata.equals(otherMetadata)) {
      return false;
    }
    return true;
  }

  @Generated
  protected boolean canEqual(final Object other) {
    return other instanceof Document;
  }

  @Override
  @Generated
  public int hashCode() {
    final int prime = 59;
    int result = 1;
    result = result * prime + Arrays.hashCode(this.getVector());
    final String text = this.getText();
    result = result * prime + (text == null ? 43 : text.hashCode());
    final Map<String, Object> metadata = this.getMetadata();
    result = result * prime + (metadata == null ? 43 : metadata.hashCode());
    return result;
  }

  @Override
  @Generated
  public String toString() {
    return STRINGS[1]
        + Arrays.toString(this.getVector())
        + STRINGS[0]
        + this.getText()
        + STRINGS[2]
        + String.valueOf(this.getMetadata())
        + "";
  }

  @Generated
  public Document() {}

  @Generated
  public Document(final float[] vector, final String text, final Map<String, Object> metadata) {
    this.vector = vector;
    this.text = text;
    this.metadata = metadata;
  }

  @Generated
  public static class DocumentBuilder {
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
    DocumentBuilder() {}

    @Generated
    public DocumentBuilder vector(final float[] vector) {
      this.vector = vector;
      return this;
    }

    @Generated
    public DocumentBuilder text(final String text) {
      this.text = text;
      return this;
    }

    @Generated
    public DocumentBuilder metadata(final Map<String, Object> metadata) {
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
}
