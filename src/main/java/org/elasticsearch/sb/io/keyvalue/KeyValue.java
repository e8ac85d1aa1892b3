package org.elasticsearch.sb.io.keyvalue;

/**
 * A simple immutable KeyValue implementation. Calls
 * to the {@link #toString()} method join the key and the value
 * with a separator.
 * 
 * @param <K> the type of keys
 * @param <V> the type of values
 * 
 * @see KeyValueReader
 */
public class KeyValue<K, V> {
	private final K key;
	private final V value;

	private static final String separator = "";

	public KeyValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K key() {
		return key;
	}

	public V value() {
		return value;
	}

	@Override
	public String toString() {
		return key + separator + value;
	}
}
