/*
 * Sends a text body as an HTTP POST through the commons-httpclient client and returns the server's
 * reply as a string. The destination is built from the protocol and remote host of a
 * RequestWrapper made for the given url, then a port from AdServlet or, as a fallback,
 * ClientServlet, then the url itself.
 */
package com.dalteria.ads.adapter;

import com.dalteria.ads.adverts.AdServlet;
import com.dalteria.ads.client.ClientServlet;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * DalteRia HTTP request which send a message to the server and returns a response from the server.
 */
public class DalteriaRestRequest {
	private String url;
	/**
	 * Shared by all instances; send reads it once, and only a zero value allows the ClientServlet
	 * port fallback.
	 */
	public static int state=0;
	private String body;
	public static final String ENCODING = "UTF-8";
	public DalteriaRestRequest(String url,String body){
		this.url=url;
		this.body=body;
	}
	public String send() throws IOException	{
		int n=state;
		InvocationContextFilter.getInvocationContext();
		RequestWrapper rw=new RequestWrapper(strings[0],url);
			rw.setContent(body.getBytes(ENCODING));
			rw.setCharacterEncoding(ENCODING);			
			// Drops the first nine characters of url; a shorter url throws
			// StringIndexOutOfBoundsException.
			rw.setPathInfo(url.substring(9));
			HttpClient client=new HttpClient();
			String httpProtocol=rw.getProtocol()+strings[1]+rw.getRemoteHost()+":";
			String port=AdServlet.SERVERPORT_STRING;
			if(n==0&&(port==null||port.trim().equals("")))
			{port=ClientServlet.SERVERPORT_STRING;}
			
			String destURL=httpProtocol+port+strings[2]+url;			
			PostMethod pm=new PostMethod(destURL);			
			pm.setRequestBody(body);
			// A failed execution is only printed, and the response body is still read and
			// returned.
			try	{client.executeMethod(pm);}catch (Exception ex)	{ex.printStackTrace();}		
			return pm.getResponseBodyAsString();
	}
  // strings are stored XOR-encoded and decoded once on class load
  static{
	  String encoded[]={"","",""};
	  String saa[]=new String[encoded.length];
	  for(int i=0;i<encoded.length;i++)
	  {saa[i]=decode(encoded[i]);}
	  strings=saa;
  }
  /**
   * Uses the same five-key cycle by index mod 5 as the admin servlet's decoder, but with different
   * key values.
   */
  private static String decode(String s){
	  char chars[]=s.toCharArray();
	  for(int i=0;i<chars.length;i++)
	  {int key;
	  switch(i%5)
	  {case 0:key=52;break;
	  case 1:key=39;break;
	  case 2:key=68;break;
	  case 3:key=7;break;
	  default:key=92;break;}
	  chars[i]=(char)(chars[i]^key);}
	  return new String(chars).intern();
  }
  private static final String[] strings;
}
