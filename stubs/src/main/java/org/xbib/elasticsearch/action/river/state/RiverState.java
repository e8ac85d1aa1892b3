package org.xbib.elasticsearch.action.river.state;

import java.io.IOException;
import java.util.Date;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * Stands in for the xbib JDBC river's RiverState (not served by Maven Central): the state of a river (name, type,
 * whether it is enabled, when it started) and the index, type and id under which {@link #save} stores it.
 */
public class RiverState {

	private String name;
	private String type;
	private boolean enabled;
	private Date started;
	private String index;
	private String stateType;
	private String id;

	public RiverState setName(String name) {
		this.name = name;
		return this;
	}

	public RiverState setType(String type) {
		this.type = type;
		return this;
	}

	public RiverState setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public RiverState setStarted(Date started) {
		this.started = started;
		return this;
	}

	/** Where {@link #save} writes the state: index, document type and document id. */
	public RiverState setCoordinates(String index, String type, String id) {
		this.index = index;
		this.stateType = type;
		this.id = id;
		return this;
	}

	/** Writes the state as a document at its coordinates. */
	public RiverState save(Client client) throws IOException {
		if (index == null) {
			throw new IOException("river state of " + name + " has no coordinates");
		}
		XContentBuilder source = XContentFactory.jsonBuilder().startObject().field("name", name).field("type", type)
				.field("enabled", enabled).field("started", started).endObject();
		client.prepareIndex(index, stateType, id).setSource(source).execute().actionGet();
		return this;
	}
}
