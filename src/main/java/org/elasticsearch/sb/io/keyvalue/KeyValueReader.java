/*
 * Wraps a Reader as a BufferedReader that also reports the stream to a single
 * KeyValueStreamListener. The first call to any read method fires begin(). Each line returned by
 * readLine() that holds the delimiter after its first character fires keyValue(key, value). The
 * first close() fires end(). Every callback is forwarded only when a listener is set, so with none
 * this reads like a plain BufferedReader.
 */
package org.elasticsearch.sb.io.keyvalue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * A line-at-a-time KeyValue reader which extends {@link BufferedReader}
 * and implements {@link KeyValueStreamListener}.
 * <p/>
 * Allows individual lines to be read; each line containing the delimiter
 * is also passed as a key and a value to the registered listener.
 */
public class KeyValueReader extends BufferedReader implements KeyValueStreamListener<String, String> {
	private KeyValueStreamListener<String, String> listener;
	// true until the first read has notified the listener via begin()
	private boolean started = true;
    private boolean closed = false;
	private final char delimiter;
	
	public KeyValueReader(Reader reader) throws IOException {
		this(reader, '=');
	}
	
	public KeyValueReader(Reader reader, char delimiter) throws IOException {
		super(reader);
		this.delimiter = delimiter;
	}
	
	/**
	 * Replaces any listener set earlier. Set it before the first read, since begin() fires only
	 * once.
	 */
	public KeyValueReader addListener(KeyValueStreamListener<String, String> listener) {
		this.listener = listener;
		return this;
	}

	
	@Override
	public int read() throws IOException {
		if (started) {
			started = false;
			begin();
		}
		return super.read();
	}
	
	@Override
	public int read(char[] chars, int from, int length) throws IOException {
		if (started) {
			started = false;
			begin();
		}
        return super.read(chars, from, length);
    }
    
    @Override
	public String readLine() throws IOException {
		if (started) {
			started = false;
			begin();
		}
		String line = super.readLine();
        // Splits at the first delimiter only, and a delimiter at index 0 gives no callback: with
        // '=', "a=b=c" yields key "a" and value "b=c", while "=x" and "abc" yield none.
        if (line != null)
            if (line.indexOf(delimiter) > 0)
                keyValue(line.substring(0, line.indexOf(delimiter)), line.substring(line.indexOf(delimiter)+1));
		return line;
	}
	
	@Override
	public void close() throws IOException {
		// end() is sent only once even if close() is repeated, and it is sent even when nothing
		// was read and begin() never fired. The underlying close still runs on every call.
		if (!closed) {
			closed = true;
			end();
		}
		super.close();
	}

	@Override
	public KeyValueReader begin() throws IOException {
        if (listener != null) listener.begin();
		return this;
	}

	@Override
	public KeyValueReader keyValue(String key, String value) throws IOException {
        if (listener != null) listener.keyValue(key, value);
        return this;
	}

	@Override
	public KeyValueReader keyValue(KeyValue<String, String> keyValue) throws IOException {
        if (listener != null) listener.keyValue(keyValue);
        return this;
	}

	@Override
	public KeyValueStreamListener<String, String> keys(List<String> keys) throws IOException {
        if (listener != null) listener.keys(keys);
        return this;
	}

	@Override
	public KeyValueStreamListener<String, String> values(List<String> values) throws IOException {
		if (listener != null) listener.values(values);
		return this;
	}

	@Override
	public KeyValueReader end() throws IOException {
		if (listener != null) listener.end();
		return this;
	}
}
