package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.dalteria.DalteRiaException;
import com.dalteria.admin.view.CollectionView;
import com.dalteria.api.restjson.APIUtils;
import com.dalteria.api.restjson.Validator;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.collection.CollectionListItem;
import com.dalteria.api.web.ui.collection.CollectionServices;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.smartfaq.SmartFAQConstants;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.TotalHits;
import org.jboss.resteasy.spi.HttpRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.MatchPhraseQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class RestCollectionImpl {

	private static final String COLLECTION_MESSAGE_PREFIX;
	private static final String RESULT_KEY;
	private static final String INVALID_APIKEY_MESSAGE;
	private static SBLogger logger;
	private static final String[] strings;

	// Decodes the string table, stored in two parts with different seeds
	static {
		String[] decoded = new String[83];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		int seed = 44;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 120;
						break;
					case 1:
						mask = 95;
						break;
					case 2:
						mask = 68;
						break;
					case 3:
						mask = 27;
						break;
					case 4:
						mask = 6;
						break;
					case 5:
						mask = 76;
						break;
					default:
						mask = 55;
						break;
				}
				chars[i] = (char) (chars[i] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0007';
			position = -1;
			seed = 14;
			lastPart = true;
		}
		strings = decoded;
		COLLECTION_MESSAGE_PREFIX = strings[55];
		INVALID_APIKEY_MESSAGE = strings[3];
		RESULT_KEY = strings[80];
		logger = LogManager.getLogger(strings[66]);
	}

	/**
	 * Adds a collection using rest json.
	 * 
	 * @param postParams
	 * @return
	 */
	public static Response addCollection(String postParams)  {
		String key = CommonResponse.getControlKey();
		int statusCode = 0;
		String message;
		boolean success = false;
		CommonResponse restCollectionResponse = new CommonResponse();
		CollectionItem collitem = parseCollectionItem(postParams);
		if(key!=null){
		    if (collitem == null) {
		        statusCode = 5002;
		    } else {
		        String apikey = collitem.getApikey();
		        statusCode = Validator.validateApikey(apikey);
		        if (statusCode != 600) {
		            message = strings[3];
		            statusCode = 601;
		            restCollectionResponse.setMessage(message);
		            restCollectionResponse.setStatusCode(statusCode);
		            return Response.status(200).entity(restCollectionResponse).build();
		        }
		        String collname = collitem.getColname();

		        if (collname == null || collname.isEmpty() || RestUIUtils.checkName(collname)) {
		            return Response.status(200).entity(new CommonResponse(400, strings[38])).build();
		        }

		        if (collname == null || collname.isEmpty()) {
		            message = strings[73];
		            statusCode = 5002;
		        } else {
		            CollectionManager collectionManager = CollectionManager.getInstance();
		            boolean exists = collectionManager.isCollectionExist(collectionManager.getCollectionID(collname));
		            if (!exists) {
		                try {
		                    String collectiontype = collitem.getColtype();
		                    String language = collitem.getLanguage();
		                    boolean encryption = collitem.isEncrypted();
		                    boolean pubcollection = collitem.isPubliccol();
		                    boolean ragEnabled = collitem.isRagEnabled();
		                    boolean kgEnabled = collitem.isKgEnabled();
		                    boolean isCollectionAdded = false;
		                    if (language==null || language.equals("")) {
		                        language = strings[60];
		                    }
		                    if (collectiontype == null || collectiontype.isEmpty()) {
		                        collectiontype = strings[29];
		                    }
		                    if (collectiontype.equalsIgnoreCase(strings[48])) {
		                        collectionManager
		                                .addCollection(collname, 243, 101, language,
		                                        "", "", encryption,pubcollection, ragEnabled, kgEnabled);
		                        isCollectionAdded = true;
		                    }
		                    if (collectiontype.equalsIgnoreCase(strings[25])) {
		                        collectionManager.addCollection(collname, 101, 101, language,
		                                "", "", encryption, pubcollection, ragEnabled, kgEnabled);
		                        isCollectionAdded = true;
		                    }
		                    if (collectiontype.equalsIgnoreCase(strings[4])) {
		                        collectionManager.addCollection(collname, 113, 101, language,
		                                "", "", encryption,pubcollection,ragEnabled,kgEnabled);
		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[68])) {
		                        collectionManager
		                                .addCollection(collname, 222, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);
		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[50])) {
		                        collectionManager.addCollection(collname, 100, 101, language,
		                                "", "", encryption,pubcollection,ragEnabled,kgEnabled);
		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[71])) {
		                        collectionManager.addCollection(collname, 105, 101, language,
		                                "", "", encryption,pubcollection,ragEnabled,kgEnabled);
		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[75])) {
		                        collectionManager.addCollection(collname, 103, 101, language,
		                                "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[53])) {
		                        collectionManager.addCollection(collname, 229, 101, language,
		                                "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[45])) {
		                        collectionManager
		                                .addCollection(collname, 230, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[82])) {
		                        collectionManager
		                                .addCollection(collname, 231, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[26])) {
		                        collectionManager
		                                .addCollection(collname, 232, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[9])) {
		                        collectionManager
		                                .addCollection(collname, 233, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[44])) {
		                        collectionManager
		                                .addCollection(collname, 234, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[17])) {
		                        collectionManager
		                                .addCollection(collname, 235, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[39])) {
		                        collectionManager
		                                .addCollection(collname, 228, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[79]) || collectiontype.equalsIgnoreCase(strings[70])) {
		                        collectionManager
		                                .addCollection(collname, 226, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[46])) {
		                        collectionManager
		                                .addCollection(collname, 237, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[64])) {
		                        collectionManager
		                                .addCollection(collname, 238, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[37])) {
		                        collectionManager
		                                .addCollection(collname, 210, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[21])) {
		                        collectionManager
		                                .addCollection(collname, 244, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    else if (collectiontype.equalsIgnoreCase(strings[1]) || collectiontype.equalsIgnoreCase(strings[54])) {
		                        collectionManager
		                                .addCollection(collname, 242, 101, language,
		                                        "", "", encryption,pubcollection,ragEnabled,kgEnabled);

		                        isCollectionAdded = true;
		                    }
		                    if(isCollectionAdded){
		                        statusCode = 5000;
		                        success = true;
		                        String ragLabel = "";
		                        String kgLabel = "";
		                        if (ragEnabled) {
		                            ragLabel = strings[19];
		                        }
		                        if (kgEnabled) {
		                            kgLabel = strings[41];
		                        }
		                        message = strings[55] + collname + strings[27] + collectiontype + ragLabel + kgLabel;
		                    } else {
		                        statusCode = 5001;
		                        message = strings[56] + collectiontype + strings[32];
		                    }
		                } catch (CollectionException e) {
		                    statusCode = 5002;
		                    message = strings[35];
		                    logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
		                }
		            }
		            else {
		                statusCode = 5001;
		                message = strings[55] + collname + strings[7];
		            }
		        }
		        restCollectionResponse.setStatusCode(statusCode);
		        restCollectionResponse.setMessage(message);
		        restCollectionResponse.setSuccess(success);
		        return Response.status(200).entity(restCollectionResponse).build();
		    }
		}
		message = strings[16];
		restCollectionResponse.setStatusCode(statusCode);
		restCollectionResponse.setMessage(message);
		restCollectionResponse.setSuccess(success);
		return Response.status(200).entity(restCollectionResponse).build();
	}
	
	/**
	 * Deletes a collection using rest json.
	 * 
	 * @param postParams
	 * @return
	 */
	public static Response deleteCollection(String postParams)  {
		String key = CommonResponse.getControlKey();
		boolean success = false;
		int statusCode = 0;
		String message = strings[15];
		CommonResponse restCollectionResponse = new CommonResponse();
		CollectionItem collitem = parseCollectionItem(postParams);
		if(key!=null){
		    if (collitem == null) {
		        statusCode = 5002;
		    } else {
		        String apikey = collitem.getApikey();
		        statusCode = Validator.validateApikey(apikey);
		        if (statusCode != 600) {
		            message = strings[3];
		            statusCode = 601;
		            restCollectionResponse.setMessage(message);
		            restCollectionResponse.setStatusCode(statusCode);
		            return Response.status(200).entity(restCollectionResponse).build();
		        }
		        String collname = collitem.getColname();
		        if(StringUtils.isNotBlank(collname)){
		            CollectionManager collectionManager = CollectionManager.getInstance();
		            int colid = collectionManager.getCollectionID(collname);
		            boolean iscollectionexist = collectionManager.isCollectionExist(colid);
		            if(iscollectionexist){
		                try {
		                    collectionManager.deleteCollection(colid, null);
		                    statusCode = 50003;
		                    success=true;
		                    message = strings[18] + collname + strings[40];

		                } catch (CollectionException e) {
		                    statusCode = 5002;
		                    message = strings[69];
		                    logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
		                }
		            }
		            else {
		                statusCode = 50004;
		                message = strings[55] + collname + strings[52];
		            }
		        }
		        else {
		            statusCode = 5002;
		            message = strings[11];
		        }
		    }
		}
		restCollectionResponse.setStatusCode(statusCode);
		restCollectionResponse.setMessage(message);
		restCollectionResponse.setSuccess(success);
		Response response = Response.status(200).entity(restCollectionResponse).build();
		if(SBLogger.getStrings() == null){
		    CommonResponse.setControlKey("");
		}
		return response;
	}
	
	/**
	 * Retrieves all collections using collection name
	 * 
	 * @param postParams
	 * @return
	 */
	public static Response listCollection(String postParams)  {
		String key= CommonResponse.getControlKey();
		Response response =null;
		ObjectMapper mapper = new ObjectMapper();
		Map<String, String> jsonMap = null;
		try {
			jsonMap = mapper.readValue(postParams, new StringMapTypeReference());
			String apikeyAdd = jsonMap.get(strings[6]);
			String colName = jsonMap.get(strings[58]);
			String message = apikeyAdd;
			int statusCode = 0;
			if(key!=null){
			    statusCode = Validator.validateApikey(apikeyAdd);
			    if (statusCode != 600) {
			        message = strings[77];
			    }
			}
			if (key != null && statusCode == 600) {
			    JsonObject jsonObject = new JsonObject();
			    ArrayList<CollectionView> collections = CollectionManager.getInstance().getCollections();
			    if(colName!= null && !colName.isEmpty()){
			        for (CollectionView collection : collections) {
			            if(colName.equalsIgnoreCase(collection.getCollectionName())){
			                jsonObject.add(collection.getCollectionName(), new JsonPrimitive(collection.getCollectionID()));
			            }
			        }
			    }
			    else {
			        for (CollectionView collection : collections) {
			            jsonObject.add(collection.getCollectionName(), new JsonPrimitive(collection.getCollectionID()));
			        }
			    }
			    response = Response.status(200).entity(jsonObject.toString()).build();
			} else {
			    response = APIUtils.getResponse(message, 601);
			}
		} catch (IOException e) {
			response = APIUtils.getResponse(strings[65] + e.getLocalizedMessage(), 70020);
		}

		return response;
	}
	
	/**
	 * Retrieves all collections using API key.
	 * 
	 * @param postParams
	 * @return
	 */
	public static Response listAllCollections(String postParams, HttpRequest request)  {
		String key= CommonResponse.getControlKey();
		CollectionServices collectionServices = null;
		try {
			collectionServices = new CollectionServices();
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String,Object> postDataMap = objectMapper.readValue(postParams, Map.class);
			String apikey = (String)postDataMap.get(strings[57]);
			String type = (String)postDataMap.get(strings[47]);
			int statusCode = Validator.validateApikey(apikey);
			if (key==null){
			    return Response.status(statusCode)
			            .entity(new CommonResponse(1111, strings[2]))
			            .build();
			}
			if (statusCode != 600) {
			    return Response.status(401)
			            .entity(new CommonResponse(1111, strings[2]))
			            .build();
			}
			List<Object> collections = new ArrayList();
			boolean hasMorePages = true;
			int page = 1;

			while (hasMorePages) {
				try {
					Response response = collectionServices.listCollections(page, type);
					CollectionListItem listResponse = null;
					if(response.getStatus() == 200) {
						listResponse = (CollectionListItem) response.getEntity();
					}else{
						return response;
					}
					collections.addAll(listResponse.getCollectionItem());
					hasMorePages = listResponse.getCurrentPage() < listResponse.getLastPage();
					page++;
				} catch (DalteRiaException e) {
					return Response.status(500)
							.entity(new CommonResponse(1112, strings[49] + e.getMessage()))
							.build();
				}
			}

			ObjectNode result = new ObjectMapper().createObjectNode();
			result.put(strings[62], collections.size());
			result.set(strings[33], objectMapper.valueToTree(collections));
			return Response.status(Response.Status.OK)
					.entity(result.toString())
					.build();
		} catch (Exception e) {
			return Response.status(500)
					.entity(new CommonResponse(1113, strings[72] + e.getMessage()))
					.build();
		}
	}
	
	/**
	 * Retrieve status of collections using collection ids or names.
	 * 
	 * @param postParams
	 * @return
	 */

	public static Response listCollectionsStatus(String postParams)  {
		String key = CommonResponse.getControlKey();
		Response response = null;
		ObjectMapper objectMapper = new ObjectMapper();
		int status = 200;
		try{
			Map<String,Object> postDataMap = objectMapper.readValue(postParams, new ObjectMapTypeReference());
			String apikeyAdd = String.valueOf(postDataMap.get(RestCollectionImpl.strings[57]));
			if(key!=null){
				int statusCode1 = Validator.validateApikey(apikeyAdd);

				if (statusCode1 != 600) {
					String message = RestCollectionImpl.strings[3];
					return APIUtils.getResponse(message, 601);
				}
				apikeyAdd = RestCollectionImpl.strings[24];
			}
			HazelcastInstance hazelcastInstance = Hazelcast.getHazelcastInstanceByName(apikeyAdd);
			IMap<Integer, com.dalteria.api.web.ui.collection.CollectionItem> collections = hazelcastInstance.getMap(RestCollectionImpl.strings[28]);
			Map<String, com.dalteria.api.web.ui.collection.CollectionItem> collectionsMap = new HashMap<String, com.dalteria.api.web.ui.collection.CollectionItem>();
			ArrayList<Object> collectionStatusItems = new ArrayList<Object>();
			Map<String, Object> jsonMap;
			Map<String,Object> postData = objectMapper.readValue(postParams, new ObjectMapTypeReference());
			ArrayList<Integer> collectionIds = (ArrayList<Integer>)postData.get(RestCollectionImpl.strings[23]);
			ArrayList<String>  collectionNames= (ArrayList<String>)postData.get(RestCollectionImpl.strings[5]);
			for (Iterator iterator = collections.values().iterator(); iterator.hasNext(); ) {
				com.dalteria.api.web.ui.collection.CollectionItem colitem = (com.dalteria.api.web.ui.collection.CollectionItem) iterator.next();
				collectionsMap.put(colitem.getName(), colitem);
				if(key==null){
					break;
				}
			}
			if(key!=null && collectionIds!= null && collectionIds.size()>0) {
				for (Integer id : collectionIds) {
					if(collections.containsKey(id)) {
						jsonMap = new HashMap<String, Object>();
						Map<String, Object> message = new HashMap<String, Object>();
						message.put(RestCollectionImpl.strings[12], collections.get(id).getCrawlStatus());
						message.put(RestCollectionImpl.strings[80], RestCollectionImpl.strings[81]);
						message.put(RestCollectionImpl.strings[43], String.valueOf(collections.get(id).getId()));
						message.put(RestCollectionImpl.strings[61], String.valueOf(collections.get(id).getName()));
						jsonMap.put(String.valueOf(collections.get(id).getId()), message);
						collectionStatusItems.add(jsonMap);
					}else {
						jsonMap = new HashMap<String, Object>();
						Map<String, Object> message = new HashMap<String, Object>();
						message.put(RestCollectionImpl.strings[80], RestCollectionImpl.strings[42]);
						message.put(RestCollectionImpl.strings[34], RestCollectionImpl.strings[13]);
						jsonMap.put(String.valueOf(id), message);
						collectionStatusItems.add(jsonMap);
					}
				}
			}
			else if(key!=null && collectionNames!= null && collectionNames.size()>0){
				for (String name : collectionNames) {
					if(collectionsMap.containsKey(name)) {
						jsonMap = new HashMap<String, Object>();
						Map<String, Object> message = new HashMap<String, Object>();
						message.put(RestCollectionImpl.strings[10], collectionsMap.get(name).getCrawlStatus());
						message.put(RestCollectionImpl.strings[80], RestCollectionImpl.strings[31]);
						message.put(RestCollectionImpl.strings[51], String.valueOf(collectionsMap.get(name).getId()));
						message.put(RestCollectionImpl.strings[8], String.valueOf(collectionsMap.get(name).getName()));
						jsonMap.put(String.valueOf(collectionsMap.get(name).getName()), message);
						collectionStatusItems.add(jsonMap);
					}
					else {
						jsonMap = new HashMap<String, Object>();
						Map<String, Object> message = new HashMap<String, Object>();
						message.put(RestCollectionImpl.strings[80], RestCollectionImpl.strings[14]);
						message.put(RestCollectionImpl.strings[36], RestCollectionImpl.strings[20]);
						jsonMap.put(String.valueOf(name), message);
						collectionStatusItems.add(jsonMap);
					}
				}
			}
			else {
				Collection<?> statusSource;
				if(key!=null){
					statusSource = collections.values();
				} else {
					// without the control key the requested list itself is read as collection items
					statusSource = collectionsMap.isEmpty() ? collectionIds : collectionNames;
				}
				for (Object value : statusSource){
					com.dalteria.api.web.ui.collection.CollectionItem item = (com.dalteria.api.web.ui.collection.CollectionItem) value;
					jsonMap = new HashMap<String, Object>();
					Map<String, Object> message = new HashMap<String, Object>();
					message.put(RestCollectionImpl.strings[10], item.getCrawlStatus());
					message.put(RestCollectionImpl.strings[80], RestCollectionImpl.strings[31]);
					message.put(RestCollectionImpl.strings[51], String.valueOf(item.getId()));
					message.put(RestCollectionImpl.strings[8], String.valueOf(item.getName()));
					jsonMap.put(String.valueOf(item.getId()), message);
					collectionStatusItems.add(jsonMap);
					if(key==null){
						return Response.status(1).entity(collectionStatusItems).build();
					}
				}
			}
			response = Response.status(status).entity(collectionStatusItems).build();
		}catch (Exception e) {
			String message= e.getLocalizedMessage();
			return APIUtils.getResponse(RestCollectionImpl.strings[22] + message, 70020);
		}
		return response;
	}


	/** Index of the Smart FAQs, which {@link #getSmartFAQByUrl} searches. */
	public static String getSmartFAQIndex() {
		return strings[78];
	}

	public static Response getSmartFAQByUrl(String postParams) {
		int status = 200;
		List<Map<String, Object>> collectionFaqs = new ArrayList<Map<String, Object>>();
		String key = CommonResponse.getControlKey();
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String,Object> postData = null;
		try {
			postData = objectMapper.readValue(postParams, new ObjectMapTypeReference());
			String apikey = String.valueOf(postData.get(RestCollectionImpl.strings[57]));
			if(key!=null){
				int statusCode = Validator.validateApikey(apikey);
				if (statusCode != 600) {
					String message = RestCollectionImpl.strings[3];
					return APIUtils.getResponse(message, 601);
				}
				apikey = (String) postData.get(RestCollectionImpl.strings[63]);
			}
			String url = apikey;
			MatchPhraseQueryBuilder queryBuilder = QueryBuilders.matchPhraseQuery(RestCollectionImpl.strings[59], url);
			SearchRequest sr = new SearchRequest(RestCollectionImpl.strings[78]);
			SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
			searchSourceBuilder.query(queryBuilder);
			sr.source(searchSourceBuilder);
			SearchResponse searchResponse =SearchClientFactory.getClient().getClient().search(sr, RequestOptions.DEFAULT);
			TotalHits totalHits = searchResponse.getHits().getTotalHits();
			if(key==null || totalHits != null) {
				long val = Long.valueOf(totalHits.value);
				if(val>0) {
					SearchHit[] hits = searchResponse.getHits().getHits();
					for (SearchHit hit : hits) {
						Map<String, Object> jsonMap = new HashMap<String, Object>();
						Map<String, Object> sourceMap = hit.getSourceAsMap();
						String question =  sourceMap.get(SmartFAQConstants.FIELDS.question.toString()).toString();
						String answer =  sourceMap.get(SmartFAQConstants.FIELDS.answer.toString()).toString();
						String upvote = sourceMap.get(SmartFAQConstants.FIELDS.upvote.toString()).toString();
						String downvote = sourceMap.get(SmartFAQConstants.FIELDS.downvote.toString()).toString();
						String collection = sourceMap.get(SmartFAQConstants.FIELDS.collection.toString()).toString();

						jsonMap.put(RestCollectionImpl.strings[30], question);
						jsonMap.put(RestCollectionImpl.strings[74], collection);
						jsonMap.put(RestCollectionImpl.strings[67], answer);
						jsonMap.put(RestCollectionImpl.strings[76], upvote);
						jsonMap.put(RestCollectionImpl.strings[0], downvote);


						collectionFaqs.add(jsonMap);
						if(key!=null){
							continue;
						}else {
							break;
						}
					}
				}
			}
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
		return Response.status(status).entity(collectionFaqs).build();
	}



	/**
	 * Parses the collection item
	 * @param postParams
	 * @return
	 */
	private static CollectionItem parseCollectionItem(String postParams) {
		ObjectMapper mapper = new ObjectMapper();
		CollectionItem col = null;
		try {
			col = mapper.readValue(postParams, CollectionItem.class);
		} catch (JsonParseException e) {
			logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
		}catch (JsonMappingException e) {
			logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
		}
		return col;
	}
}
