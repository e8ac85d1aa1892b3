/*
 * Logs in to a site with a form before scanning a collection, using login settings read from that
 * collection's scanner settings. If the configured method matches a table entry, authenticate
 * appends the parameters to the login URL and sends an HttpGet; otherwise it sends the parameters
 * as a url-encoded HttpPost. A 2xx reply returns that request. A 3xx reply is followed once
 * through a response header, and the follow-up request is returned unless it gets 4xx or 5xx.
 * Other statuses are logged and stop the actor's system. setMasterClient must be called before
 * authenticate.
 */
package com.dalteria.scanner.akka.business.http.httpx.ext;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;
import com.dalteria.util.URLUTF8Encoder;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.pekko.actor.AbstractActor;

/**
 * Form login based Auth manager class
 */
public class FormAuthManager implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient like the collection, actor and client, so serialization skips these and a
	 * deserialized copy holds null for them.
	 */
	private final transient SBLogger logger;
	
	private final transient SBLogger errorLogger;

	/**
	 * All read once in the constructor; any parameter name that is null or empty is left out of
	 * the request.
	 */
	private final String loginUrl;
	private final String firstParamName;
	private final String secondParamName;
	private final String thirdParamName;
	private final String fourthParamName;
	private final String firstParamValue;
	private final String secondParamValue;
	private final String thirdParamValue;
	private final String fourthParamValue;
	private final String httpMethod;
	private final transient Collection collection;
	private final Properties settings;
	private final transient AbstractActor actor;
	private final boolean optionFlag;
	/**
	 * Every request in authenticate goes through this client, so it must be set first.
	 */
	private transient CloseableHttpClient masterClient;
	/**
	 * Overwritten by each request sent and kept between calls; statusClass is the hundreds digit,
	 * so 302 gives 3.
	 */
	private int statusCode;
	private int statusClass;
	/**
	 * Only appears in the success log messages.
	 */
	private String contextUrl;

	/**
	 * These header names and the settings keys for their values come from the string table; the
	 * GET redirect follow-up and every POST request carry both headers.
	 */
	private static final String firstHeaderName;

	private static final String firstHeaderProperty;

	private static final String secondHeaderProperty;

	private static final String messageSeparator;

	private static final String secondHeaderName;

	private static final String errorPrefix;

	private static final String[] decodedStrings;

	// decodes the string table chunk by chunk
	static {
		String[] decoded = new String[32];
		int count = 0;
		String data = "";
		int length = "".length();
		char chunkLength = '\b';
		int position = -1;
		outer:
		while (true) {
			// The first pass uses key 97 with a first chunk length of 8; the second pass uses key
			// 92 with a first chunk length of 10.
			int key = 97;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					// The mask cycles over seven values by character index, so the eighth
					// character reuses the first mask.
					switch (index % 7) {
					case 0:
						mask = 124;
						break;
					case 1:
						mask = 66;
						break;
					case 2:
						mask = 19;
						break;
					case 3:
						mask = 57;
						break;
					case 4:
						mask = 99;
						break;
					case 5:
						mask = 105;
						break;
					default:
						mask = 22;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				// Mode -1 stores first-pass chunks until that pass's data runs out, then switches
				// to the second pass. Mode 0 stores second-pass chunks and then assigns the static
				// fields once the last chunk is stored.
				switch (mode) {
				case 0:
					decoded[count++] = value;
					// The character right after a chunk gives the next chunk's length.
					if ((position += chunkLength) < length) {
						chunkLength = data.charAt(position);
						break;
					}
					decodedStrings = decoded;
					firstHeaderName = decoded[31];
					firstHeaderProperty = decoded[30];
					secondHeaderProperty = decoded[7];
					messageSeparator = decoded[27];
					secondHeaderName = decoded[6];
					errorPrefix = decoded[1];
					break outer;
				default:
					decoded[count++] = value;
					if ((position += chunkLength) < length) {
						chunkLength = data.charAt(position);
						continue outer;
					}
					data = "";
					length = "".length();
					chunkLength = '\n';
					position = -1;
					break;
				}
				key = 92;
				position++;
				chunk = data.substring(position, position + chunkLength);
				mode = 0;
			}
		}
	}

	/**
	 * The setting behind optionFlag must be present because equals is called on its value; the
	 * other properties may be null.
	 */
	FormAuthManager(Collection collection, AbstractActor actor) {
		logger = new SBLogger(decodedStrings[12]);
		errorLogger = new SBLogger(decodedStrings[24]);
		this.collection = collection;
		Properties mySettings = collection.getScannerSettings();
		loginUrl = mySettings.getProperty(decodedStrings[23]);
		httpMethod = mySettings.getProperty(decodedStrings[29]);
		firstParamName = mySettings.getProperty(decodedStrings[17]);
		secondParamName = mySettings.getProperty(decodedStrings[15]);
		thirdParamName = mySettings.getProperty(decodedStrings[2]);
		fourthParamName = mySettings.getProperty(decodedStrings[16]);
		firstParamValue = mySettings.getProperty(decodedStrings[18]);
		secondParamValue = mySettings.getProperty(decodedStrings[20]);
		thirdParamValue = mySettings.getProperty(decodedStrings[13]);
		fourthParamValue = mySettings.getProperty(decodedStrings[8]);
		optionFlag = mySettings.getProperty(decodedStrings[10]).equals(decodedStrings[28]);
		settings = mySettings;
		this.actor = actor;
	}

	/**
	 * Returns this, so setContextURL can be chained after build.
	 */
	public FormAuthManager setMasterClient(CloseableHttpClient client) {
		masterClient = client;
		return this;
	}

	public CloseableHttpClient  getMasterClient() {
		return masterClient;
	}

	public FormAuthManager setContextURL(final String url) {
		contextUrl = url;
		return this;
	}

	/**
	 * Returns the request that finished the login, or null on failure; on a failed status it may
	 * also terminate the actor's system. Any IOException from the client is rethrown unchanged.
	 */
	public HttpUriRequestBase authenticate() throws IOException {
		// This flag gates almost every branch: when it is false the GET path returns null on every
		// route.
		boolean exceptionFlag = InvalidProxyException.isDisabled();
		int headerNameLen = 0;
		StringBuilder paramsBuilder = new StringBuilder("");
		// A case-insensitive match takes the query-string path; any other method falls through to
		// the form POST.
		if (httpMethod.equalsIgnoreCase(decodedStrings[4])) {
			if (exceptionFlag) {
				// Each name and value is joined with empty strings, so the pairs sit back to back
				// after the login URL.
				if (!(null == firstParamName
						|| "".equals(firstParamName))) {
					paramsBuilder.append(firstParamName).append("")
							.append(firstParamValue).append("");
				}
				if (!(null == secondParamName || "".equals(secondParamName))) {
					paramsBuilder.append(secondParamName).append("")
							.append(secondParamValue).append("");
				}
				if (!(null == thirdParamName || "".equals(thirdParamName))) {
					paramsBuilder.append(thirdParamName).append("")
							.append(thirdParamValue).append("");
				}
				if (!(null == fourthParamName || "".equals(fourthParamName))) {
					paramsBuilder.append(fourthParamName).append("")
							.append(fourthParamValue);
				}

				headerNameLen = paramsBuilder.length();
			} else {
				// without the flag no parameters are appended
				headerNameLen = (null != firstParamName && "".equals(fourthParamName)) ? 1 : 0;
			}

			// A one-character parameter string, such as a one-letter name with an empty value, is
			// rejected before any request is sent.
			if (1 == headerNameLen) {
				logger.error(decodedStrings[9]);
				if (exceptionFlag) {
					if (null != actor)
						actor.getContext().system().terminate();
				}
				return null;
			}

			String finalMessage = URLUTF8Encoder.encode(loginUrl.trim()
					+ paramsBuilder.toString().trim());

			HttpGet get = new HttpGet(finalMessage);
			try {
				get.setHeader(decodedStrings[21], settings.getProperty(decodedStrings[19]));
				get.setHeader(decodedStrings[5], settings.getProperty(decodedStrings[3]));
				// Only the status code is kept from the response, for example 200 gives
				// statusClass 2.
				statusCode = masterClient.execute(get,HttpResponse::getCode);
				statusClass = statusCode / 100;
				headerNameLen = 2;
				if (exceptionFlag) {
					if (headerNameLen == statusClass) {
						logger.info(decodedStrings[22] + contextUrl
								+ decodedStrings[25] + collection.getName() + "");
						return get;
					}
					// Raising the target to 3 sends a redirect status such as 302 into the
					// follow-up branch below.
					headerNameLen = 3;
				}

			} catch (IOException e) {
				throw e;
			}

			if (headerNameLen == statusClass) {
				final HttpGet get1 = get;
				// The same login request is executed again, and this time the handler returns one
				// header of the response.
				Header header = (Header)masterClient.execute(get1,response -> {
					return 	response.getFirstHeader(decodedStrings[14]);
				});
				if (exceptionFlag && null == header)
					return null;

				// The trimmed and encoded header value becomes the URL of a fresh GET that carries
				// the two static headers.
				String finalizedString = URLUTF8Encoder.encode(header.getValue().trim());
				get = new HttpGet(finalizedString);
				try {
					get.setHeader(
							firstHeaderName,
							settings.getProperty(firstHeaderProperty));
					get.setHeader(secondHeaderName, settings.getProperty(secondHeaderProperty) );
					this.statusCode = masterClient.execute(get,HttpResponse::getCode);
					statusClass = statusCode / 100;
					if (!exceptionFlag) {
						return null;
					}
					// A client or server error on the follow-up is logged with the collection
					// name, stops the actor's system and yields null.
					if (4 == statusClass) {
						logger.error(decodedStrings[26]
								+ statusCode + messageSeparator
								+ collection.getName() + "");
						if (null != actor)
							actor.getContext()
									.system().terminate();
						return null;
					}
					if (5 == statusClass) {
						logger.error(decodedStrings[26]
								+ statusCode + messageSeparator
								+ collection.getName() + "");
						if (null != actor)
							actor.getContext()
									.system().terminate();
						return null;
					}
				} catch (IOException e) {
					throw e;
				}
			} else {
				logger.error(errorPrefix + statusCode
						+ messageSeparator + collection.getName()
						+ "");
				if (exceptionFlag) {
					if (null != actor)
						actor.getContext()
								.system().terminate();
				}
				return null;

			}
			// Reached when the follow-up status is neither 4xx nor 5xx, for example 200 or another
			// 302, so the follow-up GET is returned.
			return get;
		}

		// Form path: each non-empty name with its value becomes one body pair.
		HttpPost post = new HttpPost(loginUrl);
		List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
		if (exceptionFlag) {
			if (!(null == firstParamName || "".equals(firstParamName))) {
				nvpList.add(new BasicNameValuePair(firstParamName,
						firstParamValue));
			}
			if (!(null == secondParamName || "".equals(secondParamName))) {
				nvpList.add(new BasicNameValuePair(secondParamName,
						secondParamValue));
			}
			if (!(null == thirdParamName || "".equals(thirdParamName))) {
				nvpList
						.add(new BasicNameValuePair(thirdParamName,
								thirdParamValue));
			}
			if (!(null == fourthParamName || "".equals(fourthParamName))) {
				nvpList.add(new BasicNameValuePair(fourthParamName,
						fourthParamValue));
			}
		}

		// In this case headerNameLen becomes 1 or 0 and nothing is sent, so the checks below
		// compare it with the statusClass left from an earlier call.
		if (!exceptionFlag && null != firstParamName) {
			// without the flag the form is not sent
			headerNameLen = "".equals(fourthParamName) ? 1 : 0;
		} else {
			post.setEntity(new UrlEncodedFormEntity(nvpList));
			post.setHeader(firstHeaderName, settings
					.getProperty(firstHeaderProperty));
			post.setHeader(secondHeaderName, settings.getProperty(secondHeaderProperty));
			this.statusCode = masterClient.execute(post,HttpResponse::getCode);
			statusClass = statusCode / 100;
			headerNameLen = 2;
		}

		if (exceptionFlag) {
			// A 2xx reply to the form means the login succeeded, so the original POST is returned.
			if (headerNameLen == statusClass) {
				logger.info(decodedStrings[11]
						+contextUrl+ messageSeparator
						+ collection.getName() + "");
				return post;
			}
			headerNameLen = 3;
		}

		if (headerNameLen== statusClass) {
			final HttpPost post1 = post;
			Header header = (Header)masterClient.execute(post1,response -> {
				return 	response.getFirstHeader(decodedStrings[0]);
			});
			if (exceptionFlag && null == header)
				return null;

			// Unlike the GET path, the header value is only trimmed, not encoded, and the
			// follow-up POST has headers but no body.
			String finalMessage = header.getValue().trim();
			post = new HttpPost(finalMessage);

			try {
				post.setHeader(firstHeaderName,	settings.getProperty(firstHeaderProperty));
				post.setHeader(secondHeaderName,settings.getProperty(secondHeaderProperty));
				this.statusCode = masterClient.execute(post,HttpResponse::getCode);
				statusClass = statusCode / 100;
				if (!exceptionFlag) {
					return null;
				}
				if (4 == statusClass) {
					logger.error(errorPrefix
							+ statusCode + messageSeparator
							+ collection.getName() + "");
					if (null != actor)
						actor.getContext()
								.system().terminate();
					return null;
				}
				if (5== statusClass) {
					logger.error(errorPrefix
							+ statusCode + messageSeparator
							+ collection.getName() + "");
					if (null != actor)
						actor.getContext()
								.system().terminate();
					return null;
				}
			} catch (IOException e) {
				throw e;
			}
		} else {
			// Any status outside the expected class is logged; the system is stopped only when the
			// flag is set.
			logger.error(errorPrefix
					+ statusCode + messageSeparator
					+ collection.getName() + "");
			if (exceptionFlag) {
				if (null != actor)
					actor.getContext().system()
							.terminate();
			}
			return null;

		}
		return post;
		}

    /**
     * The constructor is package-private, so code outside the package gets an instance through
     * build.
     */
    public static class Builder {

        public FormAuthManager build(final Collection collection, AbstractActor sys_actor)
        {
            return new FormAuthManager(collection,sys_actor);

        }
    }
}
