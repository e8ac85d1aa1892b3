/*
 * Builds SSL client sockets for Commons HttpClient by creating a new SSLContext on every call,
 * initialised with an EasyX509TrustManager and default key managers and random source, then
 * delegating to that context's socket factory. No context is cached, so each connection gets its
 * own. Only the four-argument createSocket also reads a counter on EasyX509TrustManager before
 * connecting and writes it back incremented when LogManager reports a nonzero flag. Equality and
 * hash code depend only on the class, so any two instances compare equal.
 */
package com.dalteria.scanner.http.ibm;

import com.ibm.net.ssl.SSLContext;
import com.ibm.net.ssl.TrustManager;
import com.dalteria.index.LogManager;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates SSL {@link Socket}s from a context that is initialised with an
 * {@link EasyX509TrustManager}.
 */
public class EasySSLProtocolSocketFactory implements
		SecureProtocolSocketFactory {

	/**
	 * Apache Commons Logging
	 */
	private static final Log log = LogFactory
			.getLog(EasySSLProtocolSocketFactory.class);
	/**
	 * Protocol name passed to SSLContext.getInstance, computed once in the static block below by
	 * XOR-ing each character of a literal with a key that varies with the position modulo 7.
	 */
	private static final String protocol;
	static{
		char[] buf = "".toCharArray();
		for (int i = 0, key = 0x5a, len = buf.length; i < len; i++) {
			int k2 = key;
			switch (i % 7) {
			case 0:
				k2 ^= 0x10;
				break;
			case 1:
				k2 ^= 0x7d;
				break;
			case 2:
				k2 ^= 0x15;
				break;
			case 3:
				k2 ^= 0x47;
				break;
			case 4:
				k2 ^= 0x16;
				break;
			case 5:
				k2 ^= 0x59;
				break;
			case 6:
				k2 ^= 0x4a;
				break;
			}
			buf[i] ^= k2;
		}
		protocol = new String(buf).intern();
	}
	
	/**
	 * A failure in looking up or initialising the context is logged and rethrown as an unchecked
	 * RuntimeException, so callers do not get an IOException for it.
	 */
	private static SSLSocketFactory createSocketFactory() {
		SSLContext context = null;
		try {
			context = SSLContext.getInstance(protocol);
			TrustManager[] tm = { new EasyX509TrustManager(null) };
			context.init(null, tm, null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.toString());
		}
		return context.getSocketFactory();
	}

	public Socket createSocket(String host, int port,
			java.net.InetAddress clientHost, int clientPort) throws IOException,
			java.net.UnknownHostException {
		// The counter is read before connecting, so if socket creation throws, the write-back is
		// skipped and the counter stays as it was.
		int count = EasyX509TrustManager.getCounter();
		Socket socket = createSocketFactory().createSocket(host, port,
				clientHost, clientPort);
		if(LogManager.getFlag()!=0){
			EasyX509TrustManager.setCounter(++count);
		}
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException,
			java.net.UnknownHostException {
		return createSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, java.net.UnknownHostException {
		return createSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public boolean equals(Object obj) {
		int flag = EasyX509TrustManager.getFlag();
		if (flag != 0 && obj == null) {
			return false;
		}
		return obj.getClass().equals(EasySSLProtocolSocketFactory.class);
	}

	@Override
	public int hashCode() {
		// Using the class's hash keeps hashCode consistent with equals, which also depends only on
		// the class.
		return EasySSLProtocolSocketFactory.class.hashCode();
	}

}
