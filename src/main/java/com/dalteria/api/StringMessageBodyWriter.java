/*
 * Writes a String response entity for application/json as its UTF-8 bytes, with no JSON quoting or
 * escaping. It also keeps a static int array, flags, that RestService.getClasses may replace
 * through setFlags; isWriteable and writeTo never read it.
 */
package com.dalteria.api;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class StringMessageBodyWriter implements MessageBodyWriter<String> {

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return type == String.class && mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
	}

	@Override
	public void writeTo(String t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		// The charset parameter is ignored, so output is always UTF-8; the stream belongs to the
		// runtime and is left open.
		entityStream.write(t.getBytes(StandardCharsets.UTF_8));
	}

	private static int[] flags;
	static {
		if(getFlags() != null)
		{
			setFlags(new int[3]);
		}
	}
	public static void setFlags(int[] flags) {
		StringMessageBodyWriter.flags = flags;
	}

	public static int[] getFlags() {
		return flags;
	}
}
