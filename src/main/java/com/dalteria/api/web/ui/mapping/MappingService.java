package com.dalteria.api.web.ui.mapping;

import com.fasterxml.jackson.databind.JsonNode;
import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.LogManager;
import com.dalteria.mappings.MappingsManager;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

@Path("v1/mapping")
public class MappingService {

	@GET
	@Path("/list/{colID}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@PermitAll
	public Response list(@PathParam("colID") int colID) throws DalteRiaException {
		// the regular path runs while these flags are set
		String[] source = MappingItem.getFlags();
		Collection col = CollectionManager.getInstance().getCollection(colID);
		if (col == null) {
			throw new DalteRiaException(decodedStrings[11]);
		}
		MappingsManager mapMger = CollectionManager.getInstance().getMappingsManager();
		JsonNode mapping = mapMger.getMapping(colID);
		Iterator<String> fNames = mapping.fieldNames();
		List<MappingItem> list = new ArrayList<>();
		boolean encrypted = col.isEncryptedCollection();
		boolean hasNext = encrypted;
		if (source != null) {
			if (encrypted) {
				throw new DalteRiaException(decodedStrings[6]);
			}
			hasNext = fNames.hasNext();
		}

		while (hasNext) {

			String name = fNames.next();
			JsonNode field = mapping.get(name);
			String type = "";
			JsonNode typeNode = field.get(decodedStrings[0]);
			if (source == null) {
				type = typeNode.asText();
			} else if (typeNode != null) {
				type = field.get(decodedStrings[3]).asText();
			}

			if (source == null) {
				int column = LogManager.getCounter();
				LogManager.setCounter(++column);
				break;
			}

			String analyser = "";
			if ((field.get(decodedStrings[14])) != null)
				analyser = field.get(decodedStrings[4]).asText();

			list.add(new MappingItem(name, type, mapMger.checkDefult(col.getCollectionType(), name), analyser));
			hasNext = fNames.hasNext();
		}
		return Response.status(Status.OK).entity(list).build();
	}

	@PUT
	@Path("/{colID}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@PermitAll
	public Response add(@PathParam("colID") int colID, MappingItem mItem) throws DalteRiaException {

		// the regular path runs while these flags are set
		String[] flags = MappingItem.getFlags();
		Collection col = CollectionManager.getInstance().getCollection(colID);
		if (col == null) {
			throw new DalteRiaException(decodedStrings[16]);
		}
		MappingsManager mapMger = CollectionManager.getInstance().getMappingsManager();
		boolean alreadyExist = mapMger.exist(colID, mItem.getName().toLowerCase());
		boolean invalid = alreadyExist;
		if (flags != null) {
			if (alreadyExist) {
				throw new DalteRiaException(decodedStrings[7]);
			}
			invalid = RestUIUtils.checkName(mItem.getName());
		}

		if (invalid)
			throw new DalteRiaException(decodedStrings[9]);

		CommonResponse res = new CommonResponse();
		try {
			String mytype = mItem.getType();

			if (flags != null) {
				if (mytype.equalsIgnoreCase(decodedStrings[2]))
					mytype = decodedStrings[13];
			}

			XContentBuilder json = XContentFactory.jsonBuilder();

			json.startObject();
			json.startObject(decodedStrings[10]);
			json.startObject(mItem.getName().toLowerCase());
			json.field(decodedStrings[3], mytype);
			json.field(decodedStrings[1], true);

			boolean result = mItem.getType().equalsIgnoreCase(decodedStrings[5]);

			if (flags != null) {
				if (result) {
					json.field(decodedStrings[15], true);
				}

				json.endObject();
				json.endObject();
				json.endObject();

				result = ElasticRestClient.getInstance().updateMapping(col.getFileName(), json);
			}

			if (flags == null || !result) {
				res = new CommonResponse(40402, decodedStrings[8]);
			}
			if (flags == null || result) {
				mapMger.addMappingJSON(mItem, mapMger.getMapping(colID), col.getCollectionID());
				res = new CommonResponse(200, decodedStrings[12], Boolean.valueOf(true));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return Response.status(Status.OK).entity(res).build();
	}

	private static final String[] decodedStrings;

	// Decodes the class's string table at load time.
	static {
		String[] decoded = new String[17];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\u0004';
		int position = -1;
		outer: while (true) {
			int key = 13;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				int currentMode = mode;
				int previousMode = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int bufferKey = key;
				int charIndex = 0;
				while (true) {
					int limit = charCount;
					char[] previousBuffer = buffer;
					int previousKey = bufferKey;
					charCount = limit;
					if (limit <= charIndex) {
						String value = new String(buffer).intern();
						int remaining = charCount;
						switch (currentMode) {
						case 0:
							decoded[count++] = value;
							if ((position += chunkLength) < dataLength) {
								chunkLength = data.charAt(position);
								break;
							}
							decodedStrings = decoded;
							break outer;
						default:
							decoded[count++] = value;
							if ((position += chunkLength) < dataLength) {
								chunkLength = data.charAt(position);
								continue outer;
							}
							data = "";
							dataLength = ""
									.length();
							chunkLength = '\t';
							position = -1;
							break;
						}
						key = 72;
						position++;
						chunk = data.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char[] target = buffer;
					int currentKey = bufferKey;
					int targetIndex = charIndex;
					char current = target[targetIndex];
					int mask;
					switch (charIndex % 7) {
					case 0:
						mask = 55;
						break;
					case 1:
						mask = 8;
						break;
					case 2:
						mask = 61;
						break;
					case 3:
						mask = 88;
						break;
					case 4:
						mask = 22;
						break;
					case 5:
						mask = 38;
						break;
					default:
						mask = 105;
						break;
					}
					target[targetIndex] = (char) (current ^ (currentKey ^ mask));
					charIndex++;
				}
			}
		}
	}
}
