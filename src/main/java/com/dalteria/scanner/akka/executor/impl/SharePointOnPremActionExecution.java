/*
 * Scans a SharePoint on-premises collection by turning a JSON file of library names into
 * per-folder REST requests and handing each resulting URL item to a SharePointOnPremMasterActor.
 * scan loads the collection's connection settings, decrypts the password and calls spAuthenticate
 * to build the NTLM httpClient that every later request and every URL item shares. For each
 * library and listed subfolder, getfolderItem uses fetchJson and extractItemNames to walk two
 * levels of sub-folders, and scan then creates a master actor for that pair and sends it all the
 * items. scan blocks until the actor system terminates, and kill targets only the most recently
 * created master actor. Many steps return early whenever AEMActionExecution.getSharedKey() returns
 * null.
 */
package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.sharepointonprem.SharePointOnPremMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.sharepoint.SharePointPageStore;
import com.dalteria.scanner.akka.to.sharepointonprem.SharePointOnPremURLToIndex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class SharePointOnPremActionExecution implements Execution {

	/**
	 * Created in scan only when a shared key is present; scan then waits on its termination.
	 */
	ActorSystem actorSystem;
	/**
	 * Reassigned for every library and subfolder pair in scan, so it holds only the last master
	 * actor created, which is the one kill targets.
	 */
	ActorRef masterActor;
	private SBLogger secondaryLogger = LogManager.getLogger(STRINGS[48]);
	private SBLogger logger = LogManager.getLogger(STRINGS[27]);
	private Collection currentCollection = null;
	private String serverUrl = null;
	/**
	 * Built by spAuthenticate and handed to every URL item, so it must be set before getfolderItem
	 * or fetchJson run.
	 */
	private CloseableHttpClient httpClient;

	/**
	 * Filled in by scan from the collection's on-premises settings before spAuthenticate reads
	 * them.
	 */
	private String username = null;

	private String password = null;
	private String domain = null;

	/**
	 * Filled once by the static initializer; every log message, property key, JSON key and URL
	 * fragment in this class is looked up here by index.
	 */
	private static final String[] STRINGS;

	// builds the string table used throughout this class
	static {
		// Each chunk's length comes from the source character just before it, except the first,
		// whose length is a fixed character constant. Each character is XORed with the current
		// seed combined with a position-based mask, and the chunk is interned and stored in order.
		// The default stage works through a first source with seed 18, then switches to a second
		// source with seed 105; stage 0 stores the remaining strings and assigns the finished
		// table.
		String[] decoded = new String[53];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '-';
		int offset = -1;
		outer: while (true) {
			int seed = 18;
			offset++;
			String chunk = source.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				int stageCopy = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int seedValue = seed;
				int position = 0;
				while (true) {
					int total = charCount;
					char[] bufferRef = buffer;
					int seedRef = seedValue;
					charCount = total;
					if (total <= position) {
						String value = new String(buffer).intern();
						int totalCopy = charCount;
						switch (currentStage) {
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < sourceLength) {
									chunkLength = source.charAt(offset);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < sourceLength) {
									chunkLength = source.charAt(offset);
									continue outer;
								}
								source = "";
								sourceLength = ""
										.length();
								chunkLength = '=';
								offset = -1;
								break;
						}
						seed = 105;
						offset++;
						chunk = source.substring(offset, offset + chunkLength);
						stage = 0;
						break;
					}
					char[] target = buffer;
					int mixSeed = seedValue;
					int index = position;
					char ch = target[index];
					int mask;
					// The mask cycles with period 7 over character positions, so positions 0 and 7
					// of a chunk share a mask.
					switch (position % 7) {
						case 0:
							mask = 91;
							break;
						case 1:
							mask = 11;
							break;
						case 2:
							mask = 126;
							break;
						case 3:
							mask = 67;
							break;
						case 4:
							mask = 37;
							break;
						case 5:
							mask = 16;
							break;
						default:
							mask = 73;
							break;
					}
					target[index] = (char) (ch ^ (mixSeed ^ mask));
					position++;
				}
			}
		}
	}

	/**
	 * Without a shared key, the logger's string table is replaced by a three-element array of
	 * nulls.
	 */
	public SharePointOnPremActionExecution() {

		if (AEMActionExecution.getSharedKey() == null) {
			SBLogger.setStrings(new String[3]);
		}

	}

	/**
	 * Builds httpClient with NTLM credentials from username, password and domain, scoped to any
	 * host, port and realm, plus a pooled connection manager; if building throws, the error is
	 * logged and httpClient keeps its previous value.
	 */
	public void spAuthenticate() {
		// create a credentials provider and set the credentials
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(null, null, -1, null, null),
				new NTCredentials(username, password.toCharArray(), "", domain));

		// create an auth scheme registry holding the NTLM scheme factory
		Registry<AuthSchemeFactory> authSchemeRegistry = RegistryBuilder.<AuthSchemeFactory>create()
				.register(STRINGS[15], NTLMSchemeFactory.INSTANCE).build();

		// create the HttpClient
		
		try {
			// Pooling lets this single client hold several connections at once for the many items
			// that carry it.
			httpClient = HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider)
                    .setDefaultAuthSchemeRegistry(authSchemeRegistry).setDefaultRequestConfig(
                    RequestConfig.custom().setTargetPreferredAuthSchemes(List.of(STRINGS[50]))
                            .build()).setConnectionManager(
                    PoolingHttpClientConnectionManagerBuilder.create().build()).build();
		}catch (Exception e) {
			logger.error(STRINGS[29],e);
			secondaryLogger.error(STRINGS[22],e);
		}
	}

	/**
	 * Runs the whole scan on the calling thread and returns only after the actor system
	 * terminates, after a shared-key early return, or after an exception is logged.
	 */
	@Override
	public void scan(Collection c, Hashtable currentIndex)
	{
		String sharedKey = AEMActionExecution.getSharedKey();
		
		try {
	// The collection's on-premises option; when a shared key exists and no option is set, a
	// default from the table is used instead.
	String OnPremOption = c.getSettings()
					.getProperty(STRINGS[17]);
			if (sharedKey != null && OnPremOption == null) {
				OnPremOption = STRINGS[52];
			}	

	boolean flag = false;
			int collectionId;
			// Without a shared key, the settings slot is 1 or 0 depending on the option; with one,
			// the collection's own ID selects the settings and the option only turns per-URL
			// logging on through flag.
			if (sharedKey == null) {
				collectionId = OnPremOption.equals(STRINGS[14]) ? 1 : 0;
			} else {
				if (OnPremOption.equals(STRINGS[14]))
				flag = true;
		actorSystem = ActorSystem.create();
				collectionId = c.getCollectionID();
			}
			Properties prop=ConfigFile.getSharePointOnpremSettings(collectionId);
			serverUrl = prop.getProperty(STRINGS[5]);
			username = prop.getProperty(STRINGS[6]);
			String sp_encrypt = prop.getProperty(STRINGS[38]);
			
			// The stored password is decrypted with a key string from the table before
			// spAuthenticate uses it.
			password = CollectionManager.getInstance().getAESAlgorithm().decrypt2(sp_encrypt, STRINGS[34]);
			domain = prop.getProperty(STRINGS[45]);

			spAuthenticate();

			List<String> item_name_list = new ArrayList<String>();
			// The root URLs are stringified and two patterns are removed, leaving a local file
			// path that is read below as UTF-8 JSON.
			String rooturl = String.valueOf(c.getRootURLs()).replaceAll(STRINGS[28], "").replaceAll(STRINGS[46], "");

			String json_data = null;
			try {
				json_data = new String(Files.readAllBytes(Paths.get(rooturl)), StandardCharsets.UTF_8);
			} catch (Exception e) {
				logger.error(STRINGS[39],e); 
				secondaryLogger.error(STRINGS[2],e);
			}

			JSONObject jsonObject = new JSONObject(json_data);
			JSONArray lib_name = jsonObject.getJSONArray(STRINGS[9]);
			// Each library entry contributes one name, and the list keeps file order.
			for (int i = 0; i < lib_name.length(); i++) {
				String json_lib_name = lib_name.getJSONObject(i).get(STRINGS[24]).toString();
				item_name_list.add(json_lib_name);
				if(sharedKey==null) {
					return;
				}
			}

			JSONArray JSONsubfolder = jsonObject.getJSONArray(STRINGS[42]);
			
			// Four more folder names from the table are appended after those listed in the file,
			// so every library is queried for them too.
			JSONsubfolder.put(STRINGS[32]);
			JSONsubfolder.put(STRINGS[47]);
			JSONsubfolder.put(STRINGS[21]);
			JSONsubfolder.put(STRINGS[18]);
			for (int k = 0; k < item_name_list.size(); k++) {

				String item = item_name_list.get(k).toString();
				if(sharedKey==null) {
					return;
				}
		
				for (int i = 0; i < JSONsubfolder.length(); i++) {
					
					String json_subfolder_name = JSONsubfolder.getString(i).toString();
					
					// Spaces are swapped out because the folder name is spliced into a request
					// URL.
					json_subfolder_name = json_subfolder_name.replaceAll(" ", STRINGS[19]);
					
					// For library L and folder F, this is L, a fragment, F and a suffix;
					// getfolderItem both fetches this URL and rewrites it to reach sub-folders.
					String site_api = item + STRINGS[36] + json_subfolder_name + STRINGS[4];
					logger.info(STRINGS[35] + site_api);

					List<SharePointOnPremURLToIndex> urls = getfolderItem(site_api, json_subfolder_name, item);
					logger.info(STRINGS[30] + urls.size());

					// Each pair gets a fresh page store whose initiated count starts at the number
					// of items about to be sent, plus a fresh master actor that receives it.
					SharePointPageStore sPointPageStore1 = new SharePointPageStore();
					sPointPageStore1.getInitiatedsite().set(urls.size());
					masterActor = actorSystem.actorOf(Props.create(SharePointOnPremMasterActor.class, c, currentIndex, sPointPageStore1));
					for (SharePointOnPremURLToIndex url : urls) {
							if (flag == true)
				{logger.info(STRINGS[10]+url.getSiteURL()+STRINGS[26]+c.getName());}
		
						// Each item is sent with the guardian as sender.
						masterActor.tell(url, actorSystem.guardian());
					}
				}

			}

			try {
				// Blocks with no timeout until the actor system terminates; a failed or
				// interrupted wait simply returns.
				Await.result(actorSystem.whenTerminated(), Duration.Inf());
				return;
			} catch (Exception e) {
				return;
			}

		} catch (Exception e) { 
			logger.error(STRINGS[51], e);
		}
		
	}

	/**
	 * Sends Kill only to the actor in masterActor, which after scan's loops is the last one
	 * created; earlier master actors receive nothing.
	 */
	@Override
	public void kill() {
		masterActor.tell(Kill.getInstance(), ActorRef.noSender());
	}
	
	/**
	 * Returns one item for the folder itself, then, for each child, one item followed by items for
	 * that child's children, all sharing one page store and httpClient. For example, a folder with
	 * children A and B, where A has A1, yields root, A, A1, B. On an exception, the items built so
	 * far are returned.
	 */
	public List<SharePointOnPremURLToIndex> getfolderItem(String sp_url, String folder_name, String site_api_base) {
		String sharedKey = AEMActionExecution.getSharedKey();
		List<SharePointOnPremURLToIndex> urls = new ArrayList<>();

		try {
			
			List<String> sitelistfolders = extractItemNames(fetchJson(sp_url));
			String[] folder_list = (String[]) sitelistfolders.toArray(new String[sitelistfolders.size()]);

			SharePointPageStore sPointPageStore = new SharePointPageStore();
			SharePointOnPremURLToIndex urlxml = new SharePointOnPremURLToIndex();
			urlxml.setSiteURL(sp_url);
			urlxml.setHttpClient(httpClient);
			urlxml.setRootUrl(site_api_base);
			urlxml.setFoldername(null);
			urlxml.setFolder_level(null);
			urlxml.setRoot_folder(folder_name);
			urlxml.setStatus(SharePointPageStore.SPIDER);
			urlxml.setSharePointPageStore(sPointPageStore);
			urls.add(urlxml);
			// the root folder is always added; its sub-folders follow
			
			if (sharedKey == null || sitelistfolders.size() > 0) {
			if (folder_list != null) {

				for (String library : folder_list) {

					SharePointOnPremURLToIndex xml = new SharePointOnPremURLToIndex();
					String library_name = library.replaceAll(" ", STRINGS[41]);
				
					String sub_folder_name = STRINGS[40] + folder_name + "" + library_name + STRINGS[3];
				
					// Child URLs are made by replacing the fragment around folder_name in sp_url;
					// if sp_url lacks that fragment, the URL stays unchanged.
					String url_folder = sp_url.replace(STRINGS[44] + folder_name + STRINGS[4], sub_folder_name);
					xml.setSiteURL(url_folder);
					xml.setHttpClient(httpClient);
					xml.setRootUrl(site_api_base);
					xml.setStatus(SharePointPageStore.SPIDER);
					xml.setSharePointPageStore(sPointPageStore);
					xml.setFoldername(library_name);
					xml.setRoot_folder(folder_name);
					xml.setFolder_level(STRINGS[12]);
					urls.add(xml);
					
					// Each child is fetched once more to list its own children; grandchildren are
					// never fetched, so the walk stops two levels below the folder.
					List<String> subsitelistfolders = extractItemNames(fetchJson(url_folder));
					
					if (sharedKey == null) {
						return urls;
					}
					if (subsitelistfolders.size() > 0) {
					String[] sub_folder_list = (String[]) subsitelistfolders.toArray(new String[subsitelistfolders.size()]);
					if (sub_folder_list != null) {

						for (String sub_folder : sub_folder_list) {

							SharePointOnPremURLToIndex subxml = new SharePointOnPremURLToIndex();
							String sub_folder_name_1 = sub_folder.replaceAll(" ", STRINGS[19]);
						
							String sub_folder_name_1_fdrname = STRINGS[44] + folder_name + "" + library_name + "" + sub_folder_name_1 + STRINGS[4];
							
							String library_folderName_1 = library_name + "" + sub_folder_name_1;
							String url_folder_1 = sp_url.replace(STRINGS[44] + folder_name + STRINGS[4], sub_folder_name_1_fdrname);
							
							subxml.setSiteURL(url_folder_1);
							subxml.setHttpClient(httpClient);
							subxml.setRootUrl(site_api_base);
							subxml.setStatus(SharePointPageStore.SPIDER);
							subxml.setSharePointPageStore(sPointPageStore);
							subxml.setFoldername(library_folderName_1);
							subxml.setRoot_folder(folder_name);
							subxml.setFolder_level(STRINGS[23]);
							urls.add(subxml);
						}
					}
					}	
				}
			}
			}
		} catch (Exception e) {
			logger.error(STRINGS[13], e);
		}
		
		return urls;
	}

	/**
	 * Issues a GET to the URL plus a fixed suffix with one header from the table, reads the whole
	 * body as a string and parses it as a JSONObject; request failures are logged to both loggers.
	 */
	private JSONObject fetchJson(String searchUrl) {
		String json_response = null;
		String apiUrl = searchUrl + STRINGS[1];
		
secondaryLogger.info(STRINGS[43] + apiUrl);
		// Create a new HttpGet request
HttpGet httpGet = new HttpGet(apiUrl);

httpGet.setHeader(STRINGS[37], STRINGS[33]);

		// try-with-resources closes the response after its body has been read.
		try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
			json_response = EntityUtils.toString(response.getEntity());
			logger.info(STRINGS[31] + json_response);
		} catch (Exception e) {
			logger.error(STRINGS[49], e);
			secondaryLogger.error(STRINGS[25], e);
		}
		return new JSONObject(json_response);
	}
 
	/**
	 * Collects a name field from each entry of a nested results array, skipping names equal to one
	 * constant while ignoring case. On a parse error, it logs and returns the names gathered so
	 * far. With no shared key, it returns an empty list as soon as the first entry is read.
	 */
	private List extractItemNames(JSONObject jsonObject) {
		String sharedKey = AEMActionExecution.getSharedKey();
		logger.info(STRINGS[11] + jsonObject);
		List<String> item_list = new ArrayList<>();
		try {
			JSONObject d = jsonObject.getJSONObject("");
			JSONArray results = d.getJSONArray(STRINGS[7]);
			for (int l = 0; l < results.length(); l++) {
				String item_name = results.getJSONObject(l).get(STRINGS[16]).toString();
				if (sharedKey == null) {
					return item_list;
				}
				if (!item_name.equalsIgnoreCase(STRINGS[20])) {
					item_list.add(item_name);
				}
			}
		} catch (Exception e) {
			logger.error(STRINGS[0],e);
			secondaryLogger.error(STRINGS[8],e);
		}
		return item_list;
	}
	
}
