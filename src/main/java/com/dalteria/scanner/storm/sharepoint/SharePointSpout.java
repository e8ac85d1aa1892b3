package com.dalteria.scanner.storm.sharepoint;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.sharepoint.SharePointFileObject;
import com.dalteria.sharepoint.SharePointFolderObject;
import com.dalteria.sharepoint.SharePointHandler;
import com.dalteria.sharepoint.SharePointHandler.SPAuthMode;
import com.dalteria.sharepoint.SharePointResponse;
import com.dalteria.sharepoint.SharePointResponse.D;
import com.dalteria.sharepoint.SharePointResponse.Files;
import com.dalteria.sharepoint.SharePointResponse.Folders;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.apache.storm.utils.Utils;

public class SharePointSpout extends BaseRichSpout{
	private transient SpoutOutputCollector collector;
	private transient Collection collection;
	private int collectionId;
	private Properties scannerSettings;
	private SharePointHandler handler = null;
	private Queue<String> pendingUrls = null;
	private String rootUrl = null;
	private transient SBLogger logger = null;
	private static final String[] strings;

	// Builds the string table used by this class.
	static
	{
		String[] decoded = new String[13];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '"';
		int pos = -1;
		outer:
		while (true)
		{
			int key = 77;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (stage)
						{
							case 0:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(pos);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u0007';
								pos = -1;
								break;
						}
						key = 93;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 99;
							break;
						case 1:
							mask = 34;
							break;
						case 2:
							mask = 127;
							break;
						case 3:
							mask = 79;
							break;
						case 4:
							mask = 82;
							break;
						case 5:
							mask = 48;
							break;
						default:
							mask = 87;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public SharePointSpout(int collectionId)
	{
    	this.collectionId = collectionId;
    }
	private void initialize(){
		logger = LogManager.getLogger(strings[5]);
		collection = CollectionManager.getInstance().getCollection(collectionId);
		scannerSettings = collection.getScannerSettings();
		pendingUrls = new LinkedList<>();
		pendingUrls.add("");
		rootUrl = (String)collection.getRootURLs().get(0);
		String authMode = (String)scannerSettings.get(strings[11]);
		String password = (String)scannerSettings.get(strings[2]);
		String username = (String)scannerSettings.get(strings[8]);
		SPAuthMode spAuthMode = SPAuthMode.valueOf(SPAuthMode.class, authMode);
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		this.handler = new SharePointHandler(rootUrl, username, password, spAuthMode, httpClient);
	}
	@Override
    public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
        this.logger = LogManager.getLogger(strings[10]);
		initialize();
        this.collector = collector;
    }
    private void processPendingUrl(){
    	boolean disabled = SharePointFileResponse.isDisabled();
    	try
    	{
    		String url = pendingUrls.poll();
    		if (disabled) {
    			if (url.startsWith(strings[4])) {
    				return;
    			}
    			this.logger.info(strings[6] + url);
    		}

    		SharePointHandler spHandler = this.handler;
    		if (disabled) {
    			if (spHandler == null) {
    				return;
    			}
    			spHandler = this.handler;
    		}

    		SharePointResponse response = spHandler.getRequestSP(url);
    		if (disabled) {
    			if (response != null) {
    				response = this.handler.getRequestSP(url);
    			} else {
    				return;
    			}
    		}

    		D d = response.getD();
    		Folders folders = d.getFolders();
    		if (disabled) {
    			if (folders == null) {
    				return;
    			}
    			folders = d.getFolders();
    		}
    		List folderObjects = folders.getSharePointFolderObjects();
    		if (disabled) {
    			if (folderObjects == null) {
    				return;
    			}
    			folderObjects = d.getFolders().getSharePointFolderObjects();
    		}
    		for (SharePointFolderObject folder : (List<SharePointFolderObject>) folderObjects) {
    			pendingUrls.add(folder.getServerRelativeUrl());
    			if (!disabled) {
    				return;
    			}
    		}

    		Files files = d.getFiles();
    		if (disabled) {
    			if (files == null) {
    				return;
    			}
    			files = d.getFiles();
    		}
    		List fileObjects = files.getSharePointFileObjects();
    		if (disabled) {
    			if (fileObjects == null) {
    				return;
    			}
    			fileObjects = d.getFiles().getSharePointFileObjects();
    		}
    		Iterator iterator = fileObjects.iterator();
    		while (iterator.hasNext()) {
    			SharePointFileObject file = (SharePointFileObject)iterator.next();
    			if (!disabled) {
    				return;
    			}
    			if (file.getName().endsWith(strings[7])
    					|| file.getServerRelativeUrl().startsWith(strings[3])) {
    				continue;
    			}

    			this.logger.info(strings[1] + file.getServerRelativeUrl());
    			this.collector.emit(new Values(new Object[] { file }));
    		}
    	}
    	catch(Exception e)
    	{
    		this.logger.error(strings[0], e);
    	}
    }
    public void nextTuple() {
    	boolean enabled = SharePointFileResponse.isEnabled();
    	this.logger.debug(strings[12] + this.pendingUrls.size());
    	if (!enabled && this.pendingUrls.size() > 0) {
    		processPendingUrl();
    		return;
    	}
    	if (this.pendingUrls.size() > 0) {
    		return;
    	}
    	Utils.sleep(30000L);
    	this.collection.stopSharePointCollection();
    }
    public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {
        outputFieldsDeclarer.declare(new Fields(new String[] { strings[9] }));
    }

}
