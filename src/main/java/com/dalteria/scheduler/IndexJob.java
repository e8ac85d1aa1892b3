/*
 * Quartz job that reads a collection id from its job data and asks the collection manager to
 * reindex that collection, logging collection errors instead of rethrowing them.
 */
package com.dalteria.scheduler;

import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This is job that starts the index process on a collection.
 */
public class IndexJob implements Job {

	/**
	 * The logger name comes from the decoded table; Java runs the static initializer before any
	 * instance field is set.
	 */
	private SBLogger logger = LogManager.getLogger(strings[1]);
	
	@Override
	public void execute(JobExecutionContext jdc) throws JobExecutionException {
		try {
			JobDataMap dataMap = jdc.getJobDetail().getJobDataMap();
			int collectionId = dataMap.getInt(strings[0]);
			CollectionManager.getInstance().reindex(collectionId);
		} catch (CollectionException e) {
			logger.errorWithClassInfo("", e, false, IndexJob.class);
		}
	}

	private static final String[] strings;

	// Decodes the string table.
	static {
		String[] table = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\f';
		int position = -1;
		while (true) {
			position++;
			// Each chunk follows its length character; the first chunk is twelve characters long,
			// and the loop stops once the position reaches the end of the input.
			char[] chunk = encoded.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chunk.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 40;
						break;
					case 1:
						mask = 15;
						break;
					case 2:
						mask = 69;
						break;
					case 3:
						mask = 75;
						break;
					case 4:
						mask = 4;
						break;
					case 5:
						mask = 89;
						break;
					default:
						mask = 11;
						break;
				}
				chunk[k] = (char) (chunk[k] ^ (28 ^ mask));
			}
			table[count++] = new String(chunk).intern();
			if ((position += chunkLength) >= encodedLength) {
				break;
			}
			chunkLength = encoded.charAt(position);
		}
		strings = table;
	}
}
