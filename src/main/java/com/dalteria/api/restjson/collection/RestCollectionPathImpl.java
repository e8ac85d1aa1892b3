/*
 * Handles REST requests that change a search collection's crawl paths, index and crawler settings,
 * schedules, and index actions. Each public method parses a JSON body with Jackson into a request
 * item. It then runs the same gate: a non-empty collection name, an API key that Validator reports
 * as 600, and a non-zero id from the CollectionManager singleton. Only after that gate does it
 * write through CollectionManager. Every response built here uses HTTP 200, and the outcome is
 * carried in the body's status code, message and success flag. All keys and messages come by index
 * from lookupTable, which the static initializer fills once before any method runs. updateSettings
 * first checks the request with collectSettingChanges and only then writes collection settings,
 * scanner settings and the config file, in that order.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.api.restjson.Validator;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scheduler.Schedule;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RestCollectionPathImpl {
   /**
    * Each of these constants is set in the static block from one fixed slot of the decoded table.
    * The methods below mostly read the same slots through lookupTable directly, so descriptionKey
    * and lookupTable[7], for example, hold the same string.
    */
   private static final String requestFailedMessage;
   private static final String formValueKey;
   private static final String formNameKey;
   private static final String formActionKey;
   private static final String formUrlKey;
   private static final String proxyUsernameKey;
   private static final String proxyPasswordKey;
   private static final String validationStatusKey;
   private static final String invalidApikeyMessage;
   private static final String missingCollectionNameMessage;
   private static final String collectionNotFoundMessage;
   private static final String defaultFlagValue;
   private static final String stemmingKey;
   private static final String spellingKey;
   private static final String sentimentKey;
   private static final String entityKey;
   private static final String entityLibKey;
   private static final String defaultEntityLib;
   private static final String descriptionKey;
   private static final String maxDocAgeKey;
   private static final String maxDocSizeKey;
   private static final String spiderMaxDepthKey;
   private static final String spiderDelayKey;
   private static final String refererKey;
   private static final String userAgentKey;
   private static final String ignoreRobotsKey;
   private static final String followRedirectsKey;
   private static final String basicAuthPasswordKey;
   private static final String basicAuthUsernameKey;
   private static final String proxyServerUrlKey;
   private static final String indexScheduleKey;
   private static final String clearScheduleKey;
   /**
    * Obtained in the static block from slot 74 of the table, so it exists before any request
    * method can log.
    */
   private static SBLogger logger;
   /**
    * Holds the 156 decoded strings. Every key and message in this class is addressed by its index
    * here, so the order of entries is a contract with all the code below.
    */
   private static final String[] lookupTable;

   static {
      // Decodes the string table used for keys and messages
      String[] table = new String[156];
      // Counts decoded entries and gives the next free slot in table, so entries land in the order
      // their chunks appear.
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      // The first chunk's length is given here. After each chunk, the character at the following
      // position supplies the length of the next one.
      char chunkLength = '\b';
      int position = -1;

      decode:
      while(true) {
         // Key used while decoding the first source. The second source switches to a different key
         // further down.
         int key = 34;
         ++position;
         String chunk = encoded.substring(position, position + chunkLength);
         // -1 marks the first source and selects the default branch of the switch below. 0 marks
         // the second source.
         int stage = -1;

         while(true) {
            int currentStage = stage;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int charIndex = 0;

            while(true) {
               if(charCount <= charIndex) {
                  // Interning lets equal decoded entries share one String instance.
                  String value = new String(chars).intern();
                  // The first source falls through to default, and the second uses case 0. Either
                  // one stores the decoded value, then either reads the next chunk length or
                  // reacts to its input running out.
                  switch(currentStage) {
                  case 0:
                     table[count++] = value;
                     // When the second source has more data, the next length is read and the
                     // switch breaks to the chunk-reading step below. When it runs out, the whole
                     // decode loop ends.
                     if((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        break;
                     }

                     break decode;
                  default:
                     table[count++] = value;
                     // When the first source has more data, decoding restarts at the outer label
                     // with key 34.
                     if((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        continue decode;
                     }

                     // The first source is exhausted, so the state is reset to read the second
                     // source with a starting chunk length of 16 and position -1.
                     encoded = "";
                     encodedLength = "".length();
                     chunkLength = '\u0010';
                     position = -1;
                     break;
                  }

                  // Shared step for the second source: set its key, skip the length character and
                  // cut the next chunk before looping again.
                  key = 67;
                  ++position;
                  chunk = encoded.substring(position, position + chunkLength);
                  stage = 0;
                  break;
               }

               char current = chars[charIndex];
               int mask;
               // The mask cycles through seven values by character position, so characters 0 and 7
               // of a chunk use the same mask.
               switch(charIndex % 7) {
               case 0:
                  mask = 96;
                  break;
               case 1:
                  mask = 69;
                  break;
               case 2:
                  mask = 43;
                  break;
               case 3:
                  mask = 86;
                  break;
               case 4:
                  mask = 3;
                  break;
               case 5:
                  mask = 44;
                  break;
               default:
                  mask = 113;
                  break;
               }

               // Each character is XORed once with the combined key and mask. Applying the same
               // XOR again would give back the encoded character.
               chars[charIndex] = (char)(current ^ (key ^ mask));
               ++charIndex;
            }
         }
      }

      lookupTable = table;
      basicAuthPasswordKey = table[102];
      defaultEntityLib = table[139];
      sentimentKey = table[124];
      requestFailedMessage = table[86];
      followRedirectsKey = table[114];
      collectionNotFoundMessage = table[138];
      maxDocAgeKey = table[151];
      formUrlKey = table[0];
      defaultFlagValue = table[30];
      clearScheduleKey = table[119];
      spiderMaxDepthKey = table[38];
      proxyUsernameKey = table[127];
      invalidApikeyMessage = table[120];
      formActionKey = table[118];
      userAgentKey = table[5];
      entityKey = table[101];
      spiderDelayKey = table[55];
      stemmingKey = table[32];
      maxDocSizeKey = table[48];
      formValueKey = table[1];
      proxyPasswordKey = table[106];
      proxyServerUrlKey = table[61];
      refererKey = table[115];
      formNameKey = table[141];
      entityLibKey = table[129];
      missingCollectionNameMessage = table[67];
      ignoreRobotsKey = table[31];
      indexScheduleKey = table[73];
      descriptionKey = table[7];
      spellingKey = table[27];
      basicAuthUsernameKey = table[44];
      validationStatusKey = table[37];
      // Runs last because it reads lookupTable, which is only assigned on the line above it.
      logger = LogManager.getLogger(lookupTable[74]);
   }

   /**
    * Sets root URLs, allowed paths, disallowed paths and allowed formats for one collection. Only
    * Jackson and IO failures are caught. They are logged, and the response as built so far is
    * returned. Any other runtime exception leaves this method.
    */
   public static Response pathSettings(String json) {
      CommonResponse response = new CommonResponse();
      ObjectMapper mapper = new ObjectMapper();

      try {
         CollectionPathItem item = (CollectionPathItem)mapper.readValue(json, CollectionPathItem.class);
         String colname = item.getColname();
         // A null or empty name stops the request with status 5002 before the API key is checked.
         if(colname == null || colname.isEmpty()) {
            response.setMessage(lookupTable[67]);
            response.setStatusCode(5002);
            return Response.status(200).entity(response).build();
         }

         // Validator signals an acceptable key with 600. Any other value is reported as 601 and
         // nothing is changed.
         int apikeyStatus = Validator.validateApikey(item.getApikey());
         if(apikeyStatus != 600) {
            response.setMessage(lookupTable[120]);
            response.setStatusCode(601);
            return Response.status(200).entity(response).build();
         }

         CollectionManager instance = CollectionManager.getInstance();
         // An id of 0 means the name matched no collection, which gives status 50007.
         int collectionID = instance.getCollectionID(colname);
         if(collectionID == 0) {
            response.setMessage(lookupTable[138]);
            response.setStatusCode(50007);
            return Response.status(200).entity(response).build();
         }

         List rooturls = item.getRooturls();
         // Only non-empty lists are written. A null or empty list leaves that setting as it was,
         // so a request cannot clear a list through this method.
         if(rooturls != null && rooturls.size() > 0) {
            instance.updateCollection(collectionID, lookupTable[53], (ArrayList)rooturls);
         }

         List allowpaths = item.getAllowpaths();
         if(allowpaths != null && allowpaths.size() > 0) {
            instance.updateCollection(collectionID, lookupTable[12], (ArrayList)allowpaths);
         }

         List disallowpaths = item.getDisallowpaths();
         if(disallowpaths != null && disallowpaths.size() > 0) {
            instance.updateCollection(collectionID, lookupTable[41], (ArrayList)disallowpaths);
         }

         List allowformat = item.getAllowformat();
         if(allowformat != null && allowformat.size() > 0) {
            // Formats are stored uppercased, so "pdf" and "PDF" become the same entry "PDF".
            List upperFormats = new ArrayList<>();
            for(String format : (List<String>)allowformat) {
               upperFormats.add(format.toUpperCase());
            }

            instance.updateCollection(collectionID, lookupTable[99], (ArrayList)upperFormats);
         }

         // Success is reported only after all four optional updates have run without throwing.
         response.setMessage(lookupTable[103]);
         response.setStatusCode(50005);
         response.setSuccess(true);
      } catch (JsonParseException e) {
         logger.errorWithClassInfo("", e, false, RestCollectionPathImpl.class);
      } catch (JsonMappingException e) {
         logger.errorWithClassInfo("", e, false, RestCollectionPathImpl.class);
      } catch (IOException e) {
         logger.errorWithClassInfo("", e, false, RestCollectionPathImpl.class);
      }

      return Response.status(200).entity(response).build();
   }

   /**
    * Validates and applies index, text analytics, crawler, authentication, proxy and form-login
    * settings for one collection. Any exception after parsing is caught and reported as the
    * generic failure message with status 50007.
    */
   public static Response updateSettings(String json) {
      CommonResponse response = new CommonResponse();
      ObjectMapper mapper = new ObjectMapper();

      try {
         CollectionSettingsItem item = (CollectionSettingsItem)mapper.readValue(json, CollectionSettingsItem.class);
         String colname = item.getColname();
         if(colname == null || colname.isEmpty()) {
            response.setMessage(lookupTable[67]);
            response.setStatusCode(5002);
            return Response.status(200).entity(response).build();
         }

         int apikeyStatus = Validator.validateApikey(item.getApikey());
         if(apikeyStatus != 600) {
            response.setMessage(lookupTable[120]);
            response.setStatusCode(601);
            return Response.status(200).entity(response).build();
         }

         CollectionManager instance = CollectionManager.getInstance();
         int collectionID = instance.getCollectionID(colname);
         if(collectionID == 0) {
            response.setMessage(lookupTable[138]);
            response.setStatusCode(50007);
            return Response.status(200).entity(response).build();
         }

         // A collection with no root URLs is rejected with 6001 before any validation or write
         // happens.
         ArrayList rootURLs = instance.getCollection(collectionID).getRootURLs();
         if(rootURLs.isEmpty()) {
            response.setMessage(lookupTable[79]);
            response.setStatusCode(6001);
            return Response.status(200).entity(response).build();
         }

         // The returned map carries status 0 when validation found errors. Any other value,
         // including a missing key that defaults to -1, lets the update go ahead.
         Map settingChanges = collectSettingChanges(item);
         if(((Integer)settingChanges.getOrDefault(lookupTable[37], Integer.valueOf(-1))).intValue() == 0) {
            CommonResponseWithInfo info = new CommonResponseWithInfo();
            info.setStatusCode(6002);
            info.setMessage(lookupTable[136]);
            // The error details from validation go back in the info field, so the caller sees
            // which values were rejected.
            info.setInfo((Map)settingChanges.get(lookupTable[144]));
            return Response.status(200).entity(info).build();
         }

         // Fetched again from CollectionManager.getInstance(). Here it is only used to reach the
         // AES algorithm for password encryption.
         CollectionManager manager = CollectionManager.getInstance();
         // Each option is set either to the supplied value or, when it is absent, to a default
         // slot. Flag values are lowercased before storing, so "TRUE" is stored as "true".
         Properties settings = new Properties();
         if(item.getBoost() != null) {
            // Boost is stored as given. collectSettingChanges has already limited it to 0 through
            // 9999 when it is present.
            settings.setProperty(lookupTable[17], String.valueOf(item.getBoost()));
         } else {
            settings.setProperty(lookupTable[87], "");
         }

         if(item.getKeywordInContext() != null) {
            settings.setProperty(lookupTable[128], String.valueOf(item.getKeywordInContext()).toLowerCase());
         } else {
            settings.setProperty(lookupTable[135], lookupTable[123]);
         }

         // Logging has no default branch, so omitting it writes nothing for that key.
         if(item.getLogging() != null) {
            settings.setProperty(lookupTable[62], String.valueOf(item.getLogging()).toLowerCase());
         }

         if(item.getRemoveDuplicates() != null) {
            settings.setProperty(lookupTable[122], String.valueOf(item.getRemoveDuplicates()).toLowerCase());
         } else {
            settings.setProperty(lookupTable[155], lookupTable[121]);
         }

         if(item.getStemming() != null) {
            settings.setProperty(lookupTable[85], String.valueOf(item.getStemming()).toLowerCase());
         } else {
            settings.setProperty(lookupTable[32], lookupTable[30]);
         }

         if(item.getSpelling() != null) {
            settings.setProperty(lookupTable[91], String.valueOf(item.getSpelling()).toLowerCase());
         } else {
            settings.setProperty(lookupTable[27], lookupTable[30]);
         }

         AnalysisSettings textAnalytics = item.getTextAnalytics();
         // When text analytics is supplied, each flag is lowercased with a default slot, and the
         // field and model names are kept as given with "" as the default. When it is absent, all
         // eight keys get their defaults.
         if(textAnalytics != null) {
            String sentiment = textAnalytics.getSentiment();
            String sentimentField = textAnalytics.getSentimentField();
            String entity = textAnalytics.getEntity();
            String entityField = textAnalytics.getEntityField();
            String entityLib = textAnalytics.getEntityLib();
            String deeplearning = textAnalytics.getDeeplearning();
            String deeplearningModel = textAnalytics.getDeeplearningModel();
            String deeplearningField = textAnalytics.getDeeplearningField();
            settings.setProperty(lookupTable[13], sentiment != null?sentiment.toLowerCase():lookupTable[30]);
            settings.setProperty(lookupTable[126], sentimentField != null?sentimentField:"");
            settings.setProperty(lookupTable[72], entity != null?entity.toLowerCase():lookupTable[30]);
            settings.setProperty(lookupTable[63], entityField != null?entityField:"");
            settings.setProperty(lookupTable[46], entityLib != null?entityLib.toLowerCase():lookupTable[11]);
            settings.setProperty(lookupTable[14], deeplearning != null?deeplearning.toLowerCase():lookupTable[30]);
            settings.setProperty(lookupTable[133], deeplearningModel != null?deeplearningModel:"");
            settings.setProperty(lookupTable[59], deeplearningField != null?deeplearningField:"");
         } else {
            settings.setProperty(lookupTable[124], lookupTable[30]);
            settings.setProperty(lookupTable[60], "");
            settings.setProperty(lookupTable[101], lookupTable[30]);
            settings.setProperty(lookupTable[9], "");
            settings.setProperty(lookupTable[129], lookupTable[139]);
            settings.setProperty(lookupTable[110], lookupTable[30]);
            settings.setProperty(lookupTable[78], "");
            settings.setProperty(lookupTable[75], "");
         }

         // These index settings are already written when later steps run. If a scanner or config
         // step then throws, the caller gets the failure response even though this update has
         // happened.
         instance.updateCollectionSettings(collectionID, settings);
         CollectionHTMLSettingsItem htmlSettings = item.getCollectionHTMLSettingsItem();
         // Gathers crawler options from the HTML, basic auth, proxy and form-login blocks. They
         // are written together in a single updateScannerSettings call near the end.
         Properties scannerProperties = new Properties();
         if(htmlSettings != null) {
            // The description is uppercased and written through its own updateCollection call
            // rather than into the scanner properties. An empty description leaves it unchanged.
            if(htmlSettings.getDescription() != null && !htmlSettings.getDescription().isEmpty()) {
               Properties descriptionProperties = new Properties();
               descriptionProperties.put(lookupTable[66], htmlSettings.getDescription().toUpperCase());
               instance.updateCollection(collectionID, lookupTable[47], descriptionProperties);
            }

            // Numeric values are stored as the original strings. An empty string is treated the
            // same as null and gets the default.
            if(htmlSettings.getMaxDocAge() != null && !htmlSettings.getMaxDocAge().isEmpty()) {
               scannerProperties.put(lookupTable[2], htmlSettings.getMaxDocAge());
            } else {
               scannerProperties.put(lookupTable[151], lookupTable[77]);
            }

            if(htmlSettings.getMaxDocSize() != null && !htmlSettings.getMaxDocSize().isEmpty()) {
               scannerProperties.put(lookupTable[83], htmlSettings.getMaxDocSize());
            } else {
               scannerProperties.put(lookupTable[48], lookupTable[36]);
            }

            if(htmlSettings.getSpiderMaxDepth() != null && !htmlSettings.getSpiderMaxDepth().isEmpty()) {
               scannerProperties.put(lookupTable[3], htmlSettings.getSpiderMaxDepth());
            } else {
               scannerProperties.put(lookupTable[38], "");
            }

            if(htmlSettings.getSpiderDelay() != null && !htmlSettings.getSpiderDelay().isEmpty()) {
               scannerProperties.put(lookupTable[100], htmlSettings.getSpiderDelay());
            } else {
               scannerProperties.put(lookupTable[55], "");
            }

            if(htmlSettings.getReferer() != null && !htmlSettings.getReferer().isEmpty()) {
               scannerProperties.put(lookupTable[45], htmlSettings.getReferer());
            } else {
               scannerProperties.put(lookupTable[115], "");
            }

            if(htmlSettings.getUserAgent() != null && !htmlSettings.getUserAgent().isEmpty()) {
               scannerProperties.put(lookupTable[28], htmlSettings.getUserAgent());
            } else {
               scannerProperties.put(lookupTable[5], lookupTable[140]);
            }

            // Boolean flags are turned into lowercase text. A null Boolean takes the else branch
            // and its default slot.
            if(htmlSettings.getIgnoreRobots() != null) {
               scannerProperties.put(lookupTable[146], String.valueOf(htmlSettings.getIgnoreRobots()).toLowerCase());
            } else {
               scannerProperties.put(lookupTable[31], lookupTable[30]);
            }

            if(htmlSettings.getFollowSitemaps() != null) {
               scannerProperties.put(lookupTable[80], String.valueOf(htmlSettings.getFollowSitemaps()).toLowerCase());
            } else {
               scannerProperties.put(lookupTable[152], lookupTable[30]);
            }

            if(htmlSettings.getFollowRedirects() != null) {
               scannerProperties.put(lookupTable[92], String.valueOf(htmlSettings.getFollowRedirects()).toLowerCase());
            } else {
               scannerProperties.put(lookupTable[114], lookupTable[81]);
            }

            Boolean autoRelevance = htmlSettings.getAutoRelevance();
            // The same null-or-default rule, written inline with slot 81 as the default.
            scannerProperties.put(lookupTable[25], autoRelevance != null?String.valueOf(htmlSettings.getAutoRelevance()).toLowerCase():lookupTable[81]);
            Boolean ignoreCanonical = htmlSettings.getIgnoreCanonical();
            scannerProperties.put(lookupTable[94], ignoreCanonical != null?String.valueOf(ignoreCanonical).toLowerCase():lookupTable[81]);
            // These five flags have no default branch. Each Boolean is stored through
            // String.valueOf exactly as returned.
            Boolean generateLLMTitle = htmlSettings.isGenerateLLMTitle();
            scannerProperties.put(lookupTable[153], String.valueOf(generateLLMTitle));
            Boolean generateLLMDescription = htmlSettings.isGenerateLLMDescription();
            scannerProperties.put(lookupTable[18], String.valueOf(generateLLMDescription));
            Boolean generateLLMTopics = htmlSettings.isGenerateLLMTopics();
            scannerProperties.put(lookupTable[69], String.valueOf(generateLLMTopics));
            Boolean generateImageDescription = htmlSettings.isGenerateImageDescription();
            scannerProperties.put(lookupTable[39], String.valueOf(generateImageDescription));
            List allowedFormats = htmlSettings.getAllowedFormats();
            // The image format list is stored only when image description is explicitly TRUE. A
            // null or empty list then falls back to the value in slot 90.
            if(Boolean.TRUE.equals(generateImageDescription)) {
               String formats;
               if(allowedFormats != null && !allowedFormats.isEmpty()) {
                  formats = String.join("", allowedFormats);
               } else {
                  formats = lookupTable[90];
               }

               scannerProperties.put(lookupTable[82], formats);
            }

            Boolean storeImages = htmlSettings.isStoreImages();
            scannerProperties.put(lookupTable[137], String.valueOf(storeImages));
         } else {
            // Without HTML settings, the description and every crawler option are reset to their
            // default slots in one pass.
            Properties descriptionProperties = new Properties();
            descriptionProperties.put(lookupTable[7], lookupTable[76]);
            instance.updateCollection(collectionID, lookupTable[147], descriptionProperties);
            scannerProperties.put(lookupTable[151], lookupTable[35]);
            scannerProperties.put(lookupTable[48], lookupTable[52]);
            scannerProperties.put(lookupTable[38], "");
            scannerProperties.put(lookupTable[55], "");
            scannerProperties.put(lookupTable[5], lookupTable[33]);
            scannerProperties.put(lookupTable[115], "");
            scannerProperties.put(lookupTable[31], lookupTable[30]);
            scannerProperties.put(lookupTable[64], lookupTable[30]);
            scannerProperties.put(lookupTable[114], lookupTable[81]);
            scannerProperties.put(lookupTable[8], lookupTable[81]);
         }

         // Passwords go through the AES algorithm's encrypt2 before being stored, with slot 117 as
         // the second argument. Usernames are stored as given. A missing or empty value stores "".
         if(item.getBasicAuth() != null) {
            LoginCredentials basicAuth = item.getBasicAuth();
            if(basicAuth.getPassword() != null && !basicAuth.getPassword().isEmpty()) {
               scannerProperties.put(lookupTable[116], manager.getAESAlgorithm().encrypt2(basicAuth.getPassword(), lookupTable[117]));
            } else {
               scannerProperties.put(lookupTable[102], "");
            }

            if(basicAuth.getUsername() != null && !basicAuth.getUsername().isEmpty()) {
               scannerProperties.put(lookupTable[16], basicAuth.getUsername());
            } else {
               scannerProperties.put(lookupTable[44], "");
            }
         } else {
            scannerProperties.put(lookupTable[44], "");
            scannerProperties.put(lookupTable[102], "");
         }

         // Proxy settings follow the same pattern as basic auth: an encrypted password, a plain
         // URL and username, and "" for anything missing.
         if(item.getProxy() != null) {
            ServerConnection proxy = item.getProxy();
            if(proxy.getServerURL() != null && !proxy.getServerURL().isEmpty()) {
               scannerProperties.put(lookupTable[15], proxy.getServerURL());
            } else {
               scannerProperties.put(lookupTable[61], "");
            }

            if(proxy.getPassword() != null && !proxy.getPassword().isEmpty()) {
               scannerProperties.put(lookupTable[149], manager.getAESAlgorithm().encrypt2(proxy.getPassword(), lookupTable[131]));
            } else {
               scannerProperties.put(lookupTable[106], "");
            }

            if(proxy.getUsername() != null && !proxy.getUsername().isEmpty()) {
               scannerProperties.put(lookupTable[50], proxy.getUsername());
            } else {
               scannerProperties.put(lookupTable[127], "");
            }
         } else {
            scannerProperties.put(lookupTable[61], "");
            scannerProperties.put(lookupTable[127], "");
            scannerProperties.put(lookupTable[106], "");
         }

         // Form-login settings store the URL and action, then numbered name and value pairs. Each
         // key is a slot prefix with a 1-based index appended, so three items produce suffixes 1,
         // 2 and 3.
         if(item.getFormAuth() != null) {
            FormDefinition formAuth = item.getFormAuth();
            if(formAuth.getFormURL() != null && !formAuth.getFormURL().isEmpty()) {
               scannerProperties.put(lookupTable[125], formAuth.getFormURL());
            } else {
               scannerProperties.put(lookupTable[0], "");
            }

            if(formAuth.getFormAction() != null && !formAuth.getFormAction().isEmpty()) {
               scannerProperties.put(lookupTable[143], formAuth.getFormAction());
            } else {
               scannerProperties.put(lookupTable[118], "");
            }

            // A null item list is treated as empty, so only the clearing loop below writes field
            // slots.
            List formItems = formAuth.getFormItems() != null ? formAuth.getFormItems() : new ArrayList<>();
            // After the loop, fieldIndex is one past the last item written. That tells the
            // clearing loop where to start.
            int fieldIndex = 1;
            Iterator iterator = formItems.iterator();
            while(iterator.hasNext()) {
               FormItem field = (FormItem)iterator.next();
               if(field.getName() != null && !field.getName().isEmpty()) {
                  scannerProperties.put(lookupTable[29] + fieldIndex, field.getName());
               } else {
                  scannerProperties.put(lookupTable[141] + fieldIndex, "");
               }

               if(field.getValue() != null && !field.getValue().isEmpty()) {
                  scannerProperties.put(lookupTable[42] + fieldIndex, field.getValue());
               } else {
                  scannerProperties.put(lookupTable[1] + fieldIndex, "");
               }

               ++fieldIndex;
            }

            // Clear the form field slots that were not supplied
            for(int slot = fieldIndex; slot <= 4; ++slot) {
               // For example, two items leave fieldIndex at 3, so slots 3 and 4 are set to "".
               // With four or more items this loop does not run.
               scannerProperties.put(lookupTable[141] + slot, "");
               scannerProperties.put(lookupTable[1] + slot, "");
            }
         } else {
            // Without form login, the URL, action and field slots 1 to 3 are set to "".
            scannerProperties.put(lookupTable[118], "");
            scannerProperties.put(lookupTable[0], "");
            for(int slot = 1; slot <= 3; ++slot) {
               scannerProperties.put(lookupTable[141] + slot, "");
               scannerProperties.put(lookupTable[1] + slot, "");
            }
         }

         // Scanner settings are written in one call. The config file is regenerated only after
         // both settings writes have returned.
         instance.updateScannerSettings(collectionID, scannerProperties);
         instance.updateConfigFile(collectionID);
         response.setMessage(lookupTable[65]);
         response.setStatusCode(50006);
         response.setSuccess(true);
      } catch (Exception e) {
         // Any failure, including a parse error, reports the generic message with 50007. That is
         // the same code used for an unknown collection.
         response.setMessage(lookupTable[86]);
         response.setStatusCode(50007);
         logger.errorWithClassInfo("", e, false, RestCollectionPathImpl.class);
      }

      return Response.status(200).entity(response).build();
   }

   /**
    * Sets or clears the index and clear schedules of one collection. Its messages come from
    * different slots than the other methods, and an unknown collection reports 50009.
    */
   public static Response updateScheduler(String json) {
      CommonResponse response = new CommonResponse();
      ObjectMapper mapper = new ObjectMapper();

      try {
         // Before parsing, every match of the regular expression in slot 113 is replaced by a
         // space and the result is trimmed.
         CollectionScheduleItem item = (CollectionScheduleItem)mapper.readValue(json.replaceAll(lookupTable[113], " ").trim(), CollectionScheduleItem.class);
         String colname = item.getColname();
         if(colname == null || colname.isEmpty()) {
            response.setMessage(lookupTable[19]);
            response.setStatusCode(5002);
            return Response.status(200).entity(response).build();
         }

         int apikeyStatus = Validator.validateApikey(item.getApikey());
         if(apikeyStatus != 600) {
            response.setMessage(lookupTable[71]);
            response.setStatusCode(601);
            return Response.status(200).entity(response).build();
         }

         CollectionManager instance = CollectionManager.getInstance();
         int collectionID = instance.getCollectionID(colname);
         if(collectionID == 0) {
            response.setMessage(lookupTable[6]);
            response.setStatusCode(50009);
            return Response.status(200).entity(response).build();
         }

         // As in updateSettings, a collection without root URLs is rejected with 6001 before any
         // schedule changes.
         ArrayList rootURLs = instance.getCollection(collectionID).getRootURLs();
         if(rootURLs.isEmpty()) {
            response.setMessage(lookupTable[51]);
            response.setStatusCode(6001);
            return Response.status(200).entity(response).build();
         }

         if(item.getIndex() != null) {
            Schedule indexSchedule;
            ScheduleStatus index = item.getIndex();
            // A schedule is set only when both frequency and timestamp are non-empty, and the
            // timestamp is trimmed. Otherwise a schedule with empty frequency and timestamp is
            // built under slot 73.
            if(index.getFrequency() != null && index.getTimestamp() != null && !index.getFrequency().isEmpty() && !index.getTimestamp().isEmpty()) {
               indexSchedule = new Schedule(lookupTable[109], index.getFrequency(), index.getTimestamp().trim());
            } else {
               indexSchedule = new Schedule(lookupTable[73], "", "");
            }

            Schedule clearSchedule;
            // The clear schedule is read only when an index schedule is present. A request
            // carrying only a clear schedule goes to the branch below and resets both.
            if(item.getClear() != null) {
               ScheduleStatus clear = item.getClear();
               if(clear.getFrequency() != null && clear.getTimestamp() != null && !clear.getFrequency().isEmpty() && !clear.getTimestamp().isEmpty()) {
                  clearSchedule = new Schedule(lookupTable[148], clear.getFrequency(), clear.getTimestamp().trim());
               } else {
                  clearSchedule = new Schedule(lookupTable[119], "", "");
               }
            } else {
               clearSchedule = new Schedule(lookupTable[119], "", "");
            }

            // Both the index key (slot 73) and the clear key (slot 119) are always supplied, so
            // each call replaces the pair together.
            Hashtable schedules = new Hashtable<>();
            schedules.put(lookupTable[73], indexSchedule);
            schedules.put(lookupTable[119], clearSchedule);
            instance.updateSchedules(collectionID, schedules);
         } else {
            // Without an index entry, both schedules are sent with empty frequency and timestamp.
            Hashtable schedules = new Hashtable<>();
            schedules.put(lookupTable[73], new Schedule(lookupTable[73], "", ""));
            schedules.put(lookupTable[119], new Schedule(lookupTable[119], "", ""));
            instance.updateSchedules(collectionID, schedules);
         }

         response.setMessage(lookupTable[49]);
         response.setStatusCode(50008);
         response.setSuccess(true);
      } catch (Exception e) {
         response.setMessage(lookupTable[88]);
         response.setStatusCode(50009);
         logger.errorWithClassInfo("", e, false, RestCollectionPathImpl.class);
      }

      return Response.status(200).entity(response).build();
   }

   /**
    * Starts or stops indexing for one collection, chosen by the action string. Any exception is
    * reported with the generic message and 50009.
    */
   public static Response actions(String json) {
      CommonResponse response = new CommonResponse();
      ObjectMapper mapper = new ObjectMapper();

      try {
         CollectionActionRequest item = (CollectionActionRequest)mapper.readValue(json, CollectionActionRequest.class);
         String colname = item.getColname();
         if(colname == null || colname.isEmpty()) {
            response.setMessage(lookupTable[67]);
            response.setStatusCode(5002);
            return Response.status(200).entity(response).build();
         }

         int apikeyStatus = Validator.validateApikey(item.getApikey());
         if(apikeyStatus != 600) {
            response.setMessage(lookupTable[120]);
            response.setStatusCode(601);
            return Response.status(200).entity(response).build();
         }

         CollectionManager instance = CollectionManager.getInstance();
         int collectionID = instance.getCollectionID(colname);
         if(collectionID == 0) {
            response.setMessage(lookupTable[138]);
            response.setStatusCode(50009);
            return Response.status(200).entity(response).build();
         }

         // A missing action and an unrecognised action both return 50008 without the success flag.
         // Only the message slot tells them apart.
         if(item.getAction() == null || item.getAction().isEmpty()) {
            response.setMessage(lookupTable[24]);
            response.setStatusCode(50008);
         } else if(item.getAction().equalsIgnoreCase(lookupTable[73])) {
            instance.reindex(collectionID);
            response.setMessage(lookupTable[95]);
            response.setStatusCode(50008);
            response.setSuccess(true);
         } else if(item.getAction().equalsIgnoreCase(lookupTable[134])) {
            instance.stopindex(collectionID);
            response.setMessage(lookupTable[150]);
            response.setStatusCode(50008);
            response.setSuccess(true);
         } else {
            response.setMessage(lookupTable[154]);
            response.setStatusCode(50008);
         }
      } catch (Exception e) {
         response.setMessage(lookupTable[86]);
         response.setStatusCode(50009);
         logger.errorWithClassInfo("", e, false, RestCollectionPathImpl.class);
      }

      return Response.status(200).entity(response).build();
   }

   /**
    * Validates a settings request without changing anything. It returns a map whose slot 37 entry
    * is 1 when there are no setting, text analytics or HTML errors, and 0 otherwise. On 0, the map
    * also holds the errors under slot 105, grouped by category, with each offending value keyed by
    * its setting.
    */
   private static Map<String, Object> collectSettingChanges(CollectionSettingsItem item) {
      Map result = new HashMap<>();
      String keywordInContext = item.getKeywordInContext();
      String boost = item.getBoost();
      String removeDuplicates = item.getRemoveDuplicates();
      String stemming = item.getStemming();
      String spelling = item.getSpelling();
      String logging = item.getLogging();
      Map settingErrors = new HashMap<>();
      // isFalseValue accepts null or either of two fixed tokens. Any other text is recorded with
      // the value as sent.
      if(!isFalseValue(keywordInContext)) {
         settingErrors.put(lookupTable[142], keywordInContext);
      }

      // isNumeric also accepts null, so a missing boost passes. A present boost must lie from 0 to
      // 9999, so "10000" and "-1" are both errors.
      if(!isNumeric(boost)) {
         settingErrors.put(lookupTable[57], boost);
      } else if(boost != null) {
         int boostValue = Integer.valueOf(boost);
         if(boostValue < 0 || boostValue > 9999) {
            settingErrors.put(lookupTable[111], boost);
         }
      }

      if(!isFalseValue(removeDuplicates)) {
         settingErrors.put(lookupTable[23], removeDuplicates);
      }

      if(!isFalseValue(stemming)) {
         settingErrors.put(lookupTable[32], stemming);
      }

      if(!isFalseValue(spelling)) {
         settingErrors.put(lookupTable[27], spelling);
      }

      if(!isFalseValue(logging)) {
         settingErrors.put(lookupTable[58], logging);
      }

      AnalysisSettings textAnalytics = item.getTextAnalytics();
      Map textAnalyticsErrors = new HashMap<>();
      // Text analytics is checked only when supplied. If CollectionManager reports text analytics
      // as unavailable, one fixed error under slot 108 replaces all field checks.
      if(textAnalytics != null) {
         CollectionManager instance = CollectionManager.getInstance();
         if(instance.isTextAnalytics()) {
            String sentiment = textAnalytics.getSentiment();
            String entity = textAnalytics.getEntity();
            String entityLib = textAnalytics.getEntityLib();
            String deeplearning = textAnalytics.getDeeplearning();
            if(!isFalseValue(sentiment)) {
               textAnalyticsErrors.put(lookupTable[124], sentiment);
            }

            if(!isFalseValue(entity)) {
               textAnalyticsErrors.put(lookupTable[101], entity);
            }

            if(entityLib != null) {
               String[] entityLibs = new String[]{lookupTable[139], lookupTable[54], lookupTable[96]};
               new ArrayList<>(Arrays.asList(entityLibs));
               boolean knownLib = entityLib.contains(entityLib.trim());
               if(!knownLib) {
                  textAnalyticsErrors.put(lookupTable[129], entityLib);
               }
            }

            if(!isFalseValue(deeplearning)) {
               textAnalyticsErrors.put(lookupTable[26], deeplearning);
            }
         } else {
            textAnalyticsErrors.put(lookupTable[108], lookupTable[84]);
         }
      }

      CollectionHTMLSettingsItem htmlSettings = item.getCollectionHTMLSettingsItem();
      Map htmlErrors = new HashMap<>();
      if(htmlSettings != null) {
         String description = htmlSettings.getDescription();
         String maxDocAge = htmlSettings.getMaxDocAge();
         String maxDocSize = htmlSettings.getMaxDocSize();
         String spiderMaxDepth = htmlSettings.getSpiderMaxDepth();
         String spiderDelay = htmlSettings.getSpiderDelay();
         if(description != null) {
            // The description must match one of seven fixed slots after trimming and uppercasing,
            // so " x " is compared as "X".
            String[] descriptions = new String[]{lookupTable[68], lookupTable[56], lookupTable[40], lookupTable[104], lookupTable[89], lookupTable[93], lookupTable[22]};
            boolean knownDescription = new ArrayList<>(Arrays.asList(descriptions)).contains(description.trim().toUpperCase());
            if(!knownDescription) {
               htmlErrors.put(lookupTable[7], description);
            }
         }

         // Document age and size accept -1 and above, so "-2" is an error while "-1" passes. Text
         // that is not a number is an error under a separate key.
         if(!isNumeric(maxDocAge)) {
            htmlErrors.put(lookupTable[98], maxDocAge);
         } else if(maxDocAge != null && Integer.valueOf(maxDocAge) < -1) {
            htmlErrors.put(lookupTable[145], maxDocAge);
         }

         if(!isNumeric(maxDocSize)) {
            htmlErrors.put(lookupTable[130], maxDocSize);
         } else if(maxDocSize != null && Integer.valueOf(maxDocSize) < -1) {
            htmlErrors.put(lookupTable[132], maxDocSize);
         }

         if(!isNumeric(spiderMaxDepth)) {
            htmlErrors.put(lookupTable[20], spiderMaxDepth);
         } else if(spiderMaxDepth != null) {
            int depth = Integer.valueOf(spiderMaxDepth);
            // Crawl depth must lie from 1 to 15, so "0" and "16" are errors.
            if(depth < 1 || depth > 15) {
               htmlErrors.put(lookupTable[4], spiderMaxDepth);
            }
         }

         // The crawl delay must be zero or more.
         if(!isNumeric(spiderDelay)) {
            htmlErrors.put(lookupTable[70], spiderDelay);
         } else if(spiderDelay != null && Integer.valueOf(spiderDelay).intValue() < 0) {
            htmlErrors.put(lookupTable[34], spiderDelay);
         }
      }

      // More than four form items is recorded as a form error.
      List formItems = item.getFormAuth() != null ? item.getFormAuth().getFormItems() : null;
      Map formErrors = new HashMap<>();
      if(formItems != null && formItems.size() > 4) {
         formErrors.put(lookupTable[107], lookupTable[43]);
      }

      // The status is decided from the setting, text analytics and HTML maps. When all three are
      // empty, the result holds only the status 1 entry.
      if(settingErrors.size() <= 0 && textAnalyticsErrors.size() <= 0 && htmlErrors.size() <= 0) {
         result.put(lookupTable[37], 1);
         return result;
      }

      // Only non-empty categories are added, so the caller sees just the groups that had problems.
      Map errors = new HashMap<>();
      if(settingErrors.size() > 0) {
         errors.put(lookupTable[97], settingErrors);
      }

      if(textAnalyticsErrors.size() > 0) {
         errors.put(lookupTable[21], textAnalyticsErrors);
      }

      if(htmlErrors.size() > 0) {
         errors.put(lookupTable[10], htmlErrors);
      }

      if(formErrors.size() > 0) {
         errors.put(lookupTable[112], formErrors);
      }

      result.put(lookupTable[105], errors);
      result.put(lookupTable[37], 0);
      return result;
   }

   /**
    * Returns true for null. Otherwise the value is trimmed and compared case-insensitively with
    * the two tokens in slots 81 and 30.
    */
   private static boolean isFalseValue(String value) {
      if(value == null) {
         return true;
      }

      return value.trim().equalsIgnoreCase(lookupTable[81]) || value.trim().equalsIgnoreCase(lookupTable[30]);
   }

   /**
    * Returns true for null and for any text that parses as an int after trimming. Values outside
    * the int range, such as "99999999999", make parseInt throw and return false.
    */
   private static boolean isNumeric(String value) {
      try {
         if(value != null) {
            Integer.parseInt(value.trim());
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
