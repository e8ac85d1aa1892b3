/*
 * Serves search requests over Elasticsearch indexes, each chosen by a numeric collection id that
 * CollectionManager maps to an index name. GET and POST both set the character encoding and then
 * hand off to handleSearch, which runs a match-all or query-string search and writes each hit's
 * source as flat JSON or as XML. doGetOrPost1 is a separate public entry point that matches one
 * stored field against a request value and renders a JSON string held in each hit's source as
 * JSON, XML or an HTML table. All parameter names, field names, format names, content types and
 * markup pieces come by index from the static stringTable, which is filled once at class load.
 */
package com.dalteria.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.SearchHit;

/**
 * Keeps no per-request state, so one servlet instance can serve concurrent requests; the only
 * shared data is the read-only stringTable.
 */
public class DBViewer extends HttpServlet {
	private static final long serialVersionUID = 1L;
/**
 * Holds 39 entries, indexed 0 to 38, and is referenced only by position throughout the class.
 */
private static final String[] stringTable;
static
{
	// every entry is stored XOR-encoded with a repeating five-character key
	String[] encoded = {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", ""
	};
	String[] string = new String[encoded.length];
	for (int i = 0; i < encoded.length; i++) {
		char[] chars = encoded[i].toCharArray();
		for (int j = 0; j < chars.length; j++) {
			// XOR with the key character at position j mod 5; applying the same XOR twice returns
			// the input, so this one step turns each stored entry back into its text.
			chars[j] = (char)(chars[j] ^ "\022mc\177\021".charAt(j % 5));
		}
		// The entries are interned, and doGetOrPost1 compares source-map keys to them with ==,
		// which is true only when a key is this exact String instance.
		string[i] = new String(chars).intern();
	}
	stringTable = string;
}
   
   /**
    * The request encoding is set before handleSearch reads any parameter, because the servlet API
    * ignores setCharacterEncoding after parameters are parsed; if the encoding is unsupported, the
    * trace is printed and the search runs with the container default.
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response){
	   try {
		request.setCharacterEncoding(stringTable[0]);
		response.setCharacterEncoding(stringTable[0]);
	} catch (UnsupportedEncodingException e1) {
		e1.printStackTrace();
	}
	 handleSearch(request,response);
   }
   /**
    * Follows the same path as doPost, so GET and POST requests give identical results.
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response) {
	   try{
		  request.setCharacterEncoding(stringTable[0]); 
		  response.setCharacterEncoding(stringTable[0]);
	   } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	   }
	   handleSearch(request,response);
   }

    /**
     * Replaces the five HTML-special characters with entities and returns "" for null; for
     * example, a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeHtml(String text) {
    	if (text == null) return "";
    	StringBuilder sb = new StringBuilder(text.length());
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /**
     * Reads the collection id, format and query, and writes nothing at all when the id is missing
     * or cannot be parsed as a number.
     */
    private void handleSearch(HttpServletRequest request, HttpServletResponse response){
    	String fPageID = "";
    	try { 
    			fPageID = request.getParameter(stringTable[9]);
    			String format = request.getParameter(stringTable[27]);
    			String query = request.getParameter(stringTable[14]);
    			
    			query = query == null ? "" : query;
    			if(fPageID == null) 
    				return;

    			// A missing or empty format falls back to stringTable[12], the same value that
    			// selects the JSON branch below.
    			if (format == null || format.equals("")) 
    				format = stringTable[12];
    			
    			int nPageID;
    			try {
    				// Parsing as float and then casting accepts decimal or exponent input: "3.7"
    				// becomes 3 and "1e3" becomes 1000, NaN becomes 0, and out-of-range values
    				// clamp to Integer.MAX_VALUE or MIN_VALUE.
    				nPageID=(int)(Float.parseFloat(fPageID));
    			} catch (NumberFormatException e) {
    				return;
    			}
    			// Rewriting the id as a plain integer string means the Integer.parseInt on the
    			// next line cannot fail on input such as "3.7".
    			fPageID=String.valueOf(nPageID);
    			CollectionManager cm = CollectionManager.getInstance();
    			Collection col = cm.getCollection(Integer.parseInt(fPageID));
    			Client client = cm.getNode().client();
    			String cName = col.getFileName();
    			SearchRequestBuilder response_q=null;
    			// An empty query lists up to 10000 documents of the three types; a non-empty one
    			// searches only field stringTable[34] and returns just the single top hit.
    			if (query.equals("")) {
    				QueryBuilder qb = QueryBuilders.matchAllQuery();
    				response_q = client.prepareSearch(cName).setQuery(qb).setSize(10000).setTypes(new String[]{stringTable[33],stringTable[38],stringTable[30]});
    			} else {
    				QueryStringQueryBuilder qb=QueryBuilders.queryString(query);
    				qb.field(stringTable[34]);
    				response_q = client.prepareSearch(cName).setQuery(qb).setSize(1).setTypes(new String[]{stringTable[33],stringTable[38],stringTable[30]});
    			}
    			SearchResponse response1=response_q.execute().actionGet();
    			int nKey = (int)response1.getHits().getTotalHits();
    			// Each hit becomes one flat JSON object of string values: a null value becomes "",
    			// and seven fixed keys are dropped, plus key stringTable[31] when its value equals
    			// "".
    			if(format.equalsIgnoreCase(stringTable[12])){
    			PrintWriter out = response.getWriter();
    			response.setContentType(stringTable[17]);
    			JsonArray msg= new JsonArray();
    			for (SearchHit DBhit : response1.getHits().hits()) {
    				JsonObject object1=new JsonObject();
                     	Map<String, Object> map = DBhit.getSource();
                     	for (Map.Entry<String, Object> entry : map.entrySet()) {
    					if(entry.getKey().equals(stringTable[37])
    							||entry.getKey().equals(stringTable[28])
    							||entry.getKey().equals(stringTable[18])
    							||entry.getKey().equals(stringTable[36])
    							||entry.getKey().equals(stringTable[9])
    							||entry.getKey().equals(stringTable[32])
    							||entry.getKey().equals(stringTable[35])
    							||(entry.getKey().equals(stringTable[31])
    									&& entry.getValue().equals(""))){
    						continue;
    					}
    						object1.addProperty(entry.getKey(),(entry.getValue()==null)?"":entry.getValue().toString());
                     	}  
                     	msg.add(object1);  
    				}
    			out.write(msg.toString());
    			return;
    			}
    			// Each hit becomes one row element carrying the query as an attribute, with one
    			// child per source key; a format that matches neither branch leaves the response
    			// empty.
    			if(format.equalsIgnoreCase(stringTable[26])){
    				PrintWriter out = response.getWriter();  
    				Document document=DocumentHelper.createDocument();
    				Element root =document.addElement(stringTable[29]);
    				response.setContentType(stringTable[22]);
    				for (SearchHit DBhit : response1.getHits().hits()) {
    					Element field_row = root.addElement(stringTable[10]).addAttribute(stringTable[14],String.valueOf(query));
    					Map<String, Object> map = DBhit.getSource();
    					for (Map.Entry<String, Object> entry : map.entrySet()){
    						field_row.addElement(entry.getKey())
    			            .addText(entry.getValue().toString());
    					}

    				}
    				out.write(document.asXML());
    				return;
    			}
    		} catch (NumberFormatException e) {e.printStackTrace();} 
    		catch (ElasticsearchException e1) {e1.printStackTrace();} 
    		catch (IOException e) {e.printStackTrace();}
    	}

