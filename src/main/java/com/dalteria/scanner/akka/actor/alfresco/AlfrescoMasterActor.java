/*
 * Actor that pages through the nodes of each Alfresco site with a JSON POST query, turns every
 * result entry into an AlfrescoNode with its access permissions, and hands each node to a child
 * indexer actor. An AlfrescoSite message starts a site and an AlfrescoNextPage message continues
 * it. Both go through getNodes and then dispatchNodes, which count documents and finished sites in
 * the shared AlfrescoStore. checkCompletion compares those counters and, once every site is
 * processed and every counted document is indexed, sends INDEX_COMPLETED_MSG back to this actor.
 * That message sets the collection's scanner status and terminates the actor system.
 */
package com.dalteria.scanner.akka.actor.alfresco;

import com.dalteria.DalteRiaException;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.alfresco.AlfrescoNodeIndexer;
import com.dalteria.scanner.akka.to.alfresco.AlfrescoNextPage;
import com.dalteria.scanner.akka.to.alfresco.AlfrescoNode;
import com.dalteria.scanner.akka.to.alfresco.AlfrescoSite;
import com.dalteria.scanner.akka.to.alfresco.AlfrescoStore;
import com.dalteria.scanner.http.PooledHttpClientFactory;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlfrescoMasterActor extends AbstractActor {
	
	/**
	 * Used both as the requested page size and as the step for the next skip value, so skip 0
	 * gives a next page starting at "50".
	 */
	private static final int PAGE_SIZE = 50;
	private Collection collection=null;
	private Hashtable currentIndex=null;
	private String baseUrl;
	private String authToken;
	private AlfrescoStore store;
	private final ActorRef indexerActor;
	/**
	 * Guards the completion branch so that a repeated INDEX_COMPLETED_MSG sets the status and
	 * terminates only once.
	 */
	private boolean indexingCompleted;
	private SBLogger logger;
    private SBLogger infoLogger;
    /**
     * Static, so it is shared by every instance and is set during class initialization through
     * setState.
     */
    private static String state;
    /**
     * Filled once by the static initializer, with 61 entries; the accessors below and all settings
     * keys, JSON names and log texts index into it.
     */
    private static final String[] strings;

	static {
		String[] table = new String[61];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		int chunkLength = 2;
		setState("");
		int pos = -1;
		int key = 15;
		boolean secondBlob = false;
		// each chunk is prefixed by its length; chunks are XOR-decoded with a rolling mask
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				// The mask depends on the character's position modulo 7, so index 8 gives 8 % 7 =
				// 1 and mask 122, and that character is XORed with key ^ 122.
				switch (index % 7) {
					case 0:
						mask = 82;
						break;
					case 1:
						mask = 122;
						break;
					case 2:
						mask = 10;
						break;
					case 3:
						mask = 8;
						break;
					case 4:
						mask = 65;
						break;
					case 5:
						mask = 91;
						break;
					default:
						mask = 35;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			// The character right after a chunk holds the length of the following chunk.
			if ((pos += chunkLength) < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}
			// After the first blob, the loop starts over on a second one with key 65 and a first
			// chunk length of '0', which is 48 characters, and stops when that blob ends.
			if (secondBlob) {
				break;
			}
			blob = "";
			blobLength = "".length();
			chunkLength = '0';
			pos = -1;
			key = 65;
			secondBlob = true;
		}
		strings = table;
	}

	/** Scanner setting holding the Alfresco username. */
	public static String getUsernameKey() {
		return strings[16];
	}

	/** Scanner setting holding the encrypted password. */
	public static String getPasswordKey() {
		return strings[3];
	}

	/** Secret the password is decrypted with. */
	public static String getPasswordPurpose() {
		return strings[13];
	}

	/** Scanner setting holding the Alfresco base URL. */
	public static String getBaseUrlKey() {
		return strings[40];
	}

	public AlfrescoMasterActor(final Collection collection, Hashtable currentIndex,
                               final AlfrescoSite sd, final AlfrescoStore store) {
		final String state = getState();
		indexingCompleted=false;
		logger = LogManager.getLogger(strings[19]);
		infoLogger = LogManager.getLogger(strings[28]);
        this.collection=collection;
        this.currentIndex=currentIndex;
        this.store=store;
		final Properties properties = collection.getScannerSettings();
		String username=properties.getProperty(strings[16]);
		String password=properties.getProperty(strings[3]);
		try {
			// If decryption throws, the error is logged and the password keeps the raw value read
			// from the settings.
			password= CollectionManager.getInstance().getAESAlgorithm().decrypt2(password,strings[13]);
		}
		catch (Exception e){
			logger.error(strings[1],e);
		}
		baseUrl=normalizeBaseUrl(properties.getProperty(strings[40]));
		
		// The token is the Base64 of the username followed directly by the password, behind the
		// prefix in strings[14], and it is sent with every query and given to the node indexer.
		String cred= Base64.getEncoder().encodeToString((username+""+password).getBytes());
		authToken=strings[14]+ cred;
		collection.setScannerStatus(101);
		
		// The indexer child gets its own AlfrescoNodeIndexer built with the same token, the shared
		// store, and the dispatcher named in strings[7].
		Props indexerProps=Props.create(AlfrescoIndexerActor.class, new Object[]{new AlfrescoNodeIndexer(collection,authToken),store}).withDispatcher(strings[7]);
		indexerActor=getContext().actorOf(indexerProps);

		if (state == null) SBLogger.setStrings(new String[2]);
	}
	
	@Override
	public Receive createReceive() {
        return receiveBuilder()
                .matchAny(o -> onReceive(o))
                .build();
    }
    
    public void onReceive(Object o) throws Exception
	{
		// Only three message kinds are handled, and any other object is ignored.
		if (o instanceof AlfrescoSite)
		{
			AlfrescoSite site=(AlfrescoSite)o;
			// A null skip count makes getNodes start at offset 0.
			List<AlfrescoNode> nodes = getNodes(site.getId(),null);
			dispatchNodes(nodes, site.getId());
			return;
		}
		if (o instanceof AlfrescoNextPage)
		{
			AlfrescoNextPage page=(AlfrescoNextPage)o;
			List<AlfrescoNode> nodes = getNodes(page.getSiteId(),page.getSkipCount());
			dispatchNodes(nodes, page.getSiteId());
			return;
		}
		if (o != AlfrescoStore.INDEX_COMPLETED_MSG)
			return;
		if (this.indexingCompleted)
			return;
		this.indexingCompleted=true;
		infoLogger.info(strings[55]);
		this.collection.setScannerStatus(100);
		this.getContext().system().terminate();
	}

    private void dispatchNodes(List<AlfrescoNode> nodes, String siteId) {
		// An empty or null page, including one from a failed request, counts the site as finished.
		if (nodes == null || nodes.isEmpty()) {
			this.store.incrementProcessNodesInSites();
			checkCompletion();
			return;
		}
		for (AlfrescoNode node:nodes) {
			this.indexerActor.tell(node,this.getSelf());
			this.store.incrementDocs();
		}
		// Every node from one getNodes call carries the same next value, so the first node is
		// enough to decide whether another page exists.
		String next= nodes.get(0).getNext();
		if (next != null && !next.isEmpty())
		{
			AlfrescoNextPage alfrescoNextPage= new AlfrescoNextPage();
			alfrescoNextPage.setSiteId(siteId);
			alfrescoNextPage.setSkipCount(next);
			// The next-page request goes to the indexer actor, not to this actor, and the site is
			// not counted as finished here.
			this.indexerActor.tell(alfrescoNextPage,this.getSelf());
			return;
		}
		this.store.incrementProcessNodesInSites();
        checkCompletion();

	}

	private void checkCompletion() {
		// Completion needs both conditions: every site processed, and indexed documents caught up
		// with dispatched documents.
		if (this.store.getProcessNodesInSites().get() < this.store.getSites().get())
		{
			return;
		}
		if (this.store.getIndexedDocs().get() < this.store.getDocs().get())
		{
			return;
		}
		// Completion is signalled through a message to this actor so that the indexingCompleted
		// guard in onReceive handles it.
		this.getSelf().tell(AlfrescoStore.INDEX_COMPLETED_MSG,this.getSelf());
	}



	public List<AlfrescoNode> getNodes(String siteId, String skipCount) throws DalteRiaException {
		List<AlfrescoNode> nodeList=new ArrayList<>();
		AlfrescoNode node=null;
		int skip=0;
		try
		{
			// A missing or non-numeric skip count falls back to 0.
			if (skipCount != null && !skipCount.isEmpty()) {
				skip= Integer.parseInt(skipCount);
			}
		}
		catch (NumberFormatException e){
			skip=0;
		}
		String url= baseUrl + strings[27];
		JSONObject params= new JSONObject();
		params.put(strings[44],strings[56]);
		params.put(strings[20],strings[24]+siteId+"");
		JSONObject paging= new JSONObject();
		paging.put(strings[5],PAGE_SIZE);
		paging.put(strings[21],skip);
		JSONObject body= new JSONObject();
		body.put(strings[58], params);
		body.put(strings[22],paging);
		// The request body holds the query parameters, the paging object with page size and skip,
		// and an array of three extra field names.
		body.put(strings[23],new JSONArray().put(strings[45]).put(strings[43]).put(strings[60]));
		HttpPost alfrescoWebScriptRequest=new HttpPost(url);
        alfrescoWebScriptRequest.setHeader(strings[57],authToken);
		alfrescoWebScriptRequest.setHeader(strings[10],strings[31]);


		alfrescoWebScriptRequest.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));

		CloseableHttpClient httpClient = PooledHttpClientFactory.getClient();
		try {
			CloseableHttpResponse response=httpClient.execute(alfrescoWebScriptRequest);
			String resStr= IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset());
			response.close();
			// A response without the expected top-level object is logged with at most 500
			// characters of the body, and an empty list is returned.
			JSONObject data=new JSONObject(resStr).optJSONObject(strings[30]);
			if (data == null) {
				logger.error(strings[26]+siteId+strings[48]+truncate(resStr)+"");
				return nodeList;
			}
			JSONObject pagination = data.optJSONObject(strings[29]);
			boolean hasNext= pagination != null && pagination.optBoolean(strings[41],false);
			// With more pages, next is the following offset as text, for example skip 100 gives
			// "150"; otherwise it is empty, which ends paging in dispatchNodes.
			String next= hasNext?String.valueOf(skip + PAGE_SIZE):"";
			JSONArray items=data.optJSONArray(strings[39]);
			if (items==null) return nodeList;
			JSONObject nodeJson;
			JSONObject content;
			for (int i = 0; i < items.length(); i++) {
				// Items without the nested entry object are skipped.
				nodeJson = items.getJSONObject(i).optJSONObject(strings[50]);
				if (nodeJson == null)
				{
					continue;
				}
				node = new AlfrescoNode();
				String nodeId = nodeJson.optString(strings[33], "");
				node.setId(nodeId);
				// The name falls back to the node id when it is absent.
				node.setName(nodeJson.optString(strings[35], nodeId));
				node.setSiteId(siteId);
				node.setCreatedAt(nodeJson.optString(strings[53], ""));
				node.setModifiedAt(nodeJson.optString(strings[36], ""));
				content = nodeJson.optJSONObject(strings[54]);
				if (content != null) {
					node.setMimeType(content.optString(strings[11], ""));
					node.setSize(content.optLong(strings[12], 0L));
				}
				JSONObject createProperties = nodeJson.optJSONObject(strings[17]);
				if (createProperties != null) {
					// createdBy uses the first field if present, otherwise the second, otherwise
					// an empty string.
					node.setCreatedBy(createProperties.optString(strings[9], createProperties.optString(strings[0], "")));
				}
				JSONObject properties = nodeJson.optJSONObject(strings[4]);
				if (properties != null) {
					node.setTitle(properties.optString(strings[47], ""));
				}
				// The download URL is the node URL with the suffix from strings[37] appended.
				String nodeUrl = baseUrl + strings[59] + nodeId + strings[15];
				node.setUrl(nodeUrl);
				node.setDownloadUrl(nodeUrl + strings[37]);
				applyPermissions(nodeJson.optJSONObject(strings[38]), node);
				node.setNext(next);
				nodeList.add(node);
			}
		}
		catch (Exception e){
			// Any failure in the request or parsing is logged with the site and skip, and the
			// nodes parsed so far are still returned.
			logger.error(strings[32]+siteId+ strings[46] +skip +"", e);
		}
		return nodeList;
	}


	private void applyPermissions(JSONObject jsonObject, AlfrescoNode node) {
		boolean publicDoc=false;
		List<String> allowAccessUser=new ArrayList<>();
		List<String> allowAccessGroups=new ArrayList<>();
		if (jsonObject!=null)
		{
			// Two permission arrays are read, and entries in either one are treated the same way.
			String[] permissions=new String[]{strings[51],strings[52]};
			JSONObject permission;
			JSONArray permissionArray;
			String authority;
			for (String accessType:permissions) {
				permissionArray = jsonObject.optJSONArray(accessType);
				if (permissionArray == null)
				{
					continue;
				}
				for (int i = 0; i < permissionArray.length(); i++) {
					permission=permissionArray.optJSONObject(i);
					// Only entries whose status field equals strings[49], ignoring case, grant
					// access.
					if (permission == null || !strings[49].equalsIgnoreCase(permission.optString(strings[25], "")))
					{
						continue;
					}
					authority= permission.optString(strings[42], "");
					if (authority.isEmpty())
					{
						continue;
					}
					if (authority.equals(strings[18]))
					{
						publicDoc = true;
						continue;
					}
					// Group authorities are stored with the first strings[34].length() characters
					// removed.
					if (authority.startsWith(strings[8]))
					{
						allowAccessGroups.add(authority.substring(strings[34].length()));
						continue;
					}
					allowAccessUser.add(authority);
				}
			}
		}
		// without any explicit user or group the document is treated as public
		publicDoc = publicDoc || (allowAccessUser.isEmpty() && allowAccessGroups.isEmpty());
		node.setPublicDoc(publicDoc);
		node.setAllowUsers(allowAccessUser);
		node.setAllowGroups(allowAccessGroups);
	}


	private String normalizeBaseUrl(String baseUrl)
	{
		// A missing setting gives an empty base URL, so request URLs start with the path alone.
		if (baseUrl == null)
			return "";
		baseUrl=baseUrl.trim();
		while (baseUrl.endsWith(""))
		{
			baseUrl=baseUrl.substring(0, baseUrl.length() - 1);
		}
		return baseUrl;
	}

	private String truncate(String text)
	{
		if (text == null)
			return "";
		// Long response bodies are cut for logging, so a 1200-character body keeps its first 500
		// characters.
		if (text.length() <= 500)
			return text;
		return text.substring(0, 500);
	}

	@Override
	public void postStop() throws Exception {
		super.postStop();
		this.logger.info(strings[2]);
		// The collection and store references are dropped so that this stopped actor no longer
		// holds them.
		this.collection =null;
		this.store=null;
		// Stops the indexer child and terminates the actor system, as the completion path also
		// does.
		this.getContext().stop(this.indexerActor);
		context().system().terminate();
		this.logger.info(strings[6]);
		
		if (SBLogger.getStrings() == null) setState("");
	
	}

	public static void setState(String state) {
        AlfrescoMasterActor.state = state;
    }

    public static String getState() {
        return state;
    }

}
