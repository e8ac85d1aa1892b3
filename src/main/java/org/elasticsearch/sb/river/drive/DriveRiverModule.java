/*
 * Supplies the Google Drive river to the injector. The river's start launches one scan of the
 * injected collection on a named daemon thread. close asks the scan to stop and interrupts the
 * thread. The thread field is the only state shared between the two calls.
 */
package org.elasticsearch.sb.river.drive;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.executor.impl.GoogleDriveActionExectution;

import org.elasticsearch.common.inject.AbstractModule;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.river.AbstractRiverComponent;
import org.elasticsearch.river.River;
import org.elasticsearch.river.RiverName;
import org.elasticsearch.river.RiverSettings;

/**
 * Binds the Google Drive river: while it is open, the collection's Google Drive scan
 * ({@link GoogleDriveActionExectution}) runs on a daemon thread.
 */
public class DriveRiverModule extends AbstractModule {

	@Override
	protected void configure() {
		// Eager singleton: one river is built when the injector is created.
		bind(River.class).to(DriveRiver.class).asEagerSingleton();
	}

	/** The river: scans the collection's Google Drive once on a thread of its own; close stops the scan. */
	public static class DriveRiver extends AbstractRiverComponent implements River {

		private final Collection collection;
		private final GoogleDriveActionExectution execution = new GoogleDriveActionExectution();
		/**
		 * Volatile because start and close may run on different threads.
		 */
		private volatile Thread thread;

		@Inject
		public DriveRiver(RiverName riverName, RiverSettings settings, Collection collection) {
			super(riverName, settings);
			this.collection = collection;
		}

		@Override
		public void start() {
			thread = new Thread(() -> {
				try {
					// The scan covers the collection's index UIDs, read when the thread begins.
					execution.scan(collection, collection.getIndexUIDs());
				} finally {
					// The scanner is released whether the scan ends normally or throws.
					collection.releaseScanner();
				}
			}, riverName.getName());
			// A daemon thread does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void close() {
			// Closing before start or after the scan has finished does nothing; kill is called
			// before interrupt.
			if (thread != null && thread.isAlive()) {
				execution.kill();
				thread.interrupt();
			}
		}
	}
}
