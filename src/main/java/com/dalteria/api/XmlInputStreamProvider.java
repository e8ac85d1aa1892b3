/*
 * Reads XML request bodies into resource parameters of stream type by copying the whole entity
 * into memory and returning a byte-array stream over the copy. isReadable gates this on the Java
 * type and on tokens that the static initializer builds once, before any instance exists. readFrom
 * then performs the copy.
 */
package com.dalteria.api;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.Provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

@Provider
@Consumes({"text/xml", "application/xml", "text/xml;charset=us-ascii", "text/xml;charset=utf-8"})
public class XmlInputStreamProvider implements MessageBodyReader<InputStream> {

    // Holds three tokens. Index 0 is matched inside the subtype, and indexes 1 and 2 are compared
    // with the main type.
    private static final String[] mediaTypeTokens;
    
    
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		 boolean readable = InputStream.class.isAssignableFrom(type);
         if (readable) {
             readable = mediaType.getType().equals(mediaTypeTokens[2]);
             if (!readable) {
                 readable = mediaType.getType().equals(mediaTypeTokens[1]);
             }
             if (readable) {
                 // contains is a substring test, so a subtype with extra text around token 0 still
                 // passes.
                 readable = mediaType.getSubtype().contains(mediaTypeTokens[0]);
             }
         }
         return readable;
	}

	@Override
	public InputStream readFrom(Class<InputStream> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException, WebApplicationException {
		// Reading everything up front limits the accepted body size to what fits in heap memory.
		// The returned stream no longer depends on the container's entity stream.
		final byte[] buffer = entityStream.readAllBytes();
        InputStream isNew = new ByteArrayInputStream(buffer);
        return isNew;
	}
	
	// Decodes the media type tokens checked in isReadable
	static{
		String[] result = new String[3];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int interval = 3;
		int k = -1;
		while (true) {
			k++;
			char[] arrayOfChar = encoded.substring(k, k + interval).toCharArray();
			for (int m = 0; m < arrayOfChar.length; m++) {
				int key;
				switch (m % 7) {
					case 0:
						key = 89;
						break;
					case 1:
						key = 50;
						break;
					case 2:
						key = 20;
						break;
					case 3:
						key = 124;
						break;
					case 4:
						key = 34;
						break;
					case 5:
						key = 41;
						break;
					default:
						key = 47;
						break;
				}
				arrayOfChar[m] = (char) (arrayOfChar[m] ^ (82 ^ key));
			}
			result[count++] = new String(arrayOfChar).intern();
			if ((k += interval) < length) {
				interval = encoded.charAt(k);
			} else {
				break;
			}
		}
		mediaTypeTokens = result;
	}
}
