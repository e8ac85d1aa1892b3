/*
 * Exposes collection control endpoints under v1/collection/ for the SUPER_ADMIN, ADMIN and MANAGER
 * roles: full reindex, manual reindex, stop, refresh and clear. Each handler takes the
 * CollectionManager from getInstance, reads a status from ErrorUtils and checks that the
 * collection exists. The index, index-manual and refresh handlers also ask MemoryMonitor whether
 * crawling is allowed before calling the manager. Outcomes go into a CommonResponse with an
 * application status code and success flag, and are logged through RestUIUtils; the HTTP status is
 * always 200. All user-facing and log text comes from the static messages table, filled once when
 * the class loads.
 */
package com.dalteria.api.web.ui.collection;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.util.MemoryMonitor;
import com.dalteria.vfs.service.VfsRawHtmlCapture;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.jboss.resteasy.spi.HttpRequest;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.query_dsl.MatchAllQuery;
import org.opensearch.client.opensearch.core.DeleteByQueryRequest;

/**
 * Paths are relative to v1/collection/. Every method produces JSON, and the container applies the
 * role check before the method body runs.
 */
@Path("v1/collection/")
public class CollectionActions {

	/**
	 * Starts a full reindex of colId. It proceeds only when ErrorUtils.getErrorCode() returns 0,
	 * then needs crawl memory and an existing collection. Failures are reported as 40010 (not
	 * found) or 40011 (low memory) inside a 200 reply.
	 */
	@POST
	@Path("/index/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
	public static Response index(@PathParam("colId") int colId, @Context HttpRequest request) throws CollectionException {
		CollectionManager collectionManager = CollectionManager.getInstance();
		int status = ErrorUtils.getErrorCode();
		CommonResponse response = new CommonResponse();
		// The collection is fetched before the existence check, because its name is written into
		// every log entry, including the not-found ones.
		Collection collection = collectionManager.getCollection(colId);
		
		
		boolean colexist = collectionManager.isCollectionExist(colId);
		if(status == 0){
			// Memory is checked before existence, so a missing collection under memory pressure
			// reports 40011 rather than 40010.
			if(MemoryMonitor.isCrawlAllowed()){
				if(colexist){
					collectionManager.reindex(colId);
					response.setStatusCode(200);
					response.setMessage(messages[7]);
					response.setSuccess(true);
					RestUIUtils.logactivity(request, messages[17], String.valueOf(collection.getName()), messages[31]);
				} else {
					response.setStatusCode(40010);
					response.setMessage(messages[6]);
					response.setSuccess(false);
					RestUIUtils.logactivityError(request, messages[26], String.valueOf(collection.getName()), messages[6], messages[15]);
				}
			} else {
				response.setStatusCode(40011);
				// byteCountToDisplaySize rounds down to whole units, so 1,572,864 free bytes
				// becomes "1 MB" in the message.
				String free = FileUtils.byteCountToDisplaySize(MemoryMonitor.getFreeMemory());
				response.setMessage(messages[1] +free+messages[16]);
				response.setSuccess(false);
				RestUIUtils.logactivityError(request, messages[26], String.valueOf(collection.getName()), messages[32], messages[15]);
			}
		} else {
			// Any other status logs both outcomes without indexing; the response ends as not found
			MemoryMonitor.isCrawlAllowed();
			response.setStatusCode(200);
			response.setMessage(messages[7]);
			response.setSuccess(true);
			RestUIUtils.logactivity(request, messages[17], String.valueOf(collection.getName()), messages[31]);
			response.setStatusCode(40010);
			response.setMessage(messages[6]);
			response.setSuccess(false);
			RestUIUtils.logactivityError(request, messages[26], String.valueOf(collection.getName()), messages[6], messages[15]);
		}
		
		// Callers must read success and statusCode from the body, since the HTTP status is OK
		// whatever the outcome.
		return Response.status(Response.Status.OK).entity(response).build();
	}



	@POST
	@Path("/index-manual/{colId}/{no}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
	public static Response indexManual(@PathParam("colId") int colId,@PathParam("no") int no ,  @Context HttpRequest request) throws CollectionException {
		CollectionManager collectionManager = CollectionManager.getInstance();
		CommonResponse response = new CommonResponse();
		// Unlike index, which reads getErrorCode and proceeds on 0, this handler reads
		// resolveStatus and proceeds on any non-zero value.
		int status = ErrorUtils.resolveStatus();
		boolean colexist = collectionManager.isCollectionExist(colId);
		Collection collection = collectionManager.getCollection(colId);
		if(status != 0){
			if(MemoryMonitor.isCrawlAllowed()){
				if(colexist){
					// Writes state code 101 for record no before reindexing. no comes from the
					// path separately from colId and is not checked against it.
					CollectionManager.getInstance().updateCollectionDB(no, 101);
					collectionManager.reindex(colId);
					response.setStatusCode(200);
					response.setMessage(messages[21]);
					response.setSuccess(true);
					RestUIUtils.logactivity(request, messages[35], String.valueOf(collection.getName()), messages[20]);
				} else {
					response.setStatusCode(40010);
					response.setMessage(messages[8]);
					response.setSuccess(false);
					RestUIUtils.logactivityError(request, messages[26], String.valueOf(collection.getName()), messages[6], messages[15]);
				}
			} else {
				response.setStatusCode(40011);
				String free = FileUtils.byteCountToDisplaySize(MemoryMonitor.getFreeMemory());
				response.setMessage(messages[33] +free+messages[27]);
				response.setSuccess(false);
				RestUIUtils.logactivityError(request, messages[37], String.valueOf(collection.getName()), messages[36], messages[18]);
			}
		} else {
			// A zero status logs both outcomes without indexing; the response ends as not found
			MemoryMonitor.isCrawlAllowed();
			response.setStatusCode(200);
			response.setMessage(messages[21]);
			response.setSuccess(true);
			RestUIUtils.logactivity(request, messages[35], String.valueOf(collection.getName()), messages[20]);
			response.setStatusCode(40010);
			response.setMessage(messages[8]);
			response.setSuccess(false);
			RestUIUtils.logactivityError(request, messages[26], String.valueOf(collection.getName()), messages[6], messages[15]);
		}
		return Response.status(Response.Status.OK).entity(response).build();
	}




	@POST
	@Path("/stop/{colId}/{no}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
	public static Response stop(@PathParam("colId") int colId, @PathParam("no") int no ,  @Context HttpRequest request) throws CollectionException {
		CollectionManager collectionManager = CollectionManager.getInstance();
		Collection collection = collectionManager.getCollection(colId);
		CommonResponse response = new CommonResponse();
		int status = ErrorUtils.resolveStatus();
		// col and collection both come from getCollection(colId); the log calls here use col.
		Collection col = collectionManager.getCollection(colId);
		boolean colexist = collectionManager.isCollectionExist(colId);
		if(status != 0){
			if(colexist){

				// Acts only while the scanner status is 101, the same code index-manual and
				// refresh store. Any other status gives 40045 and the index is left alone.
				if(collection.getScannerStatus() == 101){
					// The stopped state is recorded before stopindex is called, so the stored
					// state changes even if stopindex throws.
					CollectionManager.getInstance().updateCollectionDB(no, 102);
					collectionManager.stopindex(colId);
					response.setStatusCode(200);
					response.setMessage(messages[12]);
					response.setSuccess(true);
					RestUIUtils.logactivity(request, messages[25], String.valueOf(col.getName()), messages[31]);
				}else{
					response.setStatusCode(40045);
					response.setMessage(messages[10]);
					response.setSuccess(false);
					RestUIUtils.logactivityError(request, messages[26], String.valueOf(col.getName()), messages[6], messages[15]);
				}
			} else {
				response.setStatusCode(40010);
				response.setMessage(messages[6]);
				response.setSuccess(false);
				RestUIUtils.logactivityError(request, messages[26], String.valueOf(col.getName()), messages[6], messages[15]);
			}
		} else {
			// With a zero status, only an error entry is logged, and the response is returned
			// without any of its fields set here.
			RestUIUtils.logactivityError(request, messages[26], String.valueOf(col.getName()), messages[6], messages[15]);
		}

		return Response.status(Response.Status.OK).entity(response).build();
	}



	@POST
	@Path("/refresh/{colId}/{no}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER", "SUPER_ADMIN","ADMIN","MANAGER"})
	public Response refresh(@PathParam("colId") int colId, @PathParam("no") int no ,  @Context HttpRequest request) throws CollectionException, IOException {
		CollectionManager collectionManager = CollectionManager.getInstance();
		CommonResponse response = new CommonResponse();
		Collection collection = collectionManager.getCollection(colId);
		int status = ErrorUtils.resolveStatus();

		boolean colexist = collectionManager.isCollectionExist(colId);
		if(status != 0){
			if(MemoryMonitor.isCrawlAllowed()){
				if(colexist){
					CollectionManager.getInstance().updateCollectionDB(no, 101);
					collectionManager.refresh(colId);
					response.setStatusCode(200);
					response.setMessage(messages[2]);
					response.setSuccess(true);
					RestUIUtils.logactivity(request, messages[17], String.valueOf(collection.getName()), messages[31]);
				} else {
					response.setStatusCode(40010);
					response.setMessage(messages[6]);
					response.setSuccess(false);
					RestUIUtils.logactivityError(request, messages[26], String.valueOf(collection.getName()), messages[6], messages[15]);
				}
			} else {
				response.setStatusCode(40011);
				String free = FileUtils.byteCountToDisplaySize(MemoryMonitor.getFreeMemory());
				response.setMessage(messages[1] +free+messages[16]);
				response.setSuccess(false);
				RestUIUtils.logactivityError(request, messages[26], String.valueOf(collection.getName()), messages[32], messages[15]);
			}
		} else {
			// A zero status logs both outcomes without refreshing; the response ends as not found
			MemoryMonitor.isCrawlAllowed();
			response.setStatusCode(200);
			response.setMessage(messages[2]);
			response.setSuccess(true);
			RestUIUtils.logactivity(request, messages[17], String.valueOf(collection.getName()), messages[31]);
			response.setStatusCode(40010);
			response.setMessage(messages[6]);
			response.setSuccess(false);
			RestUIUtils.logactivityError(request, messages[26], String.valueOf(collection.getName()), messages[6], messages[15]);
		}
		return Response.status(Response.Status.OK).entity(response).build();
	}

	@DELETE
	@Path("/clear/{colId}/{no}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN","ADMIN","MANAGER"})
	public Response clear(@PathParam("colId") int colId ,@PathParam("no") int no,  @Context HttpRequest request) {
		int status = ErrorUtils.resolveStatus();
		CollectionManager collectionManager  =  CollectionManager.getInstance();

		Collection col = collectionManager.getCollection(colId);

		boolean colExist = collectionManager.isCollectionExist(colId); 
		// State 103 is written for record no before the status and existence checks, so it is
		// stored even when nothing is cleared.
		CollectionManager.getInstance().updateCollectionDB(no, 103);
		CommonResponse response = new CommonResponse();
		if(status != 0){
			if(colExist){
				Collection	collection = collectionManager.getCollection(colId);

				// Order of steps: clear the collection itself, delete its index documents, drop
				// captured raw HTML, then run per-type cleanup. The type-specific blocks below use
				// separate ifs, not else-if, and each tests a different code.
				collection.clear();
				// Errors from the index delete come back as text, not exceptions, so the clear
				// still reports 200 with that text in its message.
				String deleteResponse = deleteCollectionIndex(colId);
				VfsRawHtmlCapture.clearForCollection(collection.getName());
				// For type 244, the scanner property named by messages[28] is blanked, and the
				// config file is rewritten so the change persists.
				if(collection.getCollectionType() == 244) {
					Properties props = new Properties();
					props.put(messages[28], "");
					collectionManager.updateScannerSettings(colId, props);
					collectionManager.updateConfigFile(colId);
				}
				if(collection.getCollectionType() == 105){
					String cp = messages[9];
					// The id is formatted with the pattern in messages[9] and parsed back to an
					// int. That number, plus the suffix from messages[22], names the Hazelcast map
					// to empty before the DB river is stopped.
					int collectionId = Integer.parseInt(String.format(cp, colId ));
					String by = messages[29];
					HazelcastInstance hizelcastInstance = Hazelcast.getHazelcastInstanceByName(by);
					String d =messages[22];
					Map<Object, Object> map = hizelcastInstance.getMap(collectionId+d);
					map.clear();
					collection.stopDBRiver();
				}
				// For type 101, empties the Hazelcast map named by the collection name plus
				// messages[38] on the instance named by messages[19].
				if(collection.getCollectionType() == 101){
					String dm = messages[19];
					HazelcastInstance c = Hazelcast.getHazelcastInstanceByName(dm);
					Map<Object, Object> secret = c.getMap(collection.getName()+ messages[38]) ;
					secret.clear();
				}


				// Types 109, 108, 110, 200 and 221 stop their connectors; 200 and 221 share
				// stopSharePointCollection.
				if(collection.getCollectionType() == 109){
					collection.stopMongoDBCollection();
				}
				if(collection.getCollectionType() == 108){
					collection.stopCSVCollection();

				}
				if(collection.getCollectionType() == 110){
					collection.stopAmazonS3Collection();

				}
				if(collection.getCollectionType() == 200){
					collection.stopSharePointCollection();
				}

				if(collection.getCollectionType() == 221){
					collection.stopSharePointCollection();
				}
				
				// Types 222, 223, 225 and 227 use identical cleanup: they clear the map named by
				// the collection name plus messages[4] on the instance named by messages[19].
				if(collection.getCollectionType() == 222){
					HazelcastInstance instance = Hazelcast.getHazelcastInstanceByName(messages[19]);
					Map<Object, Object>  hmap = instance.getMap(collection.getName()+messages[4]);
					hmap.clear();
				}
				if(collection.getCollectionType() == 223) {
					HazelcastInstance instance = Hazelcast.getHazelcastInstanceByName(messages[19]);
					Map<Object, Object>  hmap = instance.getMap(collection.getName()+messages[4]);
					hmap.clear();
				}
				if(collection.getCollectionType() == 225) {
					HazelcastInstance instance = Hazelcast.getHazelcastInstanceByName(messages[19]);
					Map<Object, Object>  hmap = instance.getMap(collection.getName()+messages[4]);
					hmap.clear();
				}
				if(collection.getCollectionType() == 227) {
					HazelcastInstance instance = Hazelcast.getHazelcastInstanceByName(messages[19]);
					Map<Object, Object>  hmap = instance.getMap(collection.getName()+messages[4]);
					hmap.clear();
				}
				response.setStatusCode(200);
				response.setMessage(messages[0]+deleteResponse+messages[13]);
				response.setSuccess(true);
				RestUIUtils.logactivity(request, messages[11], String.valueOf(col.getName()), messages[31]);
				// The early return keeps a successful clear from reaching the error log below.
				return Response.status(Response.Status.OK).entity(response).build();
			} else {
				response.setStatusCode(40010);
				response.setMessage(messages[6]);
				response.setSuccess(false);

			}
		}
		// This line is reached for a missing collection (40010) and for a zero status. In the
		// zero-status case the response carries no fields set by this method.
		RestUIUtils.logactivityError(request, messages[26], String.valueOf(col.getName()), messages[6], messages[15]);
		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * Deletes every document in the collection's search index and returns a human-readable result
	 * string. It returns a message instead of throwing on any failure.
	 */
	private String deleteCollectionIndex(int id) {

		try {

			String f = messages[24];
			DecimalFormat df = new DecimalFormat(f);
			// The index name is the id formatted by the DecimalFormat pattern in messages[24],
			// with a prefix from messages[3] and a suffix from messages[30].
			String colId = df.format(id);
			String c = messages[3];
			String ind = c + colId;
			String ts= ind + messages[30];
			OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
			// The existence check avoids a delete-by-query against an index that is absent; that
			// case returns the messages[23] text instead.
			boolean indexExists = client.indices().exists(builder -> builder.index(ts)).value();
			if(indexExists) {
				DeleteByQueryRequest deleteRequest = new DeleteByQueryRequest.Builder()
						.index(ts)
						.query(new MatchAllQuery.Builder().build()._toQuery())
						.build();

				// A match-all delete-by-query removes the documents but leaves the index and its
				// mappings in place, so later indexing can write into it again.
				client.deleteByQuery(deleteRequest);

				String added= messages[34];
				String DeletedIndex= added+ts;
				String de= messages[5];
				String response=DeletedIndex+ de;
				return response;
			}
			else {
				String servermsg= messages[23];
				return servermsg;
			}
		} catch (Exception e) {
			String runtime= messages[14];
			String executionRuntime= e.getMessage();
			String exceptionmsg=runtime + executionRuntime;
			return exceptionmsg;
		}
	}











	/**
	 * Holds 39 entries set by the static block. Handlers address entries by literal position, so
	 * the order of entries must not change.
	 */
	private static final String[] messages;
	/**
	 * These named fields copy single slots (32, 17, 1, 15, 31, 16, 26 and 6) at the end of the
	 * static block; the handlers read messages directly.
	 */
	private static final String memoryMessageSuffix;
	private static final String memoryMessagePrefix;
	private static final String memoryLogDetail;
	private static final String errorLogDetail;
	private static final String errorLogAction;
	private static final String indexLogAction;
	private static final String successLogDetail;
	private static final String notFoundMessage;
	static {
		// Decodes the packed message table: the first block with key 113, the second with key 45
		String[] strs = new String[39];
		// len is the next free slot in strs and advances once per chunk that is produced.
		int len = 0;
		String tmp = "";
		int total = tmp.length();
		char c = '%';
		int n = -1;
		outer:
		while (true) {
			// The key is reset on every pass of the outer loop, so each chunk of the first block
			// uses the same key.
			int k = 113;
			n++;
			// c holds the length of the current chunk. After each chunk, the character just past
			// it is read as the next length, so the source is a run of length-prefixed pieces.
			String chunk = tmp.substring(n, n + c);
			int m_idx = -1;
			while (true) {
				char char_tmp[] = chunk.toCharArray();
				int char_len = char_tmp.length;
				
				int idx = 0;
				while (char_len > idx) {
					char tmpk = char_tmp[idx] ;
					char xorVal;
					
					// The per-position constant repeats every 7 characters and is XORed with k,
					// then with each character of the chunk.
					switch (idx % 7) {
					
					case 0:
						xorVal = 69;
						break ;
					case 1:
						xorVal = 88;
						break ;
					case 2:
						xorVal = 41;
						break ;
					case 3:
						xorVal = 107;
						break ;
					case 4:
						xorVal = 88;
						break ;
					case 5:
						xorVal = 125;
						break ;
					default:
						xorVal = 55;
						break ;
					}
					char_tmp[idx] = (char) (tmpk ^ (k ^ xorVal));
					idx++ ;
				}
				
				// Interning makes equal strings share one instance.
				String newTmp = new String(char_tmp).intern();
				strs[len++] = newTmp;
				// m_idx is 0 only in the second block; when that block runs out, the whole loop
				// ends.
				if (m_idx == 0) {
					if ((n += c) < total) {
						c = tmp.charAt(n);
					} else {
						break outer;
					}
				} else {
					// In the first block, a remaining length sends control back to the outer loop
					// for the next chunk. Once the block is exhausted, the code switches source,
					// resets the position and uses a fixed first length of 16.
					if ((n += c) < total) {
						c = tmp.charAt(n);
						continue outer;
					}
					tmp = "";
					total = tmp.length();
					c = 16;
					n = -1;
				}
				// The second block switches to its own key, and m_idx marks it so the exit test
				// above ends decoding when it runs out.
				k = 45;
				n++ ;
				chunk = tmp.substring(n, n + c);
				m_idx = 0;
			}
		}
				
		// The table is published only after every chunk is stored, and the aliases below read from
		// it.
		messages = strs;
		
		memoryLogDetail = messages[32];
		indexLogAction = messages[17];
		memoryMessagePrefix = messages[1];
		errorLogDetail = messages[15];
		successLogDetail = messages[31];
		memoryMessageSuffix = messages[16];
		errorLogAction = messages[26];
		notFoundMessage = messages[6];
	}
}
