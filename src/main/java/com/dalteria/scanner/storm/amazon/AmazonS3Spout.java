package com.dalteria.scanner.storm.amazon;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.IndexerHelper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.apache.storm.utils.Utils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AmazonS3Spout extends BaseRichSpout implements java.io.Serializable{

	private transient SpoutOutputCollector collector;
	private Properties settings = null;
        private List<AmazonS3Item> items;
	private int index;
	private int emittedCount = 0;
	
	private static int initState = 0;
	private Map<String,String> uidMap = null; 
	private int collectionId ;
	private String excludedExtensions[] ;
	private String includedExtensions[] ;



private transient Collection collection = null;

private transient SBLogger logger = null;

	private String topologyName;
	private List<String> pendingUrls = null;	
	DateTime startTime = null;
	private int itemCount = 0;

public AmazonS3Spout(int collectionId, String topologyName) {
    this.collectionId = collectionId;
    this.settings = CollectionManager.getInstance().getCollection(this.collectionId).getScannerSettings();
    this.topologyName = topologyName;
}


public boolean excluded(String url) {
boolean out = false;

if(this.excludedExtensions.length > 0){
    for(String ext : this.excludedExtensions){
        if (!ext.isEmpty()){
             StringBuilder docextension = new StringBuilder();
             docextension.append(FilenameUtils.getExtension(url));
             String docext = docextension.toString();
	     if(docext.endsWith(ext)){
                 out = true;
                 break;
             }
         
       }
   }
}	
 return out;
}


public boolean included(String url) {
        boolean out = false;
	if(this.includedExtensions.length > 0){
             for (String url_ext : this.includedExtensions){ 
                StringBuilder docextension = new StringBuilder();
                docextension.append(FilenameUtils.getExtension(url));
                String docext = docextension.toString();
	        if(docext.endsWith(url_ext)){
                     out = true;
                     break;
                }
            }
        } else {
	   return true;
        }
        return out;
} 

public void init() {
	items = new ArrayList<>();
        pendingUrls = new ArrayList<>();
	startTime = new DateTime();
        startTime = startTime.withZone(DateTimeZone.forID(strings[11]));

	try{

                 this.logger = LogManager.getLogger(strings[0]);
                 this.collection = CollectionManager.getInstance().getCollection(this.collectionId);

                 String accesskey =CollectionManager.getInstance().getAESAlgorithm().decrypt2(this.settings.getOrDefault(strings[1], "").toString(), strings[14]);
                 String secretkey =CollectionManager.getInstance().getAESAlgorithm().decrypt2(this.settings.getOrDefault(strings[12], "").toString(), strings[9]);
                 String bktname = this.settings.getOrDefault(strings[6], "").toString();
                 String prefix = this.settings.getOrDefault(strings[16], "").toString();
                 String acceptedexts = this.settings.getOrDefault(strings[2], "").toString();
                 this.excludedExtensions = this.settings.getOrDefault(strings[8], "").toString().split("");

		 this.includedExtensions = Arrays.stream(acceptedexts.split("")).map(String::trim).toArray(String[]::new);

    		HazelcastInstance hazelcastInstance = Hazelcast.getHazelcastInstanceByName(strings[17]);

                 this.uidMap = hazelcastInstance.getMap( strings[5]+this.collectionId);

                 Hashtable hash_indexuids =  collection.getIndexUIDs(); 
                 for(String hzk : (Set<String>) hash_indexuids.keySet()){
                    String uid = (String)hash_indexuids.get(hzk);
                    uidMap.put(hzk, uid);
                }
                if(accesskey.equals("")){
                        return;
                }
                if(secretkey.equals("")){
                        return;
                }
                BasicAWSCredentials awscreds = new BasicAWSCredentials(accesskey, secretkey);
                AmazonS3 objs3 = new AmazonS3Client(awscreds);
                ObjectListing obklist = null;

		try{
                if(prefix == null || prefix.isEmpty()){
                        obklist = objs3.listObjects(new ListObjectsRequest().withBucketName(bktname));
                }else {

                        obklist = objs3.listObjects(new ListObjectsRequest().withPrefix(prefix).withBucketName(bktname));
                }

               	}
 		catch(Exception e){
 			e.printStackTrace();
 			logger.errorWithClassInfo("",e, false, AmazonS3Spout.class);
 			
		} 
                if(obklist == null){
                        return;
                }
                List<S3ObjectSummary> objs1 = obklist.getObjectSummaries();
                while (obklist.isTruncated()) {
                        obklist = objs3.listNextBatchOfObjects(obklist);
                        objs1.addAll(obklist.getObjectSummaries());
                }
                for(S3ObjectSummary oks : objs1){
                        ObjectMetadata objmeta = objs3.getObjectMetadata(bktname, oks.getKey());
                        String contentType = objmeta.getContentType();
                        URL url = objs3.getUrl(bktname, oks.getKey());
                        String u1 = url.toExternalForm();
                        String ext = IndexerHelper.getFormat(contentType);
                        // fall back to the file name when the content type gives no format
                        if(ext.isEmpty()){
                                ext =  IndexerHelper.getFormatFromFileExtenstion(new File(u1).getName());
                        }
                        if(ext.equals("")){
                                int idx = u1.lastIndexOf("");
                                if(idx != u1.length() -1){
                                        ext = u1.substring(u1.lastIndexOf("")+1).toUpperCase();
                                }
                        }

                        if(excluded(u1)){
                        //if the url is in the exclusion list 
                                continue;
                        }
                        if(this.isIncludedFormat(ext)){
				AmazonS3Item amz_item = new AmazonS3Item();
				amz_item.setUrl(u1);
				amz_item.setBucket(bktname);
				amz_item.setKey(oks.getKey());
				items.add(amz_item);

                                pendingUrls.add(u1);
                        }
                }

		this.itemCount = items.size();
	
	}catch(Exception e){

		logger.errorWithClassInfo("", e, false, AmazonS3Bolt.class);										
	}						


}
private boolean isIncludedFormat(String docParseType){
        if(docParseType==null){
                return false;
        }
        if(docParseType.isEmpty()){
                return false;
        }
        docParseType = docParseType.toLowerCase();
        String [] exts = null; 
        if(this.includedExtensions == null ){
                return true;
        }else if(this.includedExtensions.length==0){
                return true;
        }else{
                exts = this.includedExtensions;
        }
        for (String ext:exts) {
                if (ext == null) {
                        continue;
                }
                ext = ext.trim();
                if (ext.isEmpty())
                        continue;
                ext = ext.trim().toLowerCase().replace("", "");
                if (docParseType.equals(ext))
                        return true;
        }
        return false;
}


@Override
public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
	this.collector = collector;
	
		this.logger = LogManager.getLogger(strings[3]);
	init();
}

