package org.elasticsearch.sb.io.keyvalue;

import java.io.IOException;
import java.util.List;

/**
 * A no-op adapting implementation of the {@link KeyValueStreamListener} interface.
 * <p/>
 * This allows for specific, rather than the entire set, event handling methods to
 * be implemented; every method returns this listener so that calls can be chained.
 * 
 * @param <K> the key type for the KeyValue pairs on this stream
 * @param <V> the value type for the KeyValue pairs on this stream
 * 
 * @see KeyValueReader
 */
public class KeyValueStreamAdapter<K, V> implements KeyValueStreamListener<K, V> {
	@Override
	public KeyValueStreamListener<K, V> begin() throws IOException {
		return this;
	}

	@Override
	public KeyValueStreamListener<K, V> keyValue(KeyValue<K, V> keyValue) throws IOException {
		return this;
	}

	@Override
	public KeyValueStreamListener<K, V> keyValue(K key, V value) throws IOException {
		return this;
	}

	@Override
	public KeyValueStreamListener<K, V> keys(List<K> keys) throws IOException {
		return this;
	}

	@Override
	public KeyValueStreamListener<K, V> values(List<V> values) throws IOException {
		return this;
	}

	@Override
	public KeyValueStreamListener<K, V> end() throws IOException {
		return this;
	}
}
