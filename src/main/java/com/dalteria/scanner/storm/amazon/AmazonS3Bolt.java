package com.dalteria.scanner.storm.amazon;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.storm.ParserDetector;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.IRichBolt;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.tuple.Tuple;

public class AmazonS3Bolt implements IRichBolt, Serializable {

	private Properties scannerSettings = null;
	private transient AmazonS3 s3Client = null;
	private Hashtable formatProperties = null;
	private int collectionId = 0;
	private transient Collection collection = null;
	
	private transient OutputCollector collector;	
	private Map<String, String> indexedHashes = null;
	private transient SBLogger logger=null;

	private static final String[] STRINGS;

	// Decodes the string table from its stored form.
	static {
		String[] table = new String[12];
		int count = 0;
		String[] blobs = { "", "" };
		int[] blobKeys = { 95, 67 };
		char[] firstLengths = { '\r', '\u0003' };
		int[] mask = { 17, 24, 116, 30, 66, 125, 57 };
		for (int blob = 0; blob < blobs.length; blob++) {
			String data = blobs[blob];
			int length = data.length();
			char partLength = firstLengths[blob];
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + partLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					chars[j] = (char) (chars[j] ^ (blobKeys[blob] ^ mask[j % 7]));
				}
				table[count++] = new String(chars).intern();
				pos += partLength;
				if (pos >= length) {
					break;
				}
				partLength = data.charAt(pos);
			}
		}
		STRINGS = table;
	}
	
	public AmazonS3Bolt(int collectionId) {
		scannerSettings = CollectionManager.getInstance().getCollection(collectionId).getScannerSettings();
		formatProperties = CollectionManager.getInstance().getCollection(collectionId).getFormatProperties();
		this.collectionId = collectionId;
	}
	
	
	@Override
	public void prepare(Map conf, TopologyContext topologyContext,
			OutputCollector outputCollector) {
		this.collector =  outputCollector;
		logger=LogManager.getLogger(STRINGS[11]);
		String accessKey = "";
		String secretKey = "";
		try {
			accessKey = CollectionManager.getInstance().getAESAlgorithm().
					decrypt2(scannerSettings.getProperty(STRINGS[1]), STRINGS[5]);
			
			secretKey = CollectionManager.getInstance().getAESAlgorithm().
					decrypt2(scannerSettings.getProperty(STRINGS[9]), STRINGS[4]);
			
		} catch (Exception e) {
			logger.error(STRINGS[7], e);
		}		
		
		BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
		s3Client = new AmazonS3Client(awsCreds);
		HazelcastInstance hzInstance = Hazelcast.getHazelcastInstanceByName(STRINGS[0]);
		indexedHashes = hzInstance.getMap(STRINGS[6] + collectionId);
	}

	private boolean containsKeyIgnoreCase(String key) {

		for (String currentKey : indexedHashes.keySet()) {
			if (currentKey.equalsIgnoreCase(key))
				return true;
		}
		return false;
	}
	
	
	@Override
	public void execute(Tuple tuple) {
		
		AmazonS3Item doc = null;
		S3Object s3Object = null;
		InputStream s3InputStream = null;
		File file = null;
		DocumentParser parser = null;
		ParserDetector detector = null;
		AmazonS3Indexer indexer = null;
		try {
			collection = CollectionManager.getInstance().getCollection(collectionId);
			if (s3Client != null) {
				doc = (AmazonS3Item)tuple.getValueByField(STRINGS[3]);
				String url = s3Client.getUrl(doc.getBucket(), doc.getKey()).toExternalForm();
				
				s3Object=s3Client.getObject(doc.getBucket(), doc.getKey()); 
				s3InputStream=s3Object.getObjectContent();				
				file=File.createTempFile(FilenameUtils.removeExtension(doc.getKey()), "" + FilenameUtils.getExtension(doc.getKey()));
				FileUtils.copyInputStreamToFile(s3InputStream, file);
				detector = new ParserDetector(file, formatProperties);
				if (detector != null) {
					parser = detector.getDocumentParser();
					indexer = new AmazonS3Indexer(parser,file, collection,url);
					indexer.index(STRINGS[10]);
				}
				String hash = DigestUtils.md5Hex(url.toLowerCase().trim());			
				if(containsKeyIgnoreCase(hash)) {
					indexedHashes.remove(hash);
				}			
				s3InputStream.close();
				file.delete();
				s3Object.close();					
		        closeIndexerAndDetector(indexer, detector);
			}else{
				logger.error(STRINGS[2]);		
			}
			
			collector.ack(tuple);
		} catch (Exception e) {
			logger.error(STRINGS[8], e);
			collector.fail(tuple);
		} finally {
			try {
				if (s3InputStream!=null){
					s3InputStream.close();
				}
				if (file!=null){
					file.delete();
				}
				if (s3Object!=null){
					s3Object.close();					
				}
				if (indexer!=null){
					indexer.close();					
				}
				if (detector!=null){
					detector.close();					
				}
			} catch (Exception e) {
				logger.errorWithClassInfo("", e, false,
						AmazonS3Bolt.class);
			}
		}
	}
	
	private void closeIndexerAndDetector(AmazonS3Indexer indexer2,
			ParserDetector detector2) {
		if (indexer2!=null){
			indexer2.close();
		}
		if (detector2!=null){
			detector2.close();
		}		
	}

	@Override
	public void cleanup() {
 
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer outputfieldsdeclarer) {
	}

	@Override
	public Map<String, Object> getComponentConfiguration() {
		return null;
	}

}
