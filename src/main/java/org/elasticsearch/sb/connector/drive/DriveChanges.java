/*
 * Serializable holder pairing a list of Drive API Change records with a Long change id, both set
 * once by the constructor and returned by the getters.
 */
package org.elasticsearch.sb.connector.drive;

import com.google.api.services.drive.model.Change;

import java.io.Serializable;
import java.util.List;

public class DriveChanges implements Serializable{
	private static final long serialVersionUID = 1L;
	private Long lastChangeId;
	private List<Change> changes;

	public DriveChanges(Long lastChangeId, List<Change> changes) {
		this.lastChangeId = lastChangeId;
		this.changes = changes;
	}

	public Long getLastChangeId() {
		return lastChangeId;
	}

	public List<Change> getChanges() {
		return changes;
	}

}
