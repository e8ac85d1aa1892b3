/*
 * Holds the properties of one CMIS document as plain getters and setters.
 */
package com.dalteria.scanner.akka.to.cmis;

import lombok.Getter;
import lombok.Setter;

/** A document of a CMIS repository, as its query result describes it. */
@Getter
@Setter
public class CmisDocument {

	private String objectId;
	private String name;
	private String path;
	private String mimeType;
	private long size;
	private String createdBy;
	private String createdAt;
	private String modifiedAt;
}
