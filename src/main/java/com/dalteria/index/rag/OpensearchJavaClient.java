package com.dalteria.index.rag;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.DalteRiaConfig;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.transport.aws.AwsSdk2Transport;
import org.opensearch.client.transport.aws.AwsSdk2TransportOptions;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5TransportBuilder;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ContainerCredentialsProvider;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;

public class OpensearchJavaClient {

	private static final OpensearchJavaClient instance;

	private static DalteRiaConfig dalteRiaConfig;

	// Retry configuration
	private static final int DEFAULT_MAX_RETRIES = 3;
	private static final long DEFAULT_INITIAL_BACKOFF_MS = 500;
	private static final double BACKOFF_MULTIPLIER = 2.0;

	// Non-static logger for use in instance methods
	private SBLogger logger;

	protected SBLogger iLogger;
	private static final String TABLE_ENTRY_78;
	private static final String TABLE_ENTRY_3;
	private static final String TABLE_ENTRY_48;
	private static final String TABLE_ENTRY_17;
	private static final String TABLE_ENTRY_40;
	private static final String TABLE_ENTRY_27;
	private static final String TABLE_ENTRY_63;
	private static final String TABLE_ENTRY_58;
	private static final String TABLE_ENTRY_56;
	private static final String TABLE_ENTRY_24;
	private static final String[] lookupStrings;
	private static volatile OpenSearchClient client;
	protected SBLogger esLogger;

	private String awsAuthMode;

	// Decodes the string table used by this class, then creates the singleton.
	static {
		String[] decoded = new String[82];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0003';
		int pos = -1;
		decode:
		while (true) {
			int key = 53;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 121;
						break;
					case 1:
						mask = 15;
						break;
					case 2:
						mask = 40;
						break;
					case 3:
						mask = 98;
						break;
					case 4:
						mask = 108;
						break;
					case 5:
						mask = 20;
						break;
					default:
						mask = 62;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
				case 0:
					decoded[count++] = value;
					if ((pos += chunkLength) < dataLength) {
						chunkLength = data.charAt(pos);
						break;
					}
					break decode;
				default:
					decoded[count++] = value;
					if ((pos += chunkLength) < dataLength) {
						chunkLength = data.charAt(pos);
						continue decode;
					}
					data = "";
					dataLength = data.length();
					chunkLength = '\u0012';
					pos = -1;
					break;
				}
				key = 26;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
		lookupStrings = decoded;
		TABLE_ENTRY_17 = lookupStrings[17];
		TABLE_ENTRY_3 = lookupStrings[3];
		TABLE_ENTRY_40 = lookupStrings[40];
		TABLE_ENTRY_27 = lookupStrings[27];
		TABLE_ENTRY_24 = lookupStrings[24];
		TABLE_ENTRY_48 = lookupStrings[48];
		TABLE_ENTRY_78 = lookupStrings[78];
		TABLE_ENTRY_63 = lookupStrings[63];
		TABLE_ENTRY_58 = lookupStrings[58];
		TABLE_ENTRY_56 = lookupStrings[56];
		instance = new OpensearchJavaClient();
	}

	private OpensearchJavaClient() {
		logger = LogManager.getLogger(lookupStrings[44]);
		esLogger = LogManager.getLogger(lookupStrings[52]);
		iLogger = LogManager.getLogger(lookupStrings[35]);
		awsAuthMode = "";
		dalteRiaConfig = CollectionManager.getInstance().getDalteRiaConfig();
		if (!ConfigFile.isAWS()) {
			initOnPremClient();
		} else {
			initAwsClient();
		}
	}

	public static OpensearchJavaClient getInstance() {
		return instance;
	}

