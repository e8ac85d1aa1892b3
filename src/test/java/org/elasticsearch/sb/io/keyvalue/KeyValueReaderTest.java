/*
 * Checks that KeyValueReader reports begin, then each line split at its first =, then end, to an
 * added listener. Lines without = or with an empty key are skipped.
 */
package org.elasticsearch.sb.io.keyvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeyValueReaderTest {

	@Test
	void linesWithTheDelimiterReachTheListenerBetweenBeginAndEnd() throws IOException {
		List<String> events = new ArrayList<>();
		KeyValueReader reader = new KeyValueReader(new StringReader("a=1\nplain\n=skip\nb=2=3\n"));
		reader.addListener(new KeyValueStreamAdapter<String, String>() {
			@Override
			public KeyValueStreamListener<String, String> begin() {
				events.add("begin");
				return this;
			}

			@Override
			public KeyValueStreamListener<String, String> keyValue(String key, String value) {
				events.add(key + "|" + value);
				return this;
			}

			@Override
			public KeyValueStreamListener<String, String> end() {
				events.add("end");
				return this;
			}
		});
		// readLine returns null at the end of input, and the listener is called while reading.
		while (reader.readLine() != null) {
			// the listener records the pairs
		}
		reader.close();
		// A second close does not throw.
		reader.close();
		assertEquals(List.of("begin", "a|1", "b|2=3", "end"), events);
	}
}
