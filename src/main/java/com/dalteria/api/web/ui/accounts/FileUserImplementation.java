/*
 * Stores and looks up file users in a search index through the shared ElasticRestClient. The
 * static block fills the string table and only then builds the single instance. That instance's
 * constructor ensures the index exists, then keeps the client and collection 9992. createFileUser
 * writes one document per user keyed by its spid, and isUsernameExists runs a term query against
 * the same index. Both methods catch every exception and return false.
 */
package com.dalteria.api.web.ui.accounts;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.TermQueryBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;

public class FileUserImplementation {
	ElasticRestClient elasticClient;
	/**
	 * Initialized per instance from the string table, so the table must be filled before any
	 * instance is built.
	 */
	private final SBLogger logger = LogManager.getLogger(strings[19]);
	private static final FileUserImplementation instance;
	private static final int[] KEY_TABLE = {94, 40, 28, 16, 120, 91, 57};
	private static final String[] strings;
	private Collection collection;
	public static final String INDEX_NAME;
	
	static 
	{
		String[] decoded = new String[21];
		// The first call returns how many entries it wrote, and the second starts writing at that
		// index, so both groups land in one array.
		int count = unpack("", 5, 121, decoded, 0);
		unpack("", 6, 94, decoded, count);
		strings = decoded;
		INDEX_NAME = strings[17];
		// Created last because the logger initializer and the constructor both read strings.
		instance = new FileUserImplementation();
	}
	
	// Decodes the packed text chunk by chunk; every chunk after the first is preceded by its length character
	private static int unpack(String packed, int chunkLength, int key, String[] out, int count) {
		// Starts at -1 so the increment at the top of the loop yields 0 for the first chunk; on
		// later passes the increment skips the length character. With chunkLength 5, the first
		// chunk is characters 0 to 4 and position becomes 5. The character at 5 gives the next
		// length, and the next chunk starts at 6.
		int position = -1;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ KEY_TABLE[index % 7]));
			}
			out[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= packed.length()) {
				return count;
			}
			chunkLength = packed.charAt(position);
		}
	}
	
	public static FileUserImplementation getInstance() {
		return instance;
	}
	private FileUserImplementation() {
		// Runs before elasticClient is assigned, which is why the method fetches the client
		// through ElasticRestClient.getInstance() itself.
		createFileUserStoreIfNotExist();
		elasticClient = ElasticRestClient.getInstance();
		collection = CollectionManager.getInstance().getCollection(9992);
	}

	public void createFileUserStoreIfNotExist() {
		try {
			if (!ElasticRestClient.getInstance().hasIndex(strings[6])) {
				String filename = CollectionManager.getRealBasePath() + File.separator + strings[20] + File.separator + strings[4] + File.separator + strings[15];
				// Create filestore index. Read mappings file and create a new index.
				String mappings = FileUtils.readFileToString(new File(filename), Charset.defaultCharset());
				CollectionManager manager = CollectionManager.getInstance();
				Settings.Builder settings = Settings.builder();
				settings.put(strings[11], manager.getShards());
				settings.put(strings[3], manager.getReplicas());
				settings.put(strings[2], manager.getRefreshInterval());
				settings.build();
				ElasticRestClient.getInstance().createIndex(strings[17], settings, mappings);
			}
		} catch (Exception ex) {
			// Failures are only printed, so construction still completes when the index could not
			// be created.
			ex.printStackTrace();
		}
	}
	
	public boolean createFileUser(FileUser user) {
		try {
		DateTime dt = new DateTime();
	    // Both timestamps get this same instant, rendered by Joda as ISO-8601 text with the chosen
	    // zone's offset.
	    DateTime dt2 = dt.withZone(DateTimeZone.forID(strings[8]));
		XContentBuilder source = XContentFactory.jsonBuilder().startObject();
		source.field(strings[7], user.getSpid());
		source.field(strings[1], user.getUsername());
		source.field(strings[16], user.getRole());
		source.field(strings[0], user.getGroup());
		source.field(strings[14], user.getVersion());
		source.field(strings[10], dt2.toString());
		source.field(strings[13], dt2.toString());
		// The spid doubles as the document id, so a second user with the same spid targets the
		// same document.
		boolean flag = ElasticRestClient.getInstance().indexDocument(strings[17], String.valueOf(user.getSpid()), source);
		return flag;
		} catch (Exception e) {
			logger.info(strings[12] + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean isUsernameExists(String username) {
		try {
			TermQueryBuilder query = QueryBuilders.termQuery(strings[9], username);
			SearchSourceBuilder ssb = new SearchSourceBuilder();
			ssb.query(query);
			ssb.size(10);
			System.out.println(strings[5]);
			System.out.println(ssb.toString());
			SearchRequest searchRequest = new SearchRequest(strings[17]);
			searchRequest.source(ssb);
			SearchResponse response = ElasticRestClient.getInstance().getClient().search(searchRequest,
					RequestOptions.DEFAULT);
			
			System.out.println(strings[18] + response.getHits().getTotalHits().value);
			// Only the total hit count matters here; any exception falls through to the false
			// below, the same result as no match.
			return response.getHits().getTotalHits().value > 0;
		}catch (Exception ex) {
			ex.printStackTrace();
			
		}
		return false;
	}
}
