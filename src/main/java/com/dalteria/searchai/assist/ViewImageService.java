/*
 * Serves a JAX-RS GET endpoint that finds one document by uid in a per-collection OpenSearch
 * index. It returns JSON holding the uid and one string field from that document. Message, field
 * and index-name strings come from a table decoded once when the class loads, and the logger name
 * is taken from that table too. Bad input and failed lookups are reported as DalteRiaException,
 * and every failure inside the search block is logged and replaced with one generic exception.
 */
package com.dalteria.searchai.assist;

import com.dalteria.DalteRiaException;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;

@Path("/v1/view-extracted-image")

public class ViewImageService {

	/**
	 * Static fields initialise in textual order, so this table must stay above logger, which reads
	 * entry 1.
	 */
	private static final String[] STRINGS = decodeStrings();
	private static final SBLogger logger = LogManager.getLogger(STRINGS[1]);
	/**
	 * Each instance takes its client from the shared factory when it is constructed.
	 */
	RestHighLevelClient client = SearchClientFactory.getClient().getClient();

	// Decodes the packed string table; every entry is preceded by its length.
	private static String[] decodeStrings() {
		String[] table = new String[12];
		int count = unpack("", (char) 34, 54, table, 0);
		unpack("", '\u001c', 18, table, count);
		return table;
	}

	/**
	 * Fills table from index onward and returns the next free slot, so the second call in
	 * decodeStrings continues where the first one stopped.
	 */
	private static int unpack(String packed, char firstLength, int key, String[] table, int index) {
		int[] mask = {44, 3, 55, 21, 68, 35, 111};
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Each character is XORed with key XOR mask[j % 7], and the mask index restarts at
				// zero for every entry.
				chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
			}
			table[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			// The character after each entry holds the length of the next entry.
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Retrieves image data using unique identifier and collection identifier
	 * @param uid unique identifier used for getting image data
	 * @param colId collection identifier used for getting image data
	 * @throws DalteRiaException  if any errors while retrieve image data using uid & colId
	 * @return Response with the uid and the image data
	 */
	@GET
	@Path("/click/{uid}")
	@Produces(MediaType.APPLICATION_JSON)
	@PermitAll
	public Response getImageDataByUid(@PathParam("uid") String uid,
	                                 @QueryParam("colId") int colId
	) throws DalteRiaException {
		if (uid == null || uid.trim().isEmpty()) {
			throw new DalteRiaException(STRINGS[3]);
		}
		// colId is a primitive int, so a missing query parameter arrives as 0 and is rejected here
		// along with negative values.
		if (colId <= 0) {
			throw new DalteRiaException(STRINGS[11]);
		}
		Response response=null;
		try {
			// The collection id is formatted with a decoded pattern and appended to a decoded
			// prefix, which gives each collection its own index.
			DecimalFormat decimalFormat = new DecimalFormat(STRINGS[5]);
			String dec_col_id=decimalFormat.format(colId);
			String indexName=STRINGS[9]+dec_col_id;
			SearchRequest searchRequest = new SearchRequest(indexName);
			SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
			sourceBuilder.query(QueryBuilders.termQuery(STRINGS[6],uid));
			searchRequest.source(sourceBuilder);
			SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
			SearchHits hits = searchResponse.getHits();
			if(hits.getTotalHits().value==0){
				throw new DalteRiaException(STRINGS[10]+uid) ;
			}
			// Only the first hit is used; if the term matches more than one document, the others
			// are ignored.
			SearchHit hit = hits.getAt(0);
			Map<String, Object> stringObjectMap = hit.getSourceAsMap();
			String imageURL = (String) stringObjectMap.get(STRINGS[4]);
			if(imageURL==null) {
				throw new DalteRiaException(STRINGS[0]+uid) ;
			}
			Map<String, Object> responseMap = new HashMap<>();
			responseMap.put(STRINGS[7],uid);
			responseMap.put(STRINGS[2],imageURL);
			response = Response.ok(responseMap).build();
		}
		catch (Exception e) {
			logger.error(e.getMessage());
			throw new DalteRiaException(STRINGS[8]);
		}
		return response;
	}

}
