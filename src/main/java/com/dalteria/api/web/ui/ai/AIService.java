/*
 * Exposes REST endpoints under v1/ai, restricted to the SUPER_ADMIN and ADMIN roles, that create,
 * list, read, update and delete the text-processing and smart-suggest mappings held by ConfigFile.
 * Each mapping pairs a collection with an endpoint. Every write goes to ConfigFile and is followed
 * by ConfigFile.reload(), so later reads see the change. Create calls require a collection known
 * to CollectionManager and refuse a collection that already has a non-empty endpoint mapped.
 * Message texts, map keys and logger names all come from the strings table, which the static
 * initializer fills once at class load.
 */
package com.dalteria.api.web.ui.ai;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@Path("v1/ai")
public class AIService {
	/**
	 * Map key under which each mapping stores its endpoint; it is taken from the strings table in
	 * the static initializer, so it is set before any request runs.
	 */
	private static final String endpointKey;
	private static final String collectionKey;
	private static final String failureMessage;

	/**
	 * Assigned in the static initializer rather than at declaration, because their logger names
	 * come from the strings table.
	 */
	private static SBLogger textProcessingLogger;
	private static SBLogger smartSuggestLogger;

	/**
	 * Validates in order: endpoint non-null, collection non-null, then the collection must exist
	 * in CollectionManager; any failure throws DalteRiaException instead of returning a failure
	 * body.
	 */
	@POST
	@Path("/text-processing")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response textProcessing(AIProcessingItem processingItem) throws DalteRiaException {
		CollectionManager manager = CollectionManager.getInstance();
		String endpoint = processingItem.getEndpoint();

		if (endpoint == null) {
			throw new DalteRiaException(strings[13]);
		}
		endpoint = processingItem.getCollection();

		if (endpoint == null) {
			throw new DalteRiaException(strings[15]);
		}
		CommonResponse response = new CommonResponse();
		String collection="";
		ArrayList<HashMap<String,String>> txtList=ConfigFile.getTextProcessingMappings();
		// Scans every mapping without breaking, so if several share the collection name the last
		// one's endpoint wins; collection stays empty when none matches.
		for (int i=0;i<txtList.size();i++){
			HashMap<String,String> map =txtList.get(i);
			String col = map.get(collectionKey);
			if(col.equals(processingItem.getCollection())){
				collection=map.get(endpointKey);
			}
		}
		Collection coll = manager.getCollection(processingItem.getCollection());
		if (coll == null) {
			throw new DalteRiaException(strings[3]);
		}

		// Null covers a matching mapping that lacks the endpoint key; in both cases the collection
		// counts as unmapped and a new entry is written.
		if (collection==null || collection.isEmpty()) {
			// Ids are probed upward from size+1 until unused, since deletions can leave gaps: with
			// ids 1, 2 and 4 present, size 3 gives 4, which is taken, so 5 is used.
			int nextId = txtList.size() + 1;
			while (ConfigFile.getTextProcessingMappingsById(String.valueOf(nextId)) != null) {
				nextId++;
			}
			ConfigFile.addTextProcessingMapping(processingItem, String.valueOf(nextId));
			// Reload after the add so the in-memory mappings read by later calls include the new
			// entry.
			ConfigFile.reload();
			response.setStatusCode(200);
			response.setSuccess(true);
			response.setMessage(strings[6]);

			textProcessingLogger.info(strings[36]);

		}else {
			// An already mapped collection is rejected either way; the prefix test only picks
			// which message and log text go out, both with success false and status code 50000
			// inside an HTTP 200 response.
			if(!collection.startsWith(strings[18])){
				response.setSuccess(false);
				response.setStatusCode(50000);
				response.setMessage(strings[5]);
				textProcessingLogger.info(strings[1]);
			}
			else {

				response.setSuccess(false);
				response.setStatusCode(50000);
				response.setMessage(strings[35]);
				textProcessingLogger.info(strings[35]);
			}
		}
		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * Same flow as textProcessing for smart-suggest mappings, except that the collection is
	 * fetched before the scan (its null check still follows it) and addSmartSuggestMapping
	 * receives no generated id.
	 */
	@POST
	@Path("/smart-suggest")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response smartSuggest(AIProcessingItem processingItem) throws DalteRiaException {
		String endpoint = processingItem.getEndpoint();

		if (endpoint == null) {
			throw new DalteRiaException(strings[2]);
		}
		endpoint = processingItem.getCollection();

		if (endpoint == null) {
			throw new DalteRiaException(strings[33]);
		}
		CollectionManager manager = CollectionManager.getInstance();
		CommonResponse response = new CommonResponse();
		Collection coll = manager.getCollection(processingItem.getCollection());
		String collection="";
		ArrayList<HashMap<String,String>> txtList=ConfigFile.getSmartSuggestMappings();
		for (int i=0;i<txtList.size();i++){
			HashMap<String,String> map =txtList.get(i);
			String col = map.get(collectionKey);
			if(col.equals(processingItem.getCollection())){
				collection=map.get(endpointKey);
			}
		}
		if (coll == null) {
			throw new DalteRiaException(strings[26]);
		}

		if (collection==null || collection.isEmpty()) {
			ConfigFile.addSmartSuggestMapping(processingItem);
			ConfigFile.reload();
			response.setStatusCode(200);
			response.setSuccess(true);
			response.setMessage(strings[21]);

			smartSuggestLogger.info(strings[8]);
		}else {
			if(!collection.startsWith(strings[39])){
				response.setSuccess(false);
				response.setStatusCode(50000);
				response.setMessage(strings[12]);
				smartSuggestLogger.info(strings[34]);
			}
else {

				response.setSuccess(false);
				response.setStatusCode(50000);
				response.setMessage(strings[41]);
				smartSuggestLogger.info(strings[35]);
			}
		}
		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * Removes by id with no existence check, so the reply reports success unless the removal call
	 * throws.
	 */
	@DELETE
	@Path("/text-processing/{id}")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response deleteTextProcessing(@PathParam("id") String id) throws DalteRiaException {
		CommonResponse response = new CommonResponse();

		ConfigFile.removeTextProcessingEndpoint(id);
		ConfigFile.reload();

		response.setStatusCode(200);
		response.setSuccess(true);
		response.setMessage(strings[19]);
		textProcessingLogger.info(strings[22]);

		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * Smart-suggest entries are addressed by collection name rather than an id; as with the
	 * text-processing delete, success is reported unless the removal call throws.
	 */
	@DELETE
	@Path("/smart-suggest/{col}")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response deleteSmartSuggest(@PathParam("col") String collection) throws DalteRiaException {
		CommonResponse response = new CommonResponse();

		ConfigFile.removeSmartSuggestEndpoint(collection);
		ConfigFile.reload();

		response.setStatusCode(200);
		response.setSuccess(true);
		response.setMessage(strings[25]);
		smartSuggestLogger.info(strings[17]);

		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * Lists every text-processing mapping as AIProcessingItem objects under one key of a
	 * JSONObject, returned as a JSON string; flags go through Boolean.parseBoolean, so an absent
	 * or non-"true" value reads as false.
	 */
	@GET
	@Path("/text-processing")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getTextProcessing() {
		JSONObject object = new JSONObject();
		List<AIProcessingItem> processingList = new ArrayList<AIProcessingItem>();

		ArrayList<HashMap<String,String>> txtList=ConfigFile.getTextProcessingMappings();

		for (int i=0;i<txtList.size();i++){
			HashMap<String,String> map =txtList.get(i);
			String url = map.get(strings[10]);
			String col = map.get(strings[16]);
			boolean opts =Boolean.parseBoolean(map.get(strings[23]));
			boolean replaceTitle =Boolean.parseBoolean(map.get(strings[7]));
			String id = map.get(strings[42]);
			boolean sentEnt =Boolean.parseBoolean(map.get(strings[37]));
			String topLab = map.get(strings[30]);
			AIProcessingItem processingItem = new AIProcessingItem(id,url, col,opts,replaceTitle,
					sentEnt,topLab);
			processingList.add(processingItem);
		}


		object.put(strings[29], processingList);

		return Response.status(Response.Status.OK).entity(object.toString()).build();
	}

	/**
	 * Lists smart-suggest mappings with only endpoint and collection, via the two-argument
	 * constructor; the path here is /suggest, not /smart-suggest.
	 */
	@GET
	@Path("/suggest")
	@Produces("application/json")
	@Consumes("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getSmartSuggest() {
		JSONObject object = new JSONObject();
		List<AIProcessingItem> processingList = new ArrayList<AIProcessingItem>();
		ArrayList<HashMap<String,String>> txtList=ConfigFile.getSmartSuggestMappings();

		for (int i=0;i<txtList.size();i++){
			HashMap<String,String> map =txtList.get(i);
			String url = map.get(endpointKey);
			String col = map.get(collectionKey);
			AIProcessingItem processingItem = new AIProcessingItem(url, col);
			processingList.add(processingItem);
		}


		object.put(strings[9], processingList);

		return Response.status(200).entity(object.toString()).build();
	}
	/**
	 * Overwrites an existing text-processing mapping; the path id is set on the body before the
	 * update, so it overrides any id the client sent. An unknown id, or one giving an empty map,
	 * throws instead of creating an entry.
	 */
	@POST
	@Path("/text-processing/update/{id}")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response textProcessingUpdate(@PathParam("id") String id, AIProcessingItem processingItem) throws DalteRiaException {
		CommonResponse response = new CommonResponse();
		HashMap<String,String> processingList=ConfigFile.getTextProcessingMappingsById(id);
		if(processingList==null || processingList.size()==0){
			throw new DalteRiaException(strings[32]);

		}else{
			processingItem.setId(id);
			ConfigFile.updateTextProcessingMapping(processingItem);
			ConfigFile.reload();

			response.setStatusCode(200);
			response.setSuccess(true);
			response.setMessage(strings[0]);

			textProcessingLogger.info(strings[24]);
		}
		return Response.status(Response.Status.OK).entity(response).build();
	}
	/**
	 * Rebuilds an AIProcessingItem from the stored string map for one id, turning flag strings
	 * into booleans; the endpoint and collection keys are the same entries held in endpointKey and
	 * collectionKey.
	 */
	@GET
	@Path("/text-processing/endpointInfo/{id}")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response endpointInfo(@PathParam("id") String id) throws DalteRiaException {
		HashMap<String,String> processingList=ConfigFile.getTextProcessingMappingsById(id);
		AIProcessingItem aiProcessingItem=new AIProcessingItem();
		if(processingList==null || processingList.size()==0){
			throw new DalteRiaException(strings[20]);
		}else{
			aiProcessingItem.setId(id);
			aiProcessingItem.setEndpoint(processingList.get(strings[11]));
			aiProcessingItem.setCollection(processingList.get(strings[4]));
			aiProcessingItem.setEnableOCR(Boolean.parseBoolean(processingList.get(strings[28])));
			aiProcessingItem.setReplaceTitle(Boolean.parseBoolean(processingList.get(strings[31])));
			aiProcessingItem.setSentimentEntity(Boolean.parseBoolean(processingList.get(strings[27])));
			aiProcessingItem.setTopicLabels(processingList.get(strings[38]));

		}
		return Response.status(Response.Status.OK).entity(aiProcessingItem).build();

	}
	/**
	 * Table of 43 entries for messages, map keys and logger names; declared after the methods but
	 * assigned only at the end of the static initializer.
	 */
	private static final String[] strings;

	static {
		// count is the next free slot; one entry is stored per chunk read.
		String[] decryptedStrings = new String[43];
		int count = 0;
		String encrypted = "";
		int encryptedLength = "".length();
		// A char used as a number: each chunk is preceded by one character whose code gives that
		// chunk's length.
		char chunkLength = '1';
		int position = -1;

		// Decodes the two encoded blocks chunk by chunk into the string table.
		nextChunk:
		while (true) {
			// key selects the block being read: 106 for the first block, reset to 55 below for the
			// second.
			int key = 106;
			position++;
			String chunk = encrypted.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int c = 0; c < chars.length; c++) {
					int mask;
					// Each character is XORed with key ^ mask, where mask cycles through seven
					// values by index, so positions 0 and 7 of a chunk get the same mask.
					switch (c % 7) {
						case 0:
							mask = 105;
							break;
						case 1:
							mask = 32;
							break;
						case 2:
							mask = 12;
							break;
						case 3:
							mask = 31;
							break;
						case 4:
							mask = 117;
							break;
						case 5:
							mask = 77;
							break;
						default:
							mask = 56;
							break;
					}
					chars[c] = (char) (chars[c] ^ (key ^ mask));
				}
				// intern() makes equal table entries share one String instance.
				decryptedStrings[count++] = new String(chars).intern();
				position += chunkLength;
				// stage -1 marks the first block and 0 the second; only reaching the end of the
				// second block publishes the table and derives the keys and loggers from it.
				if (stage == 0) {
					if (position >= encryptedLength) {
						strings = decryptedStrings;
						endpointKey = strings[11];
						collectionKey = strings[4];
						failureMessage = strings[35];
						textProcessingLogger = LogManager.getLogger(strings[14]);
						smartSuggestLogger = LogManager.getLogger(strings[40]);
						break nextChunk;
					}
					chunkLength = encrypted.charAt(position);
				} else {
					if (position < encryptedLength) {
						chunkLength = encrypted.charAt(position);
						continue nextChunk;
					}
					// First block finished: switch to the second block, reset the position and its
					// first chunk length, then fall through to read that chunk with the other key.
					encrypted = "";
					encryptedLength = "".length();
					chunkLength = '4';
					position = -1;
				}
				key = 55;
				position++;
				chunk = encrypted.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}
}
