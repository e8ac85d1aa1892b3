package com.dalteria.api;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

@Provider
@Consumes(value = {MediaType.TEXT_XML, MediaType.APPLICATION_XML, "text/xml;charset=us-ascii", "text/xml;charset=utf-8"})
public class XmlStringProvider implements MessageBodyReader<String> {
  public boolean isReadable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
    return String.class.isAssignableFrom(aClass) && (mediaType.getType().equals(XmlStringProvider.strings[0]) || mediaType.getType().equals(XmlStringProvider.strings[2])) && mediaType.getSubtype().contains(XmlStringProvider.strings[1]);
  }

  @Override
  public String readFrom(Class<String> aClass, Type type, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> objectObjectMultivaluedMap, InputStream inputStream) throws IOException, WebApplicationException {
    Charset charset = StandardCharsets.UTF_8;
    String encoding = mediaType.getParameters().get(XmlStringProvider.strings[3]);
    if (encoding != null) {
      try {
        charset = Charset.forName(encoding);
      } catch (Exception e) {
        // unknown or invalid charset: keep UTF-8
      }
    }
    byte[] bytes= inputStream.readAllBytes();
     return  new String(bytes ,charset);
  }

  private static final java.lang.String[] strings;

  static {
    String[] result = new String[4];
    int count = 0;
    // Each encoded block holds parts prefixed by their length; the first part's length is given separately
    String encoded = "";
    int encodedLength = encoded.length();
    char partLength = '\u0004';
    int position = -1;
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + partLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 72;
            break;
          case 1:
            mask = 29;
            break;
          case 2:
            mask = 100;
            break;
          case 3:
            mask = 125;
            break;
          case 4:
            mask = 32;
            break;
          case 5:
            mask = 126;
            break;
          default:
            mask = 25;
            break;
        }
        chars[i] = (char) (chars[i] ^ (70 ^ mask));
      }
      result[count++] = new String(chars).intern();
      position += partLength;
      if (position >= encodedLength) {
        break;
      }
      partLength = encoded.charAt(position);
    }
    encoded = "";
    encodedLength = encoded.length();
    partLength = '\u000b';
    position = -1;
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + partLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 72;
            break;
          case 1:
            mask = 29;
            break;
          case 2:
            mask = 100;
            break;
          case 3:
            mask = 125;
            break;
          case 4:
            mask = 32;
            break;
          case 5:
            mask = 126;
            break;
          default:
            mask = 25;
            break;
        }
        chars[i] = (char) (chars[i] ^ (26 ^ mask));
      }
      result[count++] = new String(chars).intern();
      position += partLength;
      if (position >= encodedLength) {
        break;
      }
      partLength = encoded.charAt(position);
    }
    strings = result;
  }
}
