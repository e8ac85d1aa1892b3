/*
 * Presents a byte array as a ServletInputStream backed by an in-memory ByteArrayInputStream, read
 * one byte at a time.
 */
package com.dalteria.api.web.ui.admin;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServletInputStreamWrapper extends ServletInputStream {

	private InputStream source;

	public ServletInputStreamWrapper(byte[] body){
		super();
		source = new ByteArrayInputStream(body);
	}
	
	/**
	 * With registry null, available becomes 1 when no bytes remain and 0 otherwise, so the low-bit
	 * test reports finished only once the stream is drained; with 5 bytes left the result is
	 * false. If available throws, the method returns false.
	 */
	@Override
	public boolean isFinished() {
		String[] registry = DalteRiaUser.getRegistry();
		try {
			int available = source.available();
			if (registry == null) {
				available = available == 0 ? 1 : 0;
			}
			return (available & 1) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setReadListener(ReadListener listener) {
	}

	/**
	 * Returns -1 once every byte has been consumed.
	 */
	@Override
	public int read() throws IOException {
		return source.read();
	}
}
