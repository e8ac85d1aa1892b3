/*
 * Provides REST endpoints under /v1/collection/drive that store a Drive key file for a collection,
 * save its service-account and content-extraction settings, return those settings as JSON, and
 * test the connection. Each endpoint first calls CollectionSettingItem.getDecodeKeys and
 * CollectionManager.isCollectionExist, and does its main work only when the first returns null and
 * the collection exists. Upload and update write scanner settings through CollectionManager, then
 * call updateConfigFile and GoogleDriveCredentialsProvider.clearCache for that collection id, in
 * that order. Every key, pattern and message comes from the strings table, which the static
 * initializer fills before any endpoint can run.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.scanner.akka.business.googledrive.GoogleDriveCredentialsProvider;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.annotations.jaxrs.PathParam;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * RESTful WebService for Google Drive Settings 
 */

@Path("/v1/collection/drive")
public class GoogleDriveService {
	
	/**
	 * Accepts a multipart form with a file part and a collection id part, writes the file under
	 * the web-inf path, and records its path and a type value in the collection's scanner
	 * settings. The file suffix and type value are chosen by substring tests on the part's media
	 * type, and an unmatched type returns 50011 before anything is written. A missing part, a
	 * non-numeric id or an I/O failure reaches the catch, so the caller gets a DalteRiaException
	 * instead of a CommonResponse.
	 */
	@POST
    @Path("/upload")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.APPLICATION_JSON})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response keyFileUpload(MultipartFormDataInput input) throws DalteRiaException {
        CommonResponse cr = new CommonResponse();
        final int[] magic_numbers = CollectionSettingItem.getDecodeKeys();
        
        CollectionManager cm = CollectionManager.getInstance();
        Properties p= new Properties();
        try {
            Map<String, List<InputPart>> formDataMap = input.getFormDataMap();
			// Map.get returns null for an absent part, and files.get(0) then throws, which ends in
			// the catch below.
			List<InputPart> files = formDataMap.get(strings[46]);
			InputPart file = files.get(0);
			List<InputPart> id= formDataMap.get(strings[55]);
			InputPart idString = id.get(0);
			String body = idString.getBodyAsString();
			// parseInt throws NumberFormatException on a blank or non-numeric id body, which is
			// handled the same way.
			int cId=Integer.parseInt(body);
			boolean exist = cm.isCollectionExist(cId);
			if(magic_numbers == null && exist) {
	            MediaType mType = file.getMediaType();
	            // The file name depends only on the formatted collection id plus a fixed prefix
	            // and suffix, so each collection has a single key file name per type.
	            DecimalFormat format = new DecimalFormat(strings[67]);
	            String fileNo = format.format(cId);
	            String fileName = strings[8] + fileNo ;
	            
	            // Two media-type substrings select the first suffix and type value, and two others
	            // select the second pair.
	            if(mType.toString().contains(strings[68]) || mType.toString().contains(strings[44])){
	                fileName+= strings[38];
	                p.put(strings[71],strings[39]);
	            }else if (mType.toString().contains(strings[41]) || mType.toString().contains(strings[18])) {
	            	 fileName += strings[42];
		             p.put(strings[31],strings[13]);
	            }else {
	                cr.setStatusCode(50011);
	                cr.setMessage(strings[45]);
	                cr.setSuccess(false);
	                return Response.status(Response.Status.OK).entity(cr).build();
	            }
	            
	            File save = new File(CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + strings[12]);
	            // The whole upload is read into a byte array before writing, so its size is
	            // limited by available heap.
	            byte[] bytes = IOUtils.toByteArray(file.getBody(InputStream.class, null));
	           boolean filePath = save.exists();
	           if (!filePath) {
	        		// mkdir creates only the last path level, so the web-inf path above it must
	        		// already exist.
	        		save.mkdir();	
	        	}
	            File keyFile= new File(CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + strings[54] + File.separatorChar + fileName);
	            String keyFilePath= CollectionManager.getRealBasePath() + File.separatorChar + CollectionManager.getWebInfPath() + File.separatorChar + strings[54] + File.separatorChar + fileName;
	            // writeByteArrayToFile creates missing parent directories and replaces any earlier
	            // file with the same name for this collection.
	            FileUtils.writeByteArrayToFile(keyFile, bytes);
	            p.put(strings[19], keyFilePath);
	            // The scanner settings are updated before the config file is written, and the
	            // credential cache is cleared last, once the new path is stored.
	            cm.updateScannerSettings(cId, p);
				cm.updateConfigFile(cId);
				GoogleDriveCredentialsProvider.clearCache(cId);
	            cr.setStatusCode(200);
	            cr.setMessage(strings[56]);
	            cr.setSuccess(true);
			
			}else {
				// When getDecodeKeys returns non-null, only the success flag is set, and status
				// code and message are left unset.
				if (magic_numbers == null) {
					cr.setStatusCode(40010);
					cr.setMessage(strings[60]);
				}
				cr.setSuccess(false);
			}
           
        } catch (Exception e) {
            // Every failure inside the try is reported with the same fixed message.
            throw new DalteRiaException(strings[23]);
        }
        
        return Response.status(Response.Status.OK).entity(cr).build();
    }
    
    /**
     * Copies service-account id, user and app name from the request, keeps the stored key path and
     * type value, and saves them with five content flags as scanner settings, plus the logging
     * flag as a collection setting. Each flag that differs from its stored value is logged with
     * the request before it is saved. Everything is saved before the checks at the end, so a 5001x
     * status reports an incomplete configuration but does not undo the write.
     */
    @PUT
    @Path("/update-drive-setting")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN","MANAGER"})
    public Response googleDriveAPISettings(CollectionSettingItem item, @Context HttpRequest request) throws DalteRiaException {
    	final int[] magic_numbers = CollectionSettingItem.getDecodeKeys();
        CommonResponse cr = new CommonResponse();
        CollectionManager cm = CollectionManager.getInstance();
        int id = item.getId();
        Properties p = new Properties();
        boolean exist = cm.isCollectionExist(id);
        
        if (magic_numbers == null && exist) {
        	Collection collection = cm.getCollection(id);
        	
        	// getGoogleDrive and getCollectionHTMLSettings are used directly, so a body lacking
        	// either object throws NullPointerException, which this method does not catch.
        	ServiceAccountConfig serviceAccountConfig = item.getGoogleDrive();
			String service_account_id = serviceAccountConfig.getServiceAccount_id();
			String appName=serviceAccountConfig.getApp_name();
			String serviceAccountUser = serviceAccountConfig.getServiceAccount_user();
			
			// The key path and type value come from the stored settings, not the request, so only
			// the upload endpoint can change them.
			Properties properties = ConfigFile.getGoogleDriveSettings(item.getId());
			String filePath=properties.getProperty(strings[19]);
			String filename=properties.getProperty(strings[31]);
	    	
	    	p.put(strings[19], filePath);
	    	p.put(strings[52], service_account_id);
	    	p.put(strings[9], serviceAccountUser);
	    	p.put(strings[65], appName);
	    	p.put(strings[31], filename);
	    	
	        CollectionHtmlSettings collectionHTMLSettings = item.getCollectionHTMLSettings();
			// Flags are compared as text, case-insensitively, against the stored value, with a
			// table default when it is unset; for example, a request value of true against a
			// stored TRUE counts as unchanged and is not logged.
			Boolean autoRelevance = collectionHTMLSettings.isAutoRelevance();
			if (!String.valueOf(autoRelevance).equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[25], strings[14]))) {
				RestUIUtils.logParameterSetting(request, strings[66],
						collection.getScannerSettings().getProperty(strings[25], strings[14]),
						String.valueOf(autoRelevance), collection);
			}
	        p.put(strings[25], String.valueOf(autoRelevance));

			Boolean llmTitle = collectionHTMLSettings.isGenerateLLMTitle();
			if (!String.valueOf(llmTitle).equalsIgnoreCase(
					collection.getScannerSettings().getProperty(strings[57], strings[14]))) {
				RestUIUtils.logParameterSetting(request, strings[5],
						collection.getScannerSettings().getProperty(strings[57], strings[14]),
						String.valueOf(llmTitle), collection);
			}
	        p.put(strings[57], String.valueOf(llmTitle));

			Boolean llmDescription = collectionHTMLSettings.isGenerateLLMDescription();
			if (!String.valueOf(llmDescription).equalsIgnoreCase(
					collection.getScannerSettings().getProperty(strings[32], strings[14]))) {
				RestUIUtils.logParameterSetting(request, strings[48],
						collection.getScannerSettings().getProperty(strings[32], strings[14]),
						String.valueOf(llmDescription), collection);
			}
	        p.put(strings[32], String.valueOf(llmDescription));

			Boolean llmTopics = collectionHTMLSettings.isGenerateLLMTopics();
			if (!String.valueOf(llmTopics)
					.equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[43], strings[14]))) {
				RestUIUtils.logParameterSetting(request, strings[33],
						collection.getScannerSettings().getProperty(strings[43], strings[14]),
						String.valueOf(llmTopics), collection);
			}
	        p.put(strings[43], String.valueOf(llmTopics));

			Boolean imageDescription = collectionHTMLSettings.isGenerateImageDescription();
			if (!String.valueOf(imageDescription)
					.equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[73], strings[14]))) {
				RestUIUtils.logParameterSetting(request, strings[29],
						collection.getScannerSettings().getProperty(strings[73], strings[14]),
						String.valueOf(imageDescription), collection);
			}
	        p.put(strings[73], String.valueOf(imageDescription));

			List<String> allowedFormats = collectionHTMLSettings.getAllowedFormats();
			// The format list is stored only when image description is on, and Boolean.TRUE.equals
			// treats null as off. Entries are joined with no separator, so ["a", "b"] becomes
			// "ab", and a null or empty list stores a table default.
			if (Boolean.TRUE.equals(imageDescription)) {
				String formatString;
				if (allowedFormats == null || allowedFormats.isEmpty()) {
					formatString = strings[34];
				} else {
					formatString = String.join("", allowedFormats);
				}
		        p.put(strings[10],  formatString);
			}
			Boolean storeImages = collectionHTMLSettings.isStoreImages();
			if (!String.valueOf(storeImages)
					.equalsIgnoreCase(collection.getScannerSettings().getProperty(strings[37], strings[14]))) {
				RestUIUtils.logParameterSetting(request, strings[15],
						collection.getScannerSettings().getProperty(strings[37], strings[14]),
						String.valueOf(storeImages), collection);
			}
	        p.put(strings[37], String.valueOf(storeImages));
	        
	        // Logging is kept in the collection's general settings, so it is compared through
	        // getSettings and saved through updateCollectionSettings.
	        boolean logging = item.isLogging();
	        if (!String.valueOf(logging).equalsIgnoreCase(collection.getSettings().getOrDefault(strings[58], strings[14]).toString())) {
			RestUIUtils.logParameterSetting(request, strings[35], collection.getSettings()
					.getOrDefault(strings[58], strings[14]).toString(), String.valueOf(logging), collection);
			}
	        Properties property =new Properties();
	        
            property
            .setProperty(strings[58],String.valueOf(logging)); 
	    	// Collection settings, then scanner settings, are written before the config file is
	    	// regenerated, and the credential cache is cleared afterwards.
	    	cm.updateCollectionSettings(id, property);
    		cm.updateScannerSettings(id, p );
			cm.updateConfigFile(id);
			GoogleDriveCredentialsProvider.clearCache(id);
			
			// Only the first missing value is reported, checked in order: account id, app name,
			// user, key path.
			if (service_account_id==null||service_account_id.isEmpty()||service_account_id.equals("")) {
				cr.setStatusCode(50013);
				cr.setMessage(strings[50]);
				cr.setSuccess(false);
			}else if(appName==null||appName.isEmpty()||appName.equals("")) {
				cr.setStatusCode(50014);
				cr.setMessage(strings[72]);
				cr.setSuccess(false);
			}else if(serviceAccountUser==null||serviceAccountUser.isEmpty()||serviceAccountUser.equals("")) {
				cr.setStatusCode(50015);
				cr.setMessage(strings[22]);
				cr.setSuccess(false);
			}else if(filePath==null||filePath.equals("")) {
				cr.setStatusCode(50016);
				cr.setMessage(strings[0]);
				cr.setSuccess(false);
			}else {
				cr.setStatusCode(200);
				cr.setMessage(strings[36]);
				cr.setSuccess(true);
			}
        }else {
			if (magic_numbers == null) {
				cr.setStatusCode(40010);
				cr.setMessage(strings[60]);
			}
			cr.setSuccess(false);
		}
        return Response.status(Response.Status.OK).entity(cr).build();
    }

    /**
     * Returns a JSON string, not a CommonResponse, with an adapters object holding four stored
     * Drive values and seven scanner settings, plus the logging flag and a true success flag.
     * org.json's put removes a key when the value is null, so unset settings are missing from the
     * output rather than sent as null. On failure a false flag is written, with 40010 and a
     * message added only when getDecodeKeys returned null.
     */
    @GET
	@Path("/setting/{colId}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
	public Response getSettings(@PathParam("colId") int colId) {
		CollectionManager cm = CollectionManager.getInstance();
		JSONObject jsonObject = new JSONObject();
		final int[] magic_numbers = CollectionSettingItem.getDecodeKeys();
		JSONObject adaptersObject = new JSONObject();
		boolean bCollectionExist = cm.isCollectionExist(colId);
		 if (magic_numbers==null && bCollectionExist) {
		    	Collection  collection= cm.getCollection(colId);
		    	Properties googleDriveSettings = ConfigFile.getGoogleDriveSettings(colId);
		    	 String filePath = googleDriveSettings.getProperty(strings[70]);
		    	 String filename = googleDriveSettings.getProperty(strings[69]);
		    	 String keyFile = googleDriveSettings.getProperty(strings[6]);
		    	 String llmEndpoint = googleDriveSettings.getProperty(strings[24]);
			    
		    	adaptersObject.put(strings[16], filePath);
		        adaptersObject.put(strings[53], filename);
				adaptersObject.put(strings[19], keyFile);
				adaptersObject.put(strings[28], llmEndpoint);
		        
		        adaptersObject.put(strings[17], collection.getScannerSettings().get(strings[25]));
		        adaptersObject.put(strings[1], collection.getScannerSettings().get(strings[32]));
				adaptersObject.put(strings[40], collection.getScannerSettings().get(strings[57]));
				adaptersObject.put(strings[61], collection.getScannerSettings().get(strings[43]));
				adaptersObject.put(strings[3], collection.getScannerSettings().get(strings[73]));
				adaptersObject.put(strings[62], collection.getScannerSettings().get(strings[10]));
				adaptersObject.put(strings[21], collection.getScannerSettings().get(strings[37]));

				jsonObject.put(strings[27], collection.getSettings().getOrDefault(strings[58], strings[2]));
				
				jsonObject.put(strings[64], adaptersObject);
				jsonObject.put(strings[4], true);
				return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
		    }
		    else if (magic_numbers == null) {
		    	jsonObject.put(strings[7], 40010);
	 		    jsonObject.put(strings[47], strings[26]);
		    }
		 jsonObject.put(strings[20], false);
		return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
		
	}


	/**
	 * Tests only when the stored account id, app name and key path are non-blank and the key file
	 * exists; otherwise it returns 50013. validateAccountId runs first, and verifyConnection runs
	 * only if it returns true. A false result gives 50017, and any exception gives 50012 with
	 * describeError's text appended to a fixed prefix.
	 */
	@GET
    @Path("/test/{colId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response testDriveConnection(@PathParam("colId") int colId) throws DalteRiaException {
    	final int[] magic_numbers = CollectionSettingItem.getDecodeKeys();
		CommonResponse cr= new CommonResponse();
    	CollectionManager cm = CollectionManager.getInstance();
    	
    	boolean bCollectionExist = (cm.isCollectionExist(colId));
		if (magic_numbers == null && bCollectionExist) {
			Properties googleDriveSettings = ConfigFile.getGoogleDriveSettings(colId);
			String serviceAccountId = googleDriveSettings.getProperty(strings[52]);
			String appName = googleDriveSettings.getProperty(strings[65]);
			String filePath = googleDriveSettings.getProperty(strings[19]);
	       
            if(serviceAccountId == null || serviceAccountId.trim().isEmpty()
            		|| appName == null || appName.trim().isEmpty()
            		|| filePath == null || filePath.trim().isEmpty()
            		|| !(new File(filePath).exists())){
            	cr.setStatusCode(50013);
        		cr.setMessage(strings[59]);
        		cr.setSuccess(false);
            }else {
            try {
	            boolean testResult=GoogleDriveCredentialsProvider.validateAccountId(colId);
           	if(testResult) {
           		GoogleDriveCredentialsProvider.verifyConnection(colId);
        		cr.setStatusCode(200);
        		cr.setMessage(strings[30]);
        		cr.setSuccess(true);
           	}else {
        		cr.setStatusCode(50017);
        		cr.setMessage(strings[63]);
        		cr.setSuccess(false);
           	}
            } catch (Exception e) {
            	cr.setStatusCode(50012);
            	String describeError = describeError(e);
    			cr.setMessage(strings[49]+describeError);
        		cr.setSuccess(false);
            } finally {
            	// clearCache runs on every outcome of the try, including a thrown exception.
            	GoogleDriveCredentialsProvider.clearCache(colId);
            }
       }
			
		}else {
			if (magic_numbers == null) {
				cr.setStatusCode(40010);
				cr.setMessage(strings[60]);
			}
			cr.setSuccess(false);
		}

		return Response.status(Response.Status.OK).entity(cr).build();
    }
    /**
     * Follows the cause chain to its deepest link and turns it into text: the simple class name if
     * its message is blank, else the JSON field that extractMessage finds, else the raw message.
     * When getDecodeKeys returns non-null, only the direct cause, or e itself, is used, and its
     * message may be null.
     */
    private static String describeError(Throwable e) {
    	final int[] magic_numbers = CollectionSettingItem.getDecodeKeys();
        Throwable cause = e;
        if (magic_numbers != null) {
            // Only the direct cause is consulted here.
            return (e.getCause() != null ? e.getCause() : e).getMessage();
        }
        // The cause != self test stops the walk at a throwable that lists itself as its own cause.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }

        String message = cause.getMessage();
        // For example, a root NullPointerException with no message yields "NullPointerException".
        if (message == null || message.trim().isEmpty()) {
            return cause.getClass().getSimpleName();
        }

        String extracted = extractMessage(message);
        if (extracted != null) {
            return extracted;
        }
        return message;
    }

    /**
     * Parses the text from the first '{' onward as a JSON object, which suits messages that put a
     * JSON body after a text prefix. If one table key is present, the value under another table
     * key is returned. Any failure to parse, or a missing or non-string value that makes getString
     * throw, ends in the catch and yields null, so the caller falls back to the whole message.
     */
    private static String extractMessage(String message) {
    	final int[] magic_numbers = CollectionSettingItem.getDecodeKeys();
        int brace = message.indexOf('{');
        if (brace < 0) {
            return null;
        }
        try {
            JSONObject body = new JSONObject(message.substring(brace));
            if (magic_numbers != null) {
                return body.getString(strings[11]);
            }
            if (body.has(strings[11])) {
                return body.getString(strings[51]);
            }
        } catch (Exception ignored) {
            // The message was not machine-readable.
        }
        return null;
    }

	/**
	 * Holds every key, pattern and message the endpoints use, looked up by index; the static block
	 * assigns it once.
	 */
	private static final String strings[];

	// Decodes the string table used by this class.
	static {
		String[] decoded = new String[74];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		// Each entry's length is stored as a single char before it; the first length of each block
		// is set in code, and later ones are read from the text.
		char chunkLength = '\u001a';
		int position = -1;
		int mask = 62;
		boolean secondBlock = false;
		while (true) {
			position++;
			// position is advanced first to skip past the length char, then the next chunkLength
			// chars form one entry.
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int key;
				// Each char is XORed with mask ^ key, where the key repeats every seven chars by
				// index; for example, index 9 gives 9 % 7 = 2, key 1, and with mask 62 the value
				// 63.
				switch (index % 7) {
					case 0:
						key = 100;
						break;
					case 1:
						key = 82;
						break;
					case 2:
						key = 1;
						break;
					case 3:
						key = 72;
						break;
					case 4:
						key = 41;
						break;
					case 5:
						key = 8;
						break;
					default:
						key = 108;
						break;
				}
				chars[index] = (char) (chars[index] ^ (mask ^ key));
			}
			// intern makes each entry the same instance as an equal string literal.
			decoded[count++] = new String(chars).intern();
			// If this entry ended before the end of the block, the char now at position is the
			// next entry's length; otherwise the block is done.
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// The second block reruns the same loop with its own text, first length and mask, and
			// the flag stops the loop after it.
			encoded = "";
			encodedLength = ""
					.length();
			chunkLength = ' ';
			position = -1;
			mask = 39;
			secondBlock = true;
		}
		// Entries are written in order into a fixed 74-slot array, so strings[i] is the i-th entry
		// across both blocks.
		strings = decoded;
	}
}
