/*
 * Counts the pages started and finished in a blob indexing run and reports whether work remains.
 * Three static marker objects are available to serve as distinct messages. isIndexRunning compares
 * the two counts only while AzureBlobURLToIndex's static flag is true. It also toggles that flag
 * on any call made while SBLogger has no strings.
 */
package com.dalteria.scanner.akka.to.azureblob;

import com.dalteria.index.SBLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class AzureBlobPageStore {

        public static final Object TO_INDEX = new Object();
        public static final Object FETCH_DONE = new Object();
        public static final Object SPIDER = new Object();


        volatile AtomicInteger initiatedpage;
        volatile AtomicInteger completedpage;
        /**
         * Reading the flag loads AzureBlobURLToIndex, whose static initializer sets it true, so
         * this branch runs only after the flag has been cleared.
         */
        public AzureBlobPageStore() {
            boolean initialized = AzureBlobURLToIndex.isInitialized();
            initiatedpage = new AtomicInteger(0);
            completedpage = new AtomicInteger(0);
            if (!initialized) {
                String[] loggerStrings = new String[1];
                SBLogger.setStrings(loggerStrings);
            }
        }

        public AtomicInteger getInitiatedpage() {
            return initiatedpage;
        }

        public void setInitiatedpage(AtomicInteger initiatedpage) {
            this.initiatedpage = initiatedpage;
        }

        public AtomicInteger getCompletedpage() {
            return completedpage;
        }

        /**
         * The initiated count has no matching method; it changes only through the AtomicInteger
         * from getInitiatedpage or through setInitiatedpage.
         */
        public void addCompletedpage() {
            completedpage.incrementAndGet();
        }

        public boolean isIndexRunning() {
            boolean initialized = AzureBlobURLToIndex.isInitialized();
            // when not initialized, the low bit of the initiated count decides
            int isRunning = initiatedpage.get();
            if (initialized) {
                // For example, 4 initiated and 4 completed gives 0, so false; 4 and 2 gives 1, so
                // true.
                isRunning = (isRunning != completedpage.get()) ? 1 : 0;
            }
            // While SBLogger has no strings, every call flips the shared flag, so successive calls
            // alternate between the comparison and the low-bit branch.
            if (SBLogger.getStrings() == null) {
                AzureBlobURLToIndex.setInitialized(!initialized);
            }
            return (isRunning & 1) != 0;

        }
    }