    /**
     * Needs the pageid, collection id and format parameters and returns silently if any is
     * missing; the key parameter is optional. It queries field stringTable[18] for pageid with at
     * most 100 hits, and the three format checks run in sequence, each one independent.
     */
    public void doGetOrPost1(HttpServletRequest request, HttpServletResponse response) {
    	 try{
    	 String pageid = request.getParameter(stringTable[18]);
    	 String fPageID = request.getParameter(stringTable[9]);
	     String key = request.getParameter(stringTable[14]);
	     String format = request.getParameter(stringTable[27]);
	
	     if(pageid == null) return;
	     if(fPageID == null) return;
	     if(format == null) return;
	
	     CollectionManager cm = CollectionManager.getInstance();
	     Collection col = cm.getCollection(Integer.parseInt(fPageID));
	     Client client = cm.getNode().client();
	     String cName = col.getFileName();
	     QueryStringQueryBuilder qb=QueryBuilders.queryString(pageid);
	     qb.field(stringTable[18]);
	     SearchRequestBuilder response_q=client.prepareSearch(cName).setQuery(qb).setSize(100);
	     response_q.setTrackScores(true);
	     final SearchResponse response1 = response_q.execute().actionGet();
	
	     int nKey = (int)response1.getHits().getTotalHits();
	
	     if(format.equalsIgnoreCase(stringTable[12])){
	    	  
	    	 PrintWriter out = response.getWriter();
	         // With a key, hits are filtered by the key entry, so the output depends on the order
	         // in which the source map yields its entries.
	         if (null != key) {
	        	 response.setContentType(stringTable[17]);
	        	 JsonArray msg= new JsonArray();
	         for (SearchHit DBhit : response1.getHits().hits()) {
	                     Map<String, Object> map = DBhit.getSource();
	                     // set once this hit's key entry matches; entries after it are printed
	                     boolean found = false;
			
			                     // found is reset for each hit and, once the stringTable[14] entry
			                     // equals key ignoring case, it stays true; only stringTable[3]
			                     // entries that come after that match are emitted, each as its raw
			                     // string.
			                     for (Map.Entry<String, Object> entry : map.entrySet()) {
		                        	 if(entry.getKey()==stringTable[14] && ((String)entry.getValue()).equalsIgnoreCase(key)){
		                        		 found = true;
		                        	 }
		                        	 if(found){
			                        	 // Let's print.
			                            if((entry.getKey())==stringTable[3]){
			                            	JsonObject object1=new JsonObject();
			                            	String value=(String)entry.getValue();
		                                    object1.addProperty(stringTable[6], value); 
		                                    msg.add(object1);  	
			                            }
		                       }
			                    	
			   }
	        }
	        out.write(msg.toString());
	         }else{
	        	 response.setContentType(stringTable[17]);
	        	 JsonArray msg= new JsonArray();
	         for (SearchHit DBhit : response1.getHits().hits()) { 
	        	 Map<String, Object> map = DBhit.getSource();
	 			 for (Map.Entry<String, Object> entry : map.entrySet()) {
	 			 		if((entry.getKey())==stringTable[3]){
	 			 			JsonObject object1=new JsonObject();
	 			 			JsonParser parser=new JsonParser();
	 			 			// The stored string must parse to a JSON object; anything else throws
	 			 			// a ClassCastException or a parse exception, which leaves this method
	 			 			// because only IOException is caught.
	 			 			JsonObject so=(JsonObject)parser.parse((String)entry.getValue());
	 			 			object1.add(stringTable[6], so);
	 			 			msg.add(object1);
	 			 		}
	       
	        	 }
	         }
	         out.write(msg.toString());
	         }
	     }
	     if(format.equalsIgnoreCase(stringTable[26])){
	         PrintWriter out = response.getWriter();  
	          Document document=DocumentHelper.createDocument();
	          // The root element and each row element use the same name, stringTable[10].
	          Element root =document.addElement(stringTable[10]);
	          response.setContentType(stringTable[22]);
	          if (null != key) {
	                 for (SearchHit DBhit : response1.getHits().hits()) {
			          	 Map<String, Object> map = DBhit.getSource();
			        	 Element field_row = null;
			        	 // set once this hit's key entry matches; entries after it are printed
			        	 boolean found = false;
			        	 for (Map.Entry<String, Object> entry : map.entrySet()) {
			                    	 if(entry.getKey()==stringTable[14] && ((String)entry.getValue()).equalsIgnoreCase(key)){
			                            // Let's print.
			                            found = true;
			        		 			// Every matching key entry opens a new row, and the later
			        		 			// stringTable[3] entries of the same hit fill it.
			        		 			field_row = root.addElement(stringTable[10]).addAttribute(stringTable[14],String.valueOf(key));
			        		             	 
			        			}
			            	 
				            	 if(found && (entry.getKey())==stringTable[3]){
				            		
				            		 JsonParser parser=new JsonParser();
				            		 JsonObject so=(JsonObject)parser.parse((String)entry.getValue());
				            		 Set<Map.Entry<String, JsonElement>> entrySet;
				 					 entrySet = so.entrySet();
				 					 for(java.util.Map.Entry<String, JsonElement> entry1:entrySet){
	
				 				       		// Child text is the JsonElement's JSON form, so a
				 				       		// string value keeps its quotes: {"a":"x"} gives
				 				       		// <a>"x"</a>.
				 				       		field_row.addElement(entry1.getKey())
	        		   		       		.addText(entry1.getValue().toString());
				 					 }
					    		 }
					    
				 	 }
		    	 }
			        out.write(document.asXML());
			}else {
			         for (SearchHit DBhit : response1.getHits().hits()) { 
			         Iterator<Map.Entry<String, Object>> iterator = DBhit.getSource().entrySet().iterator();
		             int tErrorCode=-1;
		             while (iterator.hasNext()) {
				             java.util.Map.Entry<String, Object> entry= iterator.next();
			             	 // The stringTable[14] value must be an integer string: "404" sets
			             	 // tErrorCode to 404, "-1" leaves it unset, and non-numeric text
			             	 // throws a NumberFormatException that is not caught here.
			             	 if(((entry.getKey()==stringTable[14])?Integer.parseInt((String)entry.getValue()):-1)!=-1){
		                     tErrorCode=((entry.getKey()==stringTable[14])?Integer.parseInt((String)entry.getValue()):-1);
			             	 }
		            	 // tErrorCode is kept across the entries of one hit, so any stringTable[3]
		            	 // entry after the code entry is written under that code.
		            	 if(tErrorCode!=-1){
		                     if((entry.getKey())==stringTable[3]){
		            		
		            		// Let's print.
			            	 JsonParser parser=new JsonParser();
			            	 JsonObject so=(JsonObject)parser.parse((String)entry.getValue());
			            	 Element field_row = root.addElement(stringTable[10]).addAttribute(stringTable[14],String.valueOf(tErrorCode));
			            	 for(java.util.Map.Entry<String, JsonElement> entry1:so.entrySet()){
			            		 field_row.addElement(entry1.getKey())
			            		 .addText(entry1.getValue().toString());
			            	 }
			            	 }
		            	 }
			      
			         } 
	              } 
		          out.write(document.asXML());
	         } 
	     }
	
	     // Builds an HTML page by string concatenation: a header row from the first hit's JSON
	     // keys, then one row per hit.
	     if(format.equalsIgnoreCase(stringTable[2])){
	    	 response.setContentType(stringTable[13]);
		        PrintWriter out = response.getWriter();
		        String template1="";
		        String template2="";
		        String javascript=stringTable[19];
		        String trstart=javascript+stringTable[1];
		        String need_colum=stringTable[15];
		        ArrayList keys_value=new ArrayList();
		        // column names come from the first hit only
		        for (SearchHit DBhit : response1.getHits().hits()) {
		                Map<String, Object> map = DBhit.getSource();
		                     Set<Map.Entry<String, Object>> entrySet;
		                     entrySet = map.entrySet();
		                     for(java.util.Map.Entry<String, Object> entry:entrySet){
		                   	  	 if(entry.getKey()==stringTable[3]){
		        		    		 JsonParser parser=new JsonParser();
		        		    		 JsonObject so=(JsonObject)parser.parse((String)entry.getValue());
		        		    		 Set<Map.Entry<String,JsonElement>> entry1=so.entrySet();
		        		    		 for(java.util.Map.Entry<String, JsonElement> e:entry1){
		        		    			  keys_value.add(e.getKey());
		        		    		  }
		        		    		 // Only the first stringTable[3] entry of the first hit
		        		    		 // supplies column names; with no hits, the header has no
		        		    		 // columns.
		        		    		 break;
		        		    	  }
		                     }
		                     break;
		             }
		        need_colum+=stringTable[25];
		        for(Iterator its=keys_value.iterator();its.hasNext();){
		        	String column=(String)its.next();
		        	// Each column name is HTML-escaped and placed between fragments 8 and 5.
		        	need_colum+=stringTable[8]+escapeHtml(column)+stringTable[5];
		        }
		        need_colum+=stringTable[21];
		        template1=need_colum+stringTable[20];
		         
		        	 for (SearchHit DBhit : response1.getHits().hits()) {
				          	 Map<String, Object> map = DBhit.getSource();
				          		int tErrorCode=-1;
				            	 for (Map.Entry<String, Object> entry : map.entrySet()) {
				                    	 if(((entry.getKey()==stringTable[14])?Integer.parseInt((String)entry.getValue()):-1)!=-1){
				                    		 tErrorCode=((entry.getKey()==stringTable[14])?Integer.parseInt((String)entry.getValue()):-1);
				                     }
					            	 if(tErrorCode!=-1){
					                     if((entry.getKey())==stringTable[3]){
					            		
					            		// Let's print.
						            	 JsonParser parser=new JsonParser();
						            	 JsonObject so=(JsonObject)parser.parse((String)entry.getValue());
						            	 
						            	 // A row opens with the code cell; cells follow the row's
						            	 // own JSON key order, not the header's order.
						            	 template2+=stringTable[16]+tErrorCode+stringTable[24];
						            	 	
						            	 Set<Map.Entry<String, JsonElement>> entryset=so.entrySet();
						            	 for(java.util.Map.Entry<String, JsonElement> e:entryset){
						            		 // String.valueOf gives the JSON form before escaping,
						            		 // so the string value a&b becomes
						            		 // &quot;a&amp;b&quot;.
						            		 template2+=stringTable[23]+escapeHtml(String.valueOf(e.getValue()))+stringTable[24];
						            	 }
						            	 
						            		template2+=stringTable[4];
						            	 }
					            	 }
					     
				            	 }
				         }
				         template2+=stringTable[11];
				         // The final page is fragments 19 and 1, then the header, then the rows,
				         // then fragments 11 and 7.
				         template2=trstart+template1+template2;
				         template2+=stringTable[7];
				         out.write(template2);
			}
	    }
    	 catch (IOException e) {e.printStackTrace();}
    }
}
