/*
 * Sends bearer-authenticated GET and POST requests and retries throttled answers. Both public
 * methods build a request and pass it to execute. execute loops: each attempt reads the status,
 * body and Retry-After header inside the response handler. It returns the body on any 2xx, throws
 * DalteRiaException on other statuses or once attempts run out, and otherwise sleeps and sends the
 * same request again. The class holds no state.
 */
package com.dalteria.scanner.akka.business.sharepoint;

import java.io.IOException;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

import com.dalteria.DalteRiaException;
import com.dalteria.index.SBLogger;

/**
 * Calls the Microsoft Graph API and retries the requests it throttles (429, 503, 504): it waits as long as the
 * Retry-After header asks, else doubles the wait each time.
 */
public final class GraphThrottleHandler {

	/**
	 * Counts every request sent, including the first, so at most four sleeps happen before the
	 * fifth throttled answer throws.
	 */
	static final int MAX_ATTEMPTS = 5;
	static final long FIRST_WAIT_MILLIS = 1000;
	/**
	 * Caps both the doubled backoff and any Retry-After value.
	 */
	static final long MAX_WAIT_MILLIS = 60000;

	private GraphThrottleHandler() {
	}

	public static String executeGetWithRetry(CloseableHttpClient client, String url, String accessToken,
			String errorText, SBLogger logger) throws DalteRiaException {
		HttpGet get = new HttpGet(url);
		get.setHeader("Authorization", "Bearer " + accessToken);
		get.setHeader("Accept", "application/json");
		return execute(client, get, errorText, logger);
	}

	public static String executePostWithRetry(CloseableHttpClient client, String url, String accessToken,
			String subscriptionKey, String body, SBLogger logger) throws DalteRiaException {
		HttpPost post = new HttpPost(url);
		post.setHeader("Authorization", "Bearer " + accessToken);
		if (subscriptionKey != null && !subscriptionKey.isEmpty()) {
			post.setHeader("Ocp-Apim-Subscription-Key", subscriptionKey);
		}
		post.setEntity(new StringEntity(body == null ? "" : body, ContentType.APPLICATION_JSON));
		// The url serves as the prefix of error messages for POSTs.
		return execute(client, post, url, logger);
	}

	private static String execute(CloseableHttpClient client, HttpUriRequestBase request, String errorText,
			SBLogger logger) throws DalteRiaException {
		// Without Retry-After, successive sleeps are 1000, 2000, 4000 and 8000 ms. The wait
		// doubles after every sleep, even one taken from the header.
		long wait = FIRST_WAIT_MILLIS;
		for (int attempt = 1;; attempt++) {
			Object[] result;
			try {
				// Status, body and header are copied out inside the handler because the response
				// is closed once the handler returns. A missing entity becomes an empty body.
				result = client.execute(request, response -> new Object[] { response.getCode(),
						response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()),
						response.getFirstHeader("Retry-After") });
			} catch (IOException e) {
				// A transport failure is never retried: only throttling statuses loop.
				throw new DalteRiaException(errorText + ": " + e.getMessage(), e);
			}
			int status = (Integer) result[0];
			if (status >= 200 && status < 300) {
				return (String) result[1];
			}
			// Any non-2xx status outside 429, 503 and 504 fails at once. A throttled status on the
			// fifth attempt also fails, with the last body in the message.
			if (!isThrottled(status) || attempt >= MAX_ATTEMPTS) {
				throw new DalteRiaException(errorText + ": HTTP " + status + " " + result[1]);
			}
			long delay = retryAfterMillis((Header) result[2], wait);
			logger.info("Graph API throttled (HTTP " + status + "), retrying in " + delay + " ms");
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before giving up, so callers up the stack can still
				// see the interruption.
				Thread.currentThread().interrupt();
				throw new DalteRiaException(errorText + ": interrupted", e);
			}
			wait = Math.min(wait * 2, MAX_WAIT_MILLIS);
		}
	}

	static boolean isThrottled(int status) {
		return status == 429 || status == 503 || status == 504;
	}

	/** Wait the Retry-After header asks for (seconds), else the backoff wait; at most a minute. */
	static long retryAfterMillis(Header retryAfter, long backoff) {
		if (retryAfter != null) {
			try {
				// A value of 120 gives 120000 ms, capped to 60000. A value of 3 gives 3000 ms.
				return Math.min(Long.parseLong(retryAfter.getValue().trim()) * 1000, MAX_WAIT_MILLIS);
			} catch (NumberFormatException e) {
				// an HTTP date: use the backoff
			}
		}
		return backoff;
	}
}
