/*
 * Supplies the Amazon S3 river to the injector. Start and the REST handler both go through
 * startScan, which swaps a fresh AmazonS3Collection onto the collection. close stops the one it
 * holds.
 */
package org.elasticsearch.sb.river.s3River;

import com.dalteria.index.Collection;
import com.dalteria.scanner.storm.amazon.AmazonS3Collection;

import org.elasticsearch.common.inject.AbstractModule;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.river.AbstractRiverComponent;
import org.elasticsearch.river.River;
import org.elasticsearch.river.RiverName;
import org.elasticsearch.river.RiverSettings;

/**
 * Binds the S3 river: while it is open, the collection's Amazon S3 scan ({@link AmazonS3Collection}) runs.
 */
public class S3RiverModule extends AbstractModule {

	@Override
	protected void configure() {
		// Eager singleton, built when the injector is created.
		bind(River.class).to(S3River.class).asEagerSingleton();
	}

	/** The river: starts the collection's S3 scan, and stops it on close. */
	public static class S3River extends AbstractRiverComponent implements River {

		private final Collection collection;

		@Inject
		public S3River(RiverName riverName, RiverSettings settings, Collection collection) {
			super(riverName, settings);
			this.collection = collection;
		}

		@Override
		public void start() {
			startScan(collection);
		}

		@Override
		public void close() {
			collection.stopAmazonS3Collection();
		}

		/** Starts a new S3 scan of the collection in place of the one running. */
		public static void startScan(Collection collection) {
			// The old scan is stopped first, so only one runs per collection.
			collection.stopAmazonS3Collection();
			// Format properties and scanner settings are read at each start, so changes take
			// effect on the next start.
			AmazonS3Collection scan = new AmazonS3Collection(collection, collection.getFormatProperties(),
					collection.getScannerSettings());
			// The scan is attached before it starts, so a stop issued right away reaches it.
			collection.setAmazonS3Collection(scan);
			scan.start();
		}
	}
}