@Override
public void nextTuple() {
	
	int n = items.size();
	if(index >= n) return;
	AmazonS3Item item = items.get(index);
	if(item == null) return;
	collector.emit(new Values(item), item.getUrl());
	emittedCount++;
	index++;
}


@Override
public void ack(Object url) {
	finish(url,strings[10]);
}

@Override
public void fail(Object url) {
	finish(url,strings[15]);
}

private void finish(Object url,String action){
	pendingUrls.remove(url);
	uidMap.remove(url);

	System.out.println(pendingUrls.size() + strings[7]+uidMap.size());
       	if(pendingUrls.size()>0){
            return;
        }
 	// all urls are done: wait, stop the collection and delete the remaining documents
        int sleepTime = (int)(itemCount * 1000 / 10);
        try{
                Utils.sleep(sleepTime);
                collection.stopAmazonS3Collection();
		
		 for(Iterator it = uidMap.keySet().iterator();it.hasNext();){
			 String removeUid = (String) it.next();
			 try{
			 collection.deleteDocumentByUID(removeUid);
			 }catch(Exception e){
				 logger.errorWithClassInfo("",e, false, AmazonS3Spout.class);
			 }
		}
         }catch (Exception e){
                 logger.errorWithClassInfo(strings[13], e, false, AmazonS3Spout.class);
                 return;
         }
}


@Override
public void declareOutputFields(OutputFieldsDeclarer declarer) {


	declarer.declare(new Fields(strings[4]));
	
}

private static final String[] strings;

static {
	String[] decoded = new String[18];
	int count = 0;
	String encoded = "";
	int encodedLength = "".length();
	char chunkLength = '\u0006';
	int pos = -1;
	int key = 53;
	boolean secondPart = false;
	while (true) {
		pos++;
		char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 7) {
				case 0:
					mask = 77;
					break;
				case 1:
					mask = 83;
					break;
				case 2:
					mask = 73;
					break;
				case 3:
					mask = 31;
					break;
				case 4:
					mask = 76;
					break;
				case 5:
					mask = 125;
					break;
				default:
					mask = 84;
					break;
			}
			chars[k] = (char) (chars[k] ^ (key ^ mask));
		}
		decoded[count++] = new String(chars).intern();
		pos += chunkLength;
		if (pos < encodedLength) {
			chunkLength = encoded.charAt(pos);
			continue;
		}
		if (secondPart) {
			break;
		}
		secondPart = true;
		encoded = "";
		encodedLength = "".length();
		chunkLength = '\u0013';
		pos = -1;
		key = 124;
	}
	strings = decoded;
	initState = 0;
}

}