	private void initAwsClient() {
		String regionName = "";
		String awsHost ="";
		String serviceName = lookupStrings[33];
		String accessKey ="";
		String secretKey="";
		String containerMode=lookupStrings[70];
		try {
			Map awsConfig = ConfigFile.getAWSConfiguration();
			if (awsConfig.get(lookupStrings[62]) != null )
				regionName = (String) awsConfig.get(lookupStrings[18]);
			if (awsConfig.get(lookupStrings[81]) != null )
				awsAuthMode = (String) awsConfig.get(lookupStrings[36]);
			if (awsConfig.get(lookupStrings[16]) != null )
				awsHost = (String) awsConfig.get(lookupStrings[29]);
			if (awsConfig.get(lookupStrings[15]) != null )
				containerMode=(String)awsConfig.get(lookupStrings[22]);

			if (isAwsAuthMode(awsAuthMode)){
				logger.info(lookupStrings[67]);
				if (awsConfig.get(lookupStrings[13]) != null)
					accessKey = (String) awsConfig.get(lookupStrings[68]);
				if (awsConfig.get(lookupStrings[10]) != null )
					secretKey = (String) awsConfig.get(lookupStrings[42]);
			}
			AwsCredentialsProvider credentialsProvider;
			if (awsAuthMode!=null && awsAuthMode.equalsIgnoreCase(lookupStrings[9])) {
				credentialsProvider = StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)); 

			}else if(awsAuthMode!=null && containerMode.equalsIgnoreCase(lookupStrings[5])) {
				esLogger.info(lookupStrings[6]);
				credentialsProvider=ContainerCredentialsProvider.builder().build();
			}else {
				esLogger.info(lookupStrings[25]);
				credentialsProvider=InstanceProfileCredentialsProvider.builder().build();
			}
			Region region = Region.of(regionName); 
			String host =awsHost.replaceFirst(lookupStrings[66],"");
			SdkHttpClient httpClient = ApacheHttpClient.builder().build();
			AwsSdk2TransportOptions options = AwsSdk2TransportOptions.builder()
					.setCredentials(credentialsProvider)
					.build();
			AwsSdk2Transport transport = new AwsSdk2Transport(
					httpClient,
					host,
					serviceName, 
					region,
					options
					);
			// Create the OpenSearch Java API client
			client = new OpenSearchClient(transport);
			esLogger.info(lookupStrings[4]+awsHost);
		}catch(Exception x) {
			esLogger.error(lookupStrings[54],x);
		}

	}


	private static boolean isAwsAuthMode(String awsAuthMode2) {
		return awsAuthMode2 != null && awsAuthMode2.equalsIgnoreCase(lookupStrings[51]);
	}

	public static void main(String[] args) {

		final SBLogger slogger = LogManager.getLogger(lookupStrings[26]);
		try {
			OpensearchJavaClient client = getInstance();
			slogger.info(lookupStrings[43]+client);
			client.retrieveAllDocuments(lookupStrings[55]);

		}catch (IOException  e) {
			slogger.error(lookupStrings[79]+e.getMessage(),e);
		}


	}
	private void initOnPremClient() {
		String host =null;
		String scheme=null;
		int port=-1;
		String username=null;
		String password=null;
		System.getProperty(lookupStrings[80],lookupStrings[19]);
		// Only the OpenSearch settings are used; the Elastic settings branch is never taken
		if (true) {
			host = ConfigFile.getOpenSearchHost3();
			port = ConfigFile.getOpenSearchPort3();
			scheme = ConfigFile.getOpenSearchScheme3();
			username=ConfigFile.getOpenSearchUsername3();
			password=ConfigFile.getOpenSearchPassword3();
			esLogger.info(lookupStrings[71]+scheme+lookupStrings[11]+host+""+port);
		}else {
			host = dalteRiaConfig.getElasticHost();
			port = dalteRiaConfig.getElasticPort();
			scheme = lookupStrings[64];
			username=dalteRiaConfig.getElasticUsername();
			password=dalteRiaConfig.getElasticPassword();
			esLogger.info(lookupStrings[65]+scheme+lookupStrings[74]+host+""+port);
		}

		// Create the low-level client
		try {

			final HttpHost hosts =new HttpHost(scheme,host,port);
			final BasicCredentialsProvider credentialsProvider =
					new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope(hosts),
					new UsernamePasswordCredentials(username, password.toCharArray()));
			final SSLContext sslContext=SSLContextBuilder
					.create()
					.loadTrustMaterial((KeyStore) null, null)
					.build();
			final ApacheHttpClient5TransportBuilder builder = ApacheHttpClient5TransportBuilder
					.builder(hosts);
			builder.setHttpClientConfigCallback(httpClientBuilder-> {
				final TlsStrategy tlsStrategy=ClientTlsStrategyBuilder.create()
						.setSslContext(sslContext)
						.setTlsDetailsFactory(new TlsDetailsFactory(this))
						.build();
				final PoolingAsyncClientConnectionManager connectionManager=PoolingAsyncClientConnectionManagerBuilder
						.create()
						.setTlsStrategy(tlsStrategy)
						.build();
				return httpClientBuilder
						.setDefaultCredentialsProvider(credentialsProvider)
						.setConnectionManager(connectionManager);
			});
			final ApacheHttpClient5Transport transport=builder.build();
			client = new OpenSearchClient(transport);
		} catch (NoSuchAlgorithmException | KeyManagementException |
				KeyStoreException e) {
			esLogger.error(lookupStrings[59],e);
		}

	}
	public SearchResponse<Map> retrieveAllDocuments(String indexName) throws IOException {
		SearchRequest searchRequest = SearchRequest.of(s -> s
				.index(indexName)
				.query(q -> q
						.matchAll(m -> m)
				)
				);
		SearchResponse<Map> response = client.search(searchRequest, Map.class);
		esLogger.debug(lookupStrings[57]+response.hits().total().value());
		if(esLogger.isDebugEnabled()) {
			response.hits().hits().forEach(hit ->{
				//print hit id.
				esLogger.debug(lookupStrings[34]+hit.id());
			});
		}

		return response;
	}

	/**
	 * Search index using a knn vector query
	 * @param indexName Name of index
	 * @param field_name vector field to search
	 * @param queryVector query vector
	 * @param no Number of nearest neighbors to retrieve
	 * @return the search response
	 * @throws IOException if the search fails
	 */
	public SearchResponse<Map> searchByVector(String indexName,String field_name,float[] queryVector,int no) throws IOException {
		SearchResponse<Map> response = client.search(s -> s
				.index(indexName)
				.query(q -> q
						.knn(knn->knn
								.field(field_name)
								.vector(queryVector)
								.k(no
										)
								)	
						), Map.class);
		return response;
	}

	/**
	 * Get the OpenSearch client
	 * @return OpenSearchClient
	 */
	public OpenSearchClient getClient() {
		return client;
	}
	
	/**
	 * Execute an OpenSearch operation with retry logic for transient failures.
	 * 
	 * <p>This method implements exponential backoff retry for errors that
	 * {@link #isRetryableError(String)} reports as transient. Logs each retry
	 * attempt and, if any retry was made, the final failure.</p>
	 * 
	 * @param <T> The return type of the operation
	 * @param operation The operation to execute (lambda or method reference)
	 * @param operationName Descriptive name for logging (e.g., "search", "index", "delete")
	 * @return The result of the operation
	 * @throws IOException if the operation fails and is not retried any more
	 */
	public <T> T executeWithRetry(OpenSearchOperation<T> operation, String operationName) throws IOException {
		return executeWithRetry(operation, operationName, DEFAULT_MAX_RETRIES, DEFAULT_INITIAL_BACKOFF_MS);
	}
	
	/**
	 * Execute an OpenSearch operation with retry logic for transient failures.
	 * 
	 * @param <T> The return type of the operation
	 * @param operation The operation to execute (lambda or method reference)
	 * @param operationName Descriptive name for logging (e.g., "search", "index", "delete")
	 * @param maxRetries Maximum number of retry attempts
	 * @param initialBackoffMs Initial backoff time in milliseconds (doubles with each retry)
	 * @return The result of the operation
	 * @throws IOException if the operation fails and is not retried any more
	 */
	public <T> T executeWithRetry(OpenSearchOperation<T> operation, String operationName, 
			int maxRetries, long initialBackoffMs) throws IOException {
		int attempt = 0;
		long backoff = initialBackoffMs;
		
		while (true) {
			try {
				T result = operation.execute();
				return result;
			} catch (Exception e) {
				String errorMessage = e.getMessage();
				
				// Check if error is retryable
				boolean isRetryable = isRetryableError(errorMessage);
				
				if (!isRetryable || attempt >= maxRetries) {
					// Log final failure with single-line value
					if (attempt > 0) {
						esLogger.error(lookupStrings[75] + operationName + lookupStrings[45] + attempt + lookupStrings[47] + truncateErrorMessage(errorMessage));
					}
					// Wrap non-IOException errors in IOException
					if (e instanceof IOException) {
						throw (IOException) e;
					}
					throw new IOException(lookupStrings[76] + operationName + lookupStrings[72] + errorMessage, e);
				}
				
				attempt++;
				esLogger.info(lookupStrings[39] + operationName + lookupStrings[8] + attempt + "" + maxRetries + lookupStrings[30] + backoff + lookupStrings[46] + truncateErrorMessage(errorMessage));
				
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new IOException(lookupStrings[49] + operationName, ie);
				}
				
				backoff = (long) (backoff * BACKOFF_MULTIPLIER);
			}
		}
	}
	
	/**
	 * Check if an error is retryable (transient failure).
	 * 
	 * @param errorMessage The error message to check
	 * @return true if the error is transient and retry is appropriate
	 */
	public static boolean isRetryableError(String errorMessage) {
		if (errorMessage == null) {
			return false;
		}
		
		return errorMessage.contains(lookupStrings[32]) ||
			   errorMessage.contains(lookupStrings[77]) ||
			   errorMessage.contains(lookupStrings[1]) ||
			   errorMessage.contains(lookupStrings[31]) ||
			   errorMessage.contains(lookupStrings[61]) ||
			   errorMessage.contains(lookupStrings[53]) ||
			   errorMessage.contains(lookupStrings[50]) ||
			   errorMessage.contains(lookupStrings[69]) ||
			   errorMessage.contains(lookupStrings[21]) ||
			   errorMessage.contains(lookupStrings[7]) ||
			   errorMessage.contains(lookupStrings[14]);
	}
	
	/**
	 * Truncate error message to first 200 characters for single-line logging.
	 */
	private String truncateErrorMessage(String errorMessage) {
		if (errorMessage == null) {
			return lookupStrings[38];
		}
		if (errorMessage.length() > 200) {
			return errorMessage.substring(0, 200) + lookupStrings[20];
		}
		return errorMessage;
	}
	
	/**
	 * Functional interface for OpenSearch operations that can throw IOException.
	 */
	@FunctionalInterface
	public interface OpenSearchOperation<T> {
		T execute() throws IOException;
	}
	
	/**
	 * Execute a search operation with retry logic.
	 * Convenience method for the most common operation type.
	 * 
	 * @param <T> The document type
	 * @param searchRequest The search request
	 * @param clazz The document class
	 * @param operationName Descriptive name for logging
	 * @return SearchResponse with results
	 * @throws IOException if the search fails and is not retried any more
	 */
	public <T> SearchResponse<T> searchWithRetry(SearchRequest searchRequest, 
			Class<T> clazz, String operationName) throws IOException {
		return executeWithRetry(() -> client.search(searchRequest, clazz), operationName);
	}

	/**
	 * Delete all chunks for a document by its document UID.
	 * 
	 * @param collectionId The collection ID (used to construct index name)
	 * @param docUid The document UID to delete chunks for
	 * @return The number of deleted documents, -1 if the index does not exist, 0 on error
	 */
	public long deleteDocumentChunks(int collectionId, String docUid) {
		try {
			DecimalFormat indexIdFormat = new DecimalFormat(lookupStrings[37]);
			String collection = indexIdFormat.format(collectionId);
			String indexName = lookupStrings[0] + collection + lookupStrings[60];
			
			// Check if index exists first
			boolean indexExists = client.indices().exists(req -> req.index(indexName)).value();
			if (!indexExists) {
				return -1;
			}
			
			// Delete by a term query on the document UID
			org.opensearch.client.opensearch.core.DeleteByQueryRequest deleteRequest = 
				new org.opensearch.client.opensearch.core.DeleteByQueryRequest.Builder()
					.index(indexName)
					.query(q -> q.term(t -> t
						.field(lookupStrings[23])
						.value(v -> v.stringValue(docUid))))
					.build();
			
			org.opensearch.client.opensearch.core.DeleteByQueryResponse response = 
				client.deleteByQuery(deleteRequest);
			long deletedCount = response.deleted() != null ? response.deleted() : 0;
			
			if (deletedCount > 0) {
				esLogger.debug(lookupStrings[41] + deletedCount + lookupStrings[28] + docUid + lookupStrings[2] + collectionId);
			}
			
			return deletedCount;
		} catch (Exception e) {
			esLogger.error(lookupStrings[12] + docUid + lookupStrings[73] + e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Static convenience method to delete all chunks for a document.
	 * Uses the singleton instance.
	 * 
	 * @param collectionId The collection ID
	 * @param docUid The document UID to delete chunks for
	 * @return The number of deleted documents
	 */
	public static long deleteChunksForDocument(int collectionId, String docUid) {
		return getInstance().deleteDocumentChunks(collectionId, docUid);
	}
}
