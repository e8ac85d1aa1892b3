package com.dalteria.searchai.inference.tokenizer.gguf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

final class BoundedCopyingChannel implements ReadableByteChannel {
	private final ReadableByteChannel source;
	private final OutputStream sink;
	private final long maxLength;
	private long bytesRead;
	private volatile boolean open = true;
	
	private static final String[] strings;

	// Decodes the string table, chunk by chunk
	static {
		String[] decoded = new String[2];
		int index = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0006';
		int[] mask = {118, 45, 47, 95, 101, 7, 67};
		int offset = -1;
		while (true) {
			char[] chars = encoded.substring(++offset, offset + chunkLength).toCharArray();
			for (int x = 0; x < chars.length; x++) {
				chars[x] ^= 86 ^ mask[x % 7];
			}
			
			decoded[index++] = new String(chars).intern();
			if ((offset += chunkLength) >= encodedLength) {
				break;
			}
			chunkLength = encoded.charAt(offset);
		}
		
		strings = decoded;
	}
	
	BoundedCopyingChannel(ReadableByteChannel source, OutputStream sink, long maxLength) {
		this.source = source;
		this.sink = sink;
		this.maxLength = maxLength;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		int position = dst.position();
		int bytesRead = source.read(dst);
		if (bytesRead <= 0) {
			return bytesRead;
		}

		this.bytesRead += bytesRead;
		if (this.bytesRead > maxLength) {
			throw new IOException(strings[1] + maxLength + strings[0]);
		}

		byte[] chunk = new byte[bytesRead];
		dst.position(position);
		dst.get(chunk);
		sink.write(chunk);
		return bytesRead;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() throws IOException {
		open = false;
	}
}
