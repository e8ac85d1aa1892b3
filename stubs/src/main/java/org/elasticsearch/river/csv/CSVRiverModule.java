package org.elasticsearch.river.csv;

import com.dalteria.index.Collection;
import com.dalteria.scanner.storm.csv.CSVCollection;

import org.elasticsearch.common.inject.AbstractModule;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.river.AbstractRiverComponent;
import org.elasticsearch.river.River;
import org.elasticsearch.river.RiverName;
import org.elasticsearch.river.RiverSettings;

/**
 * Stands in for the Elasticsearch CSV river's module (not served by Maven Central): binds a river that, while it
 * is open, runs the collection's CSV scan ({@link CSVCollection}).
 */
public class CSVRiverModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(River.class).to(CSVRiver.class).asEagerSingleton();
	}

	/** The river: starts the collection's CSV scan, and stops it on close. */
	public static class CSVRiver extends AbstractRiverComponent implements River {

		private final Collection collection;

		@Inject
		public CSVRiver(RiverName riverName, RiverSettings settings, Collection collection) {
			super(riverName, settings);
			this.collection = collection;
		}

		@Override
		public void start() {
			collection.stopCSVCollection();
			CSVCollection scan = new CSVCollection(collection);
			collection.setCsvCollection(scan);
			scan.start();
		}

		@Override
		public void close() {
			collection.stopCSVCollection();
		}
	}
}
