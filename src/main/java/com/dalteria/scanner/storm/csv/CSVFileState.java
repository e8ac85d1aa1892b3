/*
 * An immutable snapshot of one processed CSV file. needsReprocessing compares only the
 * modification time and the size, so the checksum and the other fields play no part in that
 * decision.
 */
package com.dalteria.scanner.storm.csv;

/**
 * What the CSV crawl remembers of a file it processed.
 * @param lastModified modification time of the file when it was processed (ms)
 * @param fileSize size of the file when it was processed (bytes)
 */
public record CSVFileState(String filePath, String fileName, long lastModified, long fileSize, String md5Checksum,
		String lastProcessed, int recordCount, String status) {

	/** True when the file changed (modification time or size) since it was processed. */
	public boolean needsReprocessing(long currentLastModified, long currentSize) {
		// Any difference counts, earlier or later. Example: same size with time 1000 against 2000
		// gives true; a content edit that keeps both values gives false.
		return currentLastModified != lastModified || currentSize != fileSize;
	}
}
