/*
 * Supplies the MongoDB river to the injector. Start and the REST handler both go through
 * startScan, which swaps a fresh MongoDBCollection scan onto the collection. close stops whatever
 * scan the collection holds.
 */
package org.elasticsearch.sb.river.mongodb;

import com.dalteria.index.Collection;
import com.dalteria.scanner.storm.mongodb.MongoDBCollection;

import org.elasticsearch.common.inject.AbstractModule;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.river.AbstractRiverComponent;
import org.elasticsearch.river.River;
import org.elasticsearch.river.RiverName;
import org.elasticsearch.river.RiverSettings;

/**
 * Binds the MongoDB river: while it is open, the collection's MongoDB scan ({@link MongoDBCollection}) runs.
 */
public class MongoDBRiverModule extends AbstractModule {

	@Override
	protected void configure() {
		// Eager singleton, built when the injector is created.
		bind(River.class).to(MongoDBRiver.class).asEagerSingleton();
	}

	/** The river: starts the collection's MongoDB scan, and stops it on close. */
	public static class MongoDBRiver extends AbstractRiverComponent implements River {

		private final Collection collection;

		@Inject
		public MongoDBRiver(RiverName riverName, RiverSettings settings, Collection collection) {
			super(riverName, settings);
			this.collection = collection;
		}

		@Override
		public void start() {
			startScan(collection);
		}

		@Override
		public void close() {
			collection.stopMongoDBCollection();
		}

		/** Starts a new MongoDB scan of the collection in place of the one running. */
		public static void startScan(Collection collection) {
			// The old scan is stopped before the new one is made, so only one runs per collection.
			collection.stopMongoDBCollection();
			MongoDBCollection scan = new MongoDBCollection(collection);
			// The collection holds the scan before it starts, so a stop issued right away reaches
			// it.
			collection.setMongoDBCollection(scan);
			scan.start();
		}
	}
}
