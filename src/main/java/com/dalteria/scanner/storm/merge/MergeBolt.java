package com.dalteria.scanner.storm.merge;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ElasticRestClient;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.lucene.search.TotalHits;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

@SuppressWarnings("serial")
public class MergeBolt extends BaseRichBolt{
	private int collectionId;
	private int maxDocs =0;
	private transient Collection collection=null;
	private int targetCollectionId = 0;
	private String keyFieldName="";
	private String matchField = "";
	private static final String collectionNameField;
	private transient OutputCollector outputCollector;
	private Properties scannerSettings=null;
	private static final String[] stringTable;
	public MergeBolt(int collectionId) {
		this.collectionId=collectionId;
	}

	public void prepare(@SuppressWarnings("rawtypes") Map stormConf,
			TopologyContext context, OutputCollector collector) {
		collection=CollectionManager.getInstance().getCollection(collectionId);
		scannerSettings = collection.getScannerSettings();
		maxDocs = Integer.parseInt(scannerSettings.getProperty(stringTable[4]));
		targetCollectionId = Integer.parseInt(scannerSettings.getProperty(stringTable[15]));
		keyFieldName = scannerSettings.getProperty(stringTable[22]);
		matchField = scannerSettings.getProperty(stringTable[11]);
		this.outputCollector = collector;	
	}

