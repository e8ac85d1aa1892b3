/*
 * Carries one e-mail attachment, already saved to a file, from the PST reader to the indexer, with
 * the message it belongs to and the loggers to use. Lombok generates the remaining accessors, with
 * no checks on values.
 */
package com.dalteria.scanner.fs;

import java.util.Date;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;

import lombok.Getter;
import lombok.Setter;

/** One attachment of an e-mail of a PST file to index, saved to the file attName. */
@Getter
@Setter
public class AttachmentIndexerMessage {

	private Collection collection;
	/** The PST file. */
	private String file;
	private String folder;
	private String messageid;
	private Date sentDate;
	private String attName;
	private String mime;
	private long size;
	private String charset;
	private boolean debug;
	private SBLogger iLogger;
	private SBLogger sLogger;

	/**
	 * Written by hand to get the spelling getiLogger; Lombok's own accessor capitalises the first
	 * letter of the field name.
	 */
	public SBLogger getiLogger() {
		return iLogger;
	}

	public void setiLogger(SBLogger iLogger) {
		this.iLogger = iLogger;
	}

	/**
	 * Hand-written for the same reason: callers use the spelling getsLogger.
	 */
	public SBLogger getsLogger() {
		return sLogger;
	}

	public void setsLogger(SBLogger sLogger) {
		this.sLogger = sLogger;
	}
}
