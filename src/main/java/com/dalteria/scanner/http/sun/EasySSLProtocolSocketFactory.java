/*
 * Builds SSL client sockets for Commons HttpClient from a new JSSE SSLContext on each call,
 * initialised with an EasyX509TrustManager and default key managers and random source. Every
 * overload gets a fresh factory from createSocketFactory, so no context is shared between
 * connections. The five-argument form reads the connection timeout from HttpConnectionParams. With
 * no timeout it falls back to the four-argument form. With a timeout it binds an unconnected
 * socket to the local address and then connects within that limit. The four-argument form replaces
 * the flags on EasyX509TrustManager after connecting when LogManager reports a nonzero flag.
 */
package com.dalteria.scanner.http.sun;

import com.dalteria.index.LogManager;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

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
	 * Protocol name for SSLContext.getInstance, computed once in the static block by XOR-ing each
	 * character of a literal with a key chosen by position modulo 7.
	 */
	private static final String protocol;
	static{
		char[] buf = "".toCharArray();
		for (int i = 0, key = 0x48, len = buf.length; i < len; i++) {
			int k2 = key;
			switch (i % 7) {
			case 0:
				k2 ^= 0x3f;
				break;
			case 1:
				k2 ^= 0x75;
				break;
			case 2:
				k2 ^= 0x7c;
				break;
			case 3:
				k2 ^= 0x45;
				break;
			case 4:
				k2 ^= 0x37;
				break;
			case 5:
				k2 ^= 0x1a;
				break;
			case 6:
				k2 ^= 0x58;
				break;
			}
			buf[i] ^= k2;
		}
		protocol = new String(buf).intern();
	}
	
	private static SSLSocketFactory createSocketFactory() {
		SSLContext context = null;
		try {
			context = SSLContext.getInstance(protocol);
			// Passing null key managers and a null SecureRandom makes the context use the platform
			// defaults for both.
			context.init(null, new TrustManager[] {
					new EasyX509TrustManager(null) }, null);
		} catch (Exception e) {
			// Any lookup or initialisation failure is logged and rethrown unchecked, so it
			// surfaces as a RuntimeException rather than an IOException.
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.toString());
		}
		return context.getSocketFactory();
	}

	public Socket createSocket(String host, int port,
			java.net.InetAddress clientHost, int clientPort) throws IOException,
			java.net.UnknownHostException {
		// The returned flags are discarded.
		EasyX509TrustManager.getFlags();
		Socket socket = createSocketFactory().createSocket(host, port,
				clientHost, clientPort);
		if(LogManager.getFlag()!=0){
			// Replaces the flags with a new two-element array whose entries are null, and only
			// after the socket was created without throwing.
			EasyX509TrustManager.setFlags(new String[2]);
		}
		return socket;
	}

	/** As the four-argument form; with a connection timeout the socket connects within it. */
	public Socket createSocket(String host, int port, java.net.InetAddress localAddress, int localPort,
			org.apache.commons.httpclient.params.HttpConnectionParams params) throws IOException {
		// A null params object counts as no timeout. For example, a timeout of 5000 binds locally
		// and then connects, waiting at most 5000 ms, while 0 takes the four-argument path.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// The socket is created unconnected so that binding and connecting are separate steps and
		// only the connect step receives the timeout.
		Socket socket = createSocketFactory().createSocket();
		socket.bind(new java.net.InetSocketAddress(localAddress, localPort));
		socket.connect(new java.net.InetSocketAddress(host, port), timeout);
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
		String[] strs = EasyX509TrustManager.getFlags();
		if (strs == null && obj == null) {
			return false;
		}
		return obj.getClass().equals(EasySSLProtocolSocketFactory.class);
	}

	@Override
	public int hashCode() {
		return EasySSLProtocolSocketFactory.class.hashCode();
	}

}
