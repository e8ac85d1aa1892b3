package com.dalteria.index.formauth;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.CookieParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ADFSSamlAuth implements Authenticator {

	private Collection collection;
	private SBLogger logger;
	private Map<String, String> formData;
	private static final String actionKey;

	private static final String s[];
	private static final String postDataKey;
	private static final String valueAttr;


	private static final String locationHeader;
	private static final String charset;
	

	private ADFSSamlAuth() {
		
	}

	@Override
	public List<Cookie> authenticate() {
		List<Cookie> cookies = new ArrayList<>();
		try {
			HttpUrlConnectionClient client = new HttpUrlConnectionClient();
			HttpURLConnection get = client.getConnection();
			get = client.get(collection.getRootURLs().get(0), get, false);
			String response = client.output(get);
			Map<String, String> postData = parseFormInputs(response);
			HttpURLConnection post = client.post(postData.get(actionKey), postData.get(postDataKey), get, false);
			response = client.output(post);
			client.cacheCookies(post);
			postData = buildLoginForm(response, client, post, formData);

			HttpURLConnection.setFollowRedirects(false);
			post = client.post(postData.get(actionKey), postData.get(postDataKey), post, true);
			String location = post.getHeaderField(s[14]);
			client.cacheCookies(post);
			get = client.get(location, post, true);

			response = client.output(get);
			postData = parseSamlResponse(response);
			client.cacheCookies(get);
			client.setRedirects(false);
			post = client.post(postData.get(actionKey), postData.get(postDataKey), get, false);
			client.getCookieManager().getCookieStore().removeAll();
			client.getLocalCookies().clear();
			client.cacheCookies(post);
			get = client.get(post.getHeaderField(locationHeader), post, true);
			client.getCookieManager().getCookieStore().removeAll();
			client.getLocalCookies().clear();
			client.cacheCookies(get);
			location = get.getHeaderField(locationHeader);
			response = client.output(client.get(location, get, true));
			URL url = new URL(location);
			String domainName = url.getHost();
			Map<String, String> tokens = client.getLocalCookies();
			for (String key : tokens.keySet()) {
				String val = tokens.get(key);
				BasicClientCookie cookie = parseCookie(val);
				if (cookie != null) {
					if (cookie.getDomain() == null) {
						cookie.setDomain(domainName);
					}
					cookies.add(cookie);
				}
			}
			client.reset();
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, true, ADFSSamlAuth.class);
		}
		return cookies;
	}

	public ADFSSamlAuth(Collection collection, Map<String, String> formData) {
		this.collection = collection;
		this.formData = formData;
		this.logger = LogManager.getLogger(s[25]);
		
	}

	private Map<String, String> parseFormInputs(String content) {
		Map<String, String> formData = new HashMap<>();
		try {
			Document doc = Jsoup.parse(content);
			Elements forms = doc.getElementsByTag(s[4]);
			logger.info("");
			logger.info(s[15] + forms);
			logger.info("");
			Element form = forms.first();
			String action = form.attr(actionKey);
			logger.info("");
			logger.info(s[28] + form);
			logger.info("");
			String postData = "";
			Elements inputs = form.getElementsByAttributeValue(s[20], s[30]);
			logger.info("");
			logger.info(s[19] + inputs);
			logger.info("");
			for (int i = 0; i < inputs.size(); i++) {
				Element input = inputs.get(i);
				String name = input.attr(s[29]);
				String value = input.attr(valueAttr);
				if (i == 0) {
					postData = URLEncoder.encode(name, charset) + "" + URLEncoder.encode(value, charset);
				} else {
					postData += "" + URLEncoder.encode(name, charset) + "" + URLEncoder.encode(value, charset);
				}
			}
			formData.put(postDataKey, postData);
			formData.put(actionKey, action);
			logger.info("");
			logger.info(s[5] + formData);
			logger.info("");
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, true, ADFSSamlAuth.class);
		}
		return formData;
	}

	private Map<String, String> buildLoginForm(String content, HttpUrlConnectionClient client, HttpURLConnection conn, Map<String,String> userCreds) {
		Map<String, String> formData = new HashMap<>();
		try {
			Document doc = Jsoup.parse(content);
			Element form = doc.getElementById(s[32]);
			if (form == null) {
				logger.info(s[16]);
				form = doc.getElementsByTag(s[3]).first();
			}
			logger.info("");
			logger.info(s[27] + form);
			logger.info("");
			String action = form.attr(s[6]);
			if (!action.startsWith(s[24])) {
				String url = conn.getURL().toURI().toString();
				action = client.resolveBase(url, action);
			}
			Elements inputs = form.getElementsByAttributeValue(s[11], s[31]);
			logger.info("");
			logger.info(s[26] + inputs);
			logger.info("");
			String postData = "";
			for (int i = 0; i < inputs.size(); i++) {
				Element input = inputs.get(i);
				String name = input.attr(s[10]);
				String value = input.attr(s[18]);
				boolean userNamePwd = name.equals(s[13]);
				if (userNamePwd) {
					value = value + s[22];
					logger.info(s[8]+ value);
				}
				if (i == 0) {
					postData = URLEncoder.encode(name, s[12]) + "" + URLEncoder.encode(value, charset);
				} else {
					postData += "" + URLEncoder.encode(name, charset) + "" + URLEncoder.encode(value, charset);
				}
			}
			for(Map.Entry<String,String> cred : userCreds.entrySet()) {
				String name = cred.getKey();
				String value = cred.getValue();
				
				postData += "" + URLEncoder.encode(name, charset) + "" + URLEncoder.encode(value, charset);
				
				
			}
			
			formData.put(s[21], postData);
			formData.put(actionKey, action);
			logger.info("");
			logger.info(s[33] + action);
			logger.info("");
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, true, ADFSSamlAuth.class);
		}
		return formData;
	}

	private Map<String, String> parseSamlResponse(String content) {
		Map<String, String> formData = new HashMap<>();
		try {
			String postData = "";
			Document doc = Jsoup.parse(content);
			Element form = doc.getElementsByTag(s[4]).first();
			String action = form.attr(actionKey);
			Elements inputs = form.getElementsByTag(s[0]);
			for (int i = 0; i < inputs.size(); i++) {
				Element input = inputs.get(i);
				String name = input.attr(s[29]);
				String value = input.attr(valueAttr);
				if (name != null && !name.isEmpty()) {
					if (i == 0) {
						postData = URLEncoder.encode(name, charset) + "" + URLEncoder.encode(value, charset);
					} else {
						postData += "" + URLEncoder.encode(name, charset) + "" + URLEncoder.encode(value, charset);
					}
				}
			}
			formData.put(actionKey, action);
			formData.put(postDataKey, postData);
			logger.info("");
			logger.info(s[17] + postData.length());
			logger.info("");
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, true, ADFSSamlAuth.class);
		}
		return formData;
	}

	private BasicClientCookie parseCookie(final String cookieString) {
		BasicClientCookie basicClientCookie = null;
		try {
			CookieParser parser = new CookieParser(cookieString);
			String name = parser.getName();
			String value = parser.getValue();
			String domain = parser.getDomain();
			String path = parser.getPath();
			boolean secure = parser.getSecure();
			basicClientCookie = new BasicClientCookie(name, value);
			basicClientCookie.setDomain(domain);
			basicClientCookie.setPath(path);
			basicClientCookie.setSecure(secure);
		} catch (Exception e) {
			logger.errorWithClassInfo(s[34], e, false, ADFSSamlAuth.class);
		}
		return basicClientCookie;
	}


	// Decodes the string table.
	static {
		String[] decoded = new String[35];
		int index = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0005';
		int pos = -1;
		label30:
		while (true) {
			int primaryKey = 107;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] b = chunk.toCharArray();
				int length = b.length;
				for (int k = 0; k < length; k++) {
					int key;
					switch (k % 7) {
					case 0: key = 28; break;
					case 1: key = 56; break;
					case 2: key = 20; break;
					case 3: key = 82; break;
					case 4: key = 61; break;
					case 5: key = 19; break;
					default: key = 83;
					}
					b[k] = (char) (b[k] ^ (primaryKey ^ key));
				}
				String d2 = new String(b).intern();
				switch (stage) {
				case 0:
					decoded[index++] = d2;
					pos += chunkLength;
					if (pos < dataLength) {
						chunkLength = data.charAt(pos);
						break;
					}
					s = decoded;
					postDataKey = decoded[1];
					valueAttr = decoded[23];
					locationHeader = decoded[2];
					charset = decoded[7];
					actionKey = decoded[9];
					break label30;
				default:
					decoded[index++] = d2;
					pos += chunkLength;
					if (pos < dataLength) {
						chunkLength = data.charAt(pos);
						continue label30;
					}
					data = "";
					dataLength = "".length();
					chunkLength = '(';
					pos = -1;
					break;
				}
				primaryKey = 97;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}

}
