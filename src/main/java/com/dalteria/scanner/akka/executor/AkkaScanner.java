/*
 * Runs an index scan for one collection through an Executor wrapping the given Execution. It logs
 * the start and the elapsed time, deletes the documents whose keys remain in currentIndex, and
 * then halts. Halting kills the execution, releases the scanner, deletes again, optionally
 * restores approved metadata and logs the stop. Logger names, date patterns, the restore setting
 * key and the log texts all come from the STRINGS table, selected by position. The static Executor
 * flag decides whether the restore setting is honoured and whether deletion covers every key.
 */
package com.dalteria.scanner.akka.executor;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.Scanner;
import com.dalteria.searchai.search.MetadataRestoreService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * AkkaScanner
 */

public class AkkaScanner extends Scanner {

	private Collection  collection;
    private  Execution execution;
	private Hashtable currentIndex = new Hashtable();
    private SBLogger logger2=null;
    private SBLogger metadataLogger=null;
	/**
	 * The table is filled once by the static initializer. Positions map to roles: 0 and 11 are
	 * date patterns, 8 and 15 are the restore setting key and its default, and the rest are logger
	 * names and message parts.
	 */
	private static final String[] STRINGS;

	static {
		// Decodes the string table; the second block uses another key.
		String[] decoded = new String[18];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0018';
		int offset = -1;
		int key = 76;
		boolean lastBlock = false;
		while (true) {
			offset++;
			// offset starts at minus one and is incremented first, so it steps past the length
			// character that precedes each chunk.
			char[] chars = encoded.substring(offset, offset + partLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 13;
						break;
					case 1:
						mask = 121;
						break;
					case 2:
						mask = 21;
						break;
					case 3:
						mask = 105;
						break;
					case 4:
						mask = 88;
						break;
					case 5:
						mask = 88;
						break;
					default:
						mask = 101;
						break;
				}
				// Each character is XORed with the block key combined with a mask chosen by its
				// position in the chunk modulo 7.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			offset += partLength;
			if (offset < encodedLength) {
				// The character right after each chunk gives the next chunk's length. The first
				// chunk's length is the initial 24.
				partLength = encoded.charAt(offset);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// Once the first block is used up, the loop runs over the second block. lastBlock
			// makes it stop at that block's end.
			encoded = "";
			encodedLength = "".length();
			partLength = '\u0018';
			offset = -1;
			key = 54;
			lastBlock = true;
		}
		STRINGS = decoded;
	}

	public AkkaScanner(Collection collection, Execution execution) {
		this.collection = collection;
		this.execution = execution;

		// This constructor takes logger names from positions 6 and 7, while the three-argument
		// constructor uses positions 1 and 12.
		logger2 = LogManager.getLogger(STRINGS[6]);
		metadataLogger = LogManager.getLogger(STRINGS[7]);
	}

	/**
	 * Constructor
	 *
	 * @param collection    collection data
	 * @param execution     execution that runs the scan
	 * @param currentIndex   the current index
	 */
    public AkkaScanner(Collection collection,Execution execution, Hashtable<?, ?> currentIndex) {
        this.currentIndex = currentIndex;
		this.execution = execution;

		boolean _akka_isUninitialized = Executor.isUninitialized();
		this.collection = collection;
		logger2 = LogManager.getLogger(STRINGS[1]);
		metadataLogger = LogManager.getLogger(STRINGS[12]);
		// XOR with true negates the value read above, so the flag is written back with the value
		// it had at the start. For example, if isUninitialized was false, true is written.
		if(SBLogger.getStrings()==null){
			Executor.setInitialized((_akka_isUninitialized ^ true));
		}

    }

	@Override
	protected void work() throws Exception {
        // The flag is read before the run. If it is unset at that point, SBLogger receives an
        // array of five null entries at the end.
        boolean _akka_isInitialized = Executor.isInitialized();
		long start = Calendar.getInstance().getTimeInMillis();
		SimpleDateFormat sdf = new SimpleDateFormat(STRINGS[11]);
		logger2.info(collection.getName() + STRINGS[10] + sdf.format(Calendar.getInstance().getTime()) +"");
		Executor executor = new Executor(execution);
		executor.executeIndex(collection, currentIndex );
		// halt is called inside work, so the elapsed time logged below includes the kill, the
		// second deletion and the metadata restore.
		deleteIndexedDocuments();
		halt();

		long end = Calendar.getInstance().getTimeInMillis();

		// For example, start 1000 and end 4500 log 3500 milliseconds.
		logger2.info(collection.getName() + STRINGS[5] +  (end - start) + STRINGS[17]);

		if (_akka_isInitialized) {

		}else{
			SBLogger.setStrings(new String[5]);
		}
	}

	@Override
	public void halt() {
		// The formatter is built before the shutdown steps so that the final log line can stamp
		// the stop time.
		SimpleDateFormat sdf = new SimpleDateFormat(STRINGS[0]);
		execution.kill();
		collection.releaseScanner();
		deleteIndexedDocuments();
		// Metadata is restored after the stale documents are deleted and before the parent halt
		// runs.
		restoreMetadata();
		super.halt();
		logger2.info(collection.getName() + STRINGS[13] + sdf.format(Calendar.getInstance().getTime()) +"");
	}

    private void restoreMetadata() {
		boolean _akka_isInitialized = Executor.isInitialized();
		try{
			Properties scannerSettings = collection.getScannerSettings();
			// Boolean.parseBoolean yields true only for "true" in any case. A missing key falls
			// back to the default at position 15.
			boolean restoreMetadata = Boolean.parseBoolean(scannerSettings.getProperty(STRINGS[8],STRINGS[15]));
			// When the flag is unset, the setting and the start message are skipped, and the
			// restore runs regardless.
			if(_akka_isInitialized) {
				if(!restoreMetadata) {
					metadataLogger.info(STRINGS[9] + collection.getName() + STRINGS[16]);
					return;
				}
				metadataLogger.info(STRINGS[3] + collection.getName());
			}
			boolean restoreMetadataSuccess = new MetadataRestoreService().restoreApprovedMetadata(collection);
			// The success message is logged only when the flag is set and the restore reports
			// success. Otherwise the message at position 14 is logged.
			if (_akka_isInitialized && restoreMetadataSuccess){
				metadataLogger.info(STRINGS[4] + collection.getName());
			}else{
				metadataLogger.info(STRINGS[14] + collection.getName());
			}
		} catch (Exception e){
			metadataLogger.error(STRINGS[2] + collection.getName(), e);
		}
    }

	/**
	 * delete indexed documents
	 *
	 */
	private void deleteIndexedDocuments() {
		boolean _akka_isInitialized = Executor.isInitialized();
		try {

			// When the flag is set, an empty table returns at once. When it is unset, the loop
			// deletes only the first key.
			if (!_akka_isInitialized) {

			}else{
				if(currentIndex.size()<=0){
					return;
				}
			}

			Enumeration enumeration = currentIndex.keys();
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				collection.deleteDocument(key);
				if (_akka_isInitialized) {

				}else{
					return;
				}
			}
		} catch (CollectionException ignored) {

		}
	}

	@Override
	public Hashtable getCurrentIndex() {
		return currentIndex;
	}

	@Override
	public void setCurrentIndex(Hashtable currentIndex) {
		this.currentIndex = currentIndex;
	}

	@Override
	protected void handleError(Throwable exception) {

	}
	@Override
	protected void prepareWorker() throws Exception {
	}

	@Override
	protected void releaseWorker() throws Exception {
		// The index is saved before the scanner is released.
		CollectionManager.getInstance().saveIndex(collection.getCollectionID());
		collection.releaseScanner();
	}
	@Override
	protected boolean isCondition() {
		return true;
	}

	@Override
	public String getcurrentscanningUrl() {
		return null;
	}

}
