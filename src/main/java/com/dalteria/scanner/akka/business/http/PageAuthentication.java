/*
 * Logs a crawler into a site for one collection before scanning, using that collection's scanner
 * settings. getCollectionHttpClient builds one HttpClient on first use, with timeouts, preemptive
 * credentials and an optional proxy, and returns that same instance afterwards. authenticate gets
 * that client and sends the login as a GET query string or a POST form, chosen by a setting. For a
 * POST it follows a 302 by hand. It records the client, its state and the outcome in a PageStore
 * for later requests. Constructing an instance also installs a JVM-wide default Authenticator.
 */
package com.dalteria.scanner.akka.business.http;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.http.PageStore;
import com.dalteria.scanner.http.GroupAuthenticator;
import com.dalteria.scanner.http.URLUtility;
import com.dalteria.util.Helper;
import com.dalteria.util.URLUTF8Encoder;

import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class PageAuthentication {
	private Collection collection;
	private SBLogger errorLogger=null;
	private SBLogger logger=null;
	private SimpleHttpConnectionManager connectionManager;
	private HttpClient client = null;
	private static final String[] strings;

	/**
	 * Runs once at class load; the decoded entries are used below as setting keys, header names
	 * and log text, so an index must not move without updating every use.
	 */
	static
	{
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	// XOR-decodes a string with a repeating five-value key
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with the index: index 7 gives 7 % 5 = 2, so that char is XORed with
			// 53. Applying the same key twice restores a char, so one routine both encodes and
			// decodes.
			switch (i % 5) {
				case 0:
					key = 80;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 15;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled canonical instance of the decoded text.
		return new String(chars).intern();
	}
	
	public PageAuthentication(Collection collection)
	{
		this.collection =  collection;
		// Several failures are written to both loggers, so errorLogger holds only errors while
		// logger keeps the full trace.
		errorLogger = LogManager.getLogger(strings[28]);
		logger = LogManager.getLogger(strings[27]);
		connectionManager = new SimpleHttpConnectionManager();
		GroupAuthenticator authenticator = new GroupAuthenticator();  
		// setDefault is process-wide, so the authenticator from the most recently built instance
		// answers java.net challenges for all code in the JVM.
		Authenticator.setDefault(authenticator);
	}
	
	/**
	 * Settings are read on every call but take effect only when the client is first built; a later
	 * change to the collection's settings does not reach a client that already exists.
	 */
	public HttpClient getCollectionHttpClient()
	{ 
		try {		 
		 Properties props = this.collection.getScannerSettings();
		 // Every value read here must be present, because each is used with equals and a missing
		 // setting would throw NullPointerException.
		 String uid = props.getProperty(strings[26]);
		 String pid = props.getProperty(strings[25]);
		 String proxyhost = props.getProperty(strings[22]);
		 String proxyuser = props.getProperty(strings[23]);
		 String proxypass = props.getProperty(strings[24]);
		
		 props.getProperty(strings[11]);
 		if( client != null)
 			return client;
 		
 			// Protocol setup and timeouts are done only on the first call, before the client is
 			// cached in the field.
 			Helper.setHTTPSProtocol();
 			client = new HttpClient(connectionManager);
 			client.setTimeout(CollectionManager.data_timeout);
 			client.setConnectionTimeout(CollectionManager.connection_timeout);
 			// Preemptive mode sends the credentials with the first request instead of waiting for
 			// a 401 challenge.
 			client.getState().setAuthenticationPreemptive( true );
		 // Credentials are set only when both uid and pid are non-empty; a null realm registers
		 // them as the default for any realm.
		 if(!uid.equals("")){
		 	if(!pid.equals("")){
		 		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(uid,pid);
		 		client.getState().setCredentials( null, creds );
		 	}
		 }
 			
		 if(!proxyhost.equals("")){
       try {
				URL murl = new URL(proxyhost);
				int port =murl.getPort();
				// A proxy setting with a host but no explicit port makes getPort return -1, so
				// port 80 is used.
				if(port==-1){
					port=80;
				}
	         client.getHostConfiguration().setProxy(murl.getHost(),port) ;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} 	    
		  // Proxy credentials are added when either part is non-empty, so a user with an empty
		  // password is still sent.
		  if(!proxyuser.equals("") || !proxypass.equals("")){
		    	  client.getState().setProxyCredentials(null, null, new UsernamePasswordCredentials(proxyuser, proxypass));
		  }   
		 }   
	 	return client;			
		}catch( RuntimeException e){
			throw e;
		}
	}
	
	public PageStore authenticate()  
	{
	 PageStore pageStore = new PageStore();
	 Properties props = this.collection.getScannerSettings();
	 String referer = props.getProperty(strings[8]);
	 String useragent = props.getProperty(strings[12]);
	 String url = props.getProperty(strings[11]);
	 String a1 = props.getProperty(strings[16]);
	 String p1 = props.getProperty(strings[17]);
	 String a2 = props.getProperty(strings[13]);
	 String p2 = props.getProperty(strings[2]);
	 String a3 = props.getProperty(strings[9]);
	 String p3 = props.getProperty(strings[20]);
	 String a4 = props.getProperty(strings[7]);
	 String p4 = props.getProperty(strings[1]);
	 // The store always gets the client and its state, even when no login URL is set, so later
	 // page fetches share its connection manager and credentials.
	 HttpClient client = getCollectionHttpClient();
	 pageStore.setClient(client);
     pageStore.setHttpState(client.getState());    
	 // An empty login URL skips form login; the store is then returned with only the client and
	 // state set.
	 if(!url.equals("")){
         pageStore.setFormAuth(true); 
         try {         		
 	 		String formmethod = props.getProperty(strings[10]);			 			
 	 		int statusCode;
 	 		// Only an exact match with strings[15] selects the GET branch; any other method value
 	 		// goes to POST.
 	 		if(formmethod.equals(strings[15])){
 	            StringBuffer passbuff  = new StringBuffer(); 
 	            // Each pair is added only when its name is non-empty, in order 1 to 4; the whole
 	            // string is then URL-encoded as one unit and used as the query string.
 	            if(!a1.equals("")){
 	            	passbuff.append(a1).append("").append(p1);
 	            }	
 	            if(!a2.equals("")){
 	            	passbuff.append("").append(a2).append("").append(p2);
 	            }	
 	            if(!a3.equals("")){
 	            	passbuff.append("").append(a3).append("").append(p3);
 	            }
 	            if(!a4.equals("")){
 	            	passbuff.append("").append(a4).append("").append(p4);
 	            }	 	            
 	            String enc_username_password =URLUTF8Encoder.encode(passbuff.toString());
 	            GetMethod getMethod = new GetMethod(url);
 	            getMethod.setQueryString(enc_username_password); 			        
 		        getMethod.addRequestHeader(strings[21],referer);
 		        getMethod.addRequestHeader( strings[14], useragent );
 		        getMethod.setFollowRedirects( true );
 		        statusCode = client.executeMethod( getMethod );
 		        if(statusCode==HttpStatus.SC_OK){
 		       	pageStore.authenticated(true);	    
 		        }else{
 		        	errorLogger.error(collection.getName()+strings[6]+url+strings[19]+statusCode);
 		        	logger.error(collection.getName()+strings[6]+url+strings[19]+statusCode);
 		        	logger.error(getMethod.getResponseBodyAsString());
 		        }
 		        // The client's HttpState holds any cookies the login response set, which later
 		        // requests need to stay logged in.
 		        pageStore.setHttpState(client.getState());                                         
 		        pageStore.setClient(client); 
 		       getMethod.releaseConnection();
 	 		}else{
 	 		    PostMethod postMethod = new PostMethod(url);
 	            logger.info(collection.getName()+strings[6]+strings[3] + url);
 	            // Pairs with empty names are left out, so a form with two fields just leaves a3
 	            // and a4 empty.
 	            if(!a1.equals("")){
 				postMethod.addParameter( new NameValuePair( a1, p1) );
 	            } 
 	            if(!a2.equals("")){            
 				postMethod.addParameter( new NameValuePair( a2, p2) );	 	 	        
 	            }
 	            if(!a3.equals("")){
 				postMethod.addParameter( new NameValuePair( a3, p3) );	 	 	        
 	            }
 	            if(!a4.equals("")){
 				postMethod.addParameter( new NameValuePair( a4, p4) );	 	 	        
 	            }
 		        postMethod.addRequestHeader(strings[21],referer);
 		        postMethod.addRequestHeader( strings[14], useragent );   
 		        postMethod.setFollowRedirects( true );
 	            postMethod.setDoAuthentication(true);                
 	            postMethod.setStrictMode(false);
 	            statusCode = client.executeMethod( postMethod );
 	            // Response headers are logged so that a failed login can be traced from the log
 	            // alone.
 	            Header[] headers = postMethod.getResponseHeaders();
 	            for(int cnt=0;cnt<headers.length;cnt++){
 	              logger.info(collection.getName()+strings[6]+headers[cnt].getName()+strings[4]+headers[cnt].getValue());
 	            }  
 	            logger.info(collection.getName()+strings[6]+strings[5]+statusCode);
 	            // Only a 302 leads on to success; any other status, 200 included, is logged as a
 	            // failure and leaves the store unauthenticated.
 	            if(statusCode==HttpStatus.SC_MOVED_TEMPORARILY){
 	            	 String redirectUrl = postMethod.getResponseHeader(strings[0]).getValue();
 	            	 if(redirectUrl==null){
 	            		 redirectUrl="";
 	            	 }
 	            	 if(!redirectUrl.equals("")){ 		            	
 		           	 	 // A relative Location value is resolved against the login URL before the
 		           	 	 // follow-up GET.
 		           	 	 redirectUrl = URLUtility.resolveBase(url, redirectUrl);
 			              logger.info(collection.getName()+strings[6]+strings[18]+redirectUrl);
 	   		              GetMethod getMethod2 = new GetMethod(redirectUrl);									              
 		        	      getMethod2.addRequestHeader(strings[21],referer);
 		        	      getMethod2.addRequestHeader( strings[14], useragent );      
 		        	      getMethod2.setFollowRedirects( true );
 		         	      statusCode = client.executeMethod( getMethod2 );
 		         	      // The status is read before the connection is released, but on failure
 		         	      // the body is read after the release.
 		         	      getMethod2.releaseConnection();
 		        	      if(statusCode==HttpStatus.SC_OK){
 		          		   pageStore.authenticated(true);
 		          		   // Only this path records an authenticated URL, and it returns at once,
 		          		   // skipping the shared return below.
 		          		   pageStore.setAuthenticatedURL(redirectUrl);
 		          		   pageStore.setHttpState(client.getState());                                         
 		          		   pageStore.setClient(client);  
 		          		   postMethod.releaseConnection();
 		          		   return pageStore;
 				        }else{
 				        	errorLogger.error(collection.getName()+strings[6]+url+strings[19]+statusCode);
 				        	logger.error(collection.getName()+strings[6]+url+strings[19]+statusCode);
 				        	logger.error(getMethod2.getResponseBodyAsString());
 				        }	
  	            	 }
	            }else{	            	            		          
	            	errorLogger.error(collection.getName()+strings[6]+url+strings[19]+statusCode);
	            	logger.error(collection.getName()+strings[6]+url+strings[19]+statusCode);
	            	logger.error(postMethod.getResponseBodyAsString());
	            	 
	            }            
 	 		}               					
		} catch (HttpException e) {
			e.printStackTrace();
			logger.error(collection.getName()+strings[6]+url+strings[4]+e.getMessage());
		} catch (IOException e) {
			logger.error(collection.getName()+strings[6]+url+strings[4]+e.getMessage());			
		}
	 } 
 return pageStore;
}
}
