/*
 * Reads an application/json request body into a String exactly as sent, so a resource method with
 * a String parameter receives the raw JSON text.
 */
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
import java.nio.charset.StandardCharsets;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class StringMessageBodyReader implements MessageBodyReader<String> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return type == String.class && mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
	}

	@Override
	public String readFrom(Class<String> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException, WebApplicationException {
		// The whole body is buffered in memory before returning. An empty body gives an empty
		// string, and the charset parameter is ignored, so bytes are always decoded as UTF-8.
		return new String(entityStream.readAllBytes(), StandardCharsets.UTF_8);
	}

}
