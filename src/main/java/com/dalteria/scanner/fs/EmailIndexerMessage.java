/*
 * Carries one e-mail read from a PST file to the indexer: its addresses, headers, body, size and
 * the paths of its saved attachments, together with the collection, the loggers and the scanner
 * settings. Lombok generates the other accessors, with no checks on values.
 */
package com.dalteria.scanner.fs;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;

import lombok.Getter;
import lombok.Setter;

/** One e-mail of a PST file to index: its headers, addresses, body and the files its attachments were saved to. */
@Getter
@Setter
public class EmailIndexerMessage {

	private Collection collection;
	private SBLogger iLogger;
	private SBLogger sLogger;
	private Properties scannerSettings;
	private String headers;
	/** Url of the PST file. */
	private String file;
	private String folder;
	private String messageid;
	private Date sentDate;
	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String body;
	private long size;
	/** Number of attachments. */
	private int attachments;
	/** Paths of the saved attachments. */
	private ArrayList<String> attFiles = new ArrayList<>();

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