	public void execute(Tuple tuple) {
		boolean seq=MergeSpout.isStopped();
		try {

			@SuppressWarnings("unchecked")
			Map<String,Object>map=(Map<String,Object>)tuple.getValueByField(stringTable[6]);
			String pk="";
			if(!seq && map.get(stringTable[25])!=null){
				pk=(String) map.get(stringTable[30]);
				if(pk.equalsIgnoreCase(stringTable[1])){
					outputCollector.ack(tuple);
					return;
				}
			}
			pk=(String) map.get(keyFieldName);
			Collection targetCollection=CollectionManager.getInstance().getCollection(targetCollectionId);
			Map<String, String> targetMapping=ElasticRestClient.getInstance().getMapping(targetCollection.getFileName());
			targetMapping.remove(stringTable[21]);
			targetMapping.remove(stringTable[0]);
			targetMapping.remove(stringTable[9]);
			targetMapping.remove(stringTable[14]);
			targetMapping.remove(stringTable[3]);
			targetMapping.remove(stringTable[29]);
			targetMapping.remove(stringTable[32]);
			targetMapping.remove(stringTable[7]);
			targetMapping.remove(stringTable[24]);
			targetMapping.remove(stringTable[13]);
			if(seq){
				return ;
			}
			if(pk==null) {
				return;
			}
			SearchSourceBuilder ssb=new SearchSourceBuilder();
			if(!seq){
				if(matchField.equalsIgnoreCase(stringTable[17])){
					matchField=stringTable[19];
				}
				ssb.query(QueryBuilders.termQuery(matchField, pk));
			}
			SearchResponse sr = null;
			try {
				sr = ElasticRestClient.getInstance().search(ssb, targetCollection.getFileName());
			} catch (Exception e2) {
				outputCollector.fail(tuple);
			}
			
			if(seq ||sr==null){
				return;
			}
			TotalHits total=sr.getHits().getTotalHits();
			if(seq||total==null){
				return;
			}
			long hits = total.value;
			Map<String,Object>docmap=new HashMap<String,Object>();
			Iterator<String>keys=map.keySet().iterator();
			

			while(true) {
				if(!keys.hasNext() || seq) break;

				String field= keys.next();
				docmap.put(field, map.get(field));
				
				if(seq) break;
			}
			
			if(seq||hits>0){
				SearchHit target=sr.getHits().getAt(0);
				Map<String,Object>targetMap=target.getSourceAsMap();
				Iterator<String> targetKeys=targetMapping.keySet().iterator();
				while(true) {
					if(!targetKeys.hasNext()) {
						break;
					}

					String 	key= targetKeys.next();
					Object obj=targetMap.get(key);
					if(seq) break;
					if(!seq) {
						if(obj==null) {
							fillMissingField(targetMapping,docmap,key);
						} else {
							docmap.put(key+stringTable[10], targetMap.get(key));
						}
					}
					if(seq) break;
				}	
			}else{
				Iterator<String> targetKeys=targetMapping.keySet().iterator();

				while(!seq && targetKeys.hasNext()) {
					
					String	key=targetKeys.next();
					fillMissingField(targetMapping,docmap,key);
				}

			 
			}
			docmap.remove(stringTable[18]);
			docmap.remove(stringTable[31]);
			
			docmap.put(stringTable[18], collectionId);
			docmap.put(stringTable[31], collection.getName());
			if(seq || CollectionManager.getInstance().isEncryptionEnabled()){
				if(seq ||collection.isEncryptedCollection()){
					String url=stringTable[28];
					String value=(String)docmap.get(url);
					if(seq ||value!=null) {
						if(value instanceof String) {
							String urlValue=value;
							String end=null;
							try {
								end = CollectionManager.getInstance().getAESAlgorithm().encrypt2(urlValue, collection.getAccesskey());
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
							docmap.put(url+stringTable[27], end);
						}
					}	    			
				}
			}

			XContentBuilder builder = XContentFactory.jsonBuilder()
					.startObject();

			Iterator<String>it=docmap.keySet().iterator();

			while(!seq && it.hasNext()) {
				
				String field = it.next();
				Object value = docmap.get(field);
				builder.field(field, value);
				
				if(seq) break;
			}
			builder.endObject();
			ElasticRestClient.getInstance().indexDocument(collection.getFileName(), pk, builder);
		}catch(IOException e1){
			outputCollector.fail(tuple);
		}finally{
			this.outputCollector.ack(tuple);
		}

	}
	
	private void fillMissingField(Map<String,String> targetMapping, Map<String,Object>docmap,String key){
		boolean seq=MergeSpout.isRunning();
		if(!seq){
			return;
		}
		if(targetMapping.get(key).equalsIgnoreCase(stringTable[23]) || targetMapping.get(key).equalsIgnoreCase(stringTable[12])){
				docmap.put(key+stringTable[5], stringTable[8]);
				return;
		}
		if(targetMapping.get(key).equalsIgnoreCase(stringTable[26]) || targetMapping.get(key).equalsIgnoreCase(stringTable[16]) || targetMapping.get(key).equalsIgnoreCase(stringTable[2])){
			docmap.put(key+stringTable[10], 0);
			return;
		}
		if(targetMapping.get(key).equalsIgnoreCase(stringTable[20])){
			docmap.put(key+stringTable[10], new Date());
			return;
		}
		docmap.put(key+stringTable[10], null);
		return;
	}
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		
	}
	
	static {
		String[] decoded = new String[33];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\u0007';
		int position = -1;
		int key = 55;
		boolean secondPart = false;
		// each segment is prefixed by its length; the second encoded part uses another key
		while (true) {
			position++;
			String segment = encoded.substring(position, position + segmentLength);
			char[] table = segment.toCharArray();
			for (int j = 0; j < table.length; j++) {
				int z;
				switch (j % 7) {
				case 0:
					z = 98;
					break;
				case 1:
					z = 86;
					break;
				case 2:
					z = 120;
					break;
				case 3:
					z = 86;
					break;
				case 4:
					z = 123;
					break;
				case 5:
					z = 29;
					break;
				default:
					z = 8;
					break;
				}
				table[j] = (char) (table[j] ^ (key ^ z));
			}
			decoded[count++] = new String(table).intern();
			position += segmentLength;
			if (position < encodedLength) {
				segmentLength = encoded.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\u0007';
			position = -1;
			key = 43;
			secondPart = true;
		}
		stringTable = decoded;
		collectionNameField = stringTable[31];
	}
}
