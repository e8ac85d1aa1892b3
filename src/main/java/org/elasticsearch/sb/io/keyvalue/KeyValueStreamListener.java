/*
 * Callback contract for pushing key/value pairs to a consumer. Every call may throw IOException
 * and returns a listener, so a producer can chain begin(), the pairs and end() in one expression.
 */
package org.elasticsearch.sb.io.keyvalue;

import java.io.IOException;
import java.util.List;

/**
 * A listener for a stream of KeyValue pairs: told when the stream begins, of each pair
 * (or of the keys and values as lists), and when it ends. Each method returns the listener for chaining.
 *
 * @param <K> the key type for the KeyValue pairs on this stream
 * @param <V> the value type for the KeyValue pairs on this stream
 */
public interface KeyValueStreamListener<K, V> {

	KeyValueStreamListener<K, V> begin() throws IOException;

	/**
	 * A pair may arrive as one KeyValue object or as a key and a value passed apart.
	 */
	KeyValueStreamListener<K, V> keyValue(KeyValue<K, V> keyValue) throws IOException;

	KeyValueStreamListener<K, V> keyValue(K key, V value) throws IOException;

	/**
	 * Keys and values can also arrive as whole lists.
	 */
	KeyValueStreamListener<K, V> keys(List<K> keys) throws IOException;

	KeyValueStreamListener<K, V> values(List<V> values) throws IOException;

	KeyValueStreamListener<K, V> end() throws IOException;
}
