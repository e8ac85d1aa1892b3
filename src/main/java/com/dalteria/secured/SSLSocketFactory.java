/*
 * Builds SSL sockets from one SSLContext, created for a single protocol name that the static
 * initializer decodes before any instance can exist. The constructor sets up that context and
 * keeps its socket factory as a delegate. Every cipher-suite query and every createSocket overload
 * forwards to the delegate unchanged, so this class only fixes which protocol and random source
 * back the sockets. getDefault builds a new instance, and so a new context, on each call instead
 * of sharing one.
 */
package com.dalteria.secured;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {
    private javax.net.ssl.SSLSocketFactory delegate;

    private static final String protocolName;

    // the protocol name is stored encoded and decoded at class load
    static {
        char[] chars = "".toCharArray();
        int key = 81;
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 45;
                    break;
                case 4:
                    mask = 108;
                    break;
                case 5:
                    mask = 77;
                    break;
                default:
                    mask = 124;
                    break;
            }
            // Each character is XORed with the key combined with a mask picked by index modulo 7,
            // so the masks repeat every seven characters; index 9, for example, uses the case 2
            // mask because 9 % 7 = 2.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        protocolName = new String(chars).intern();
    }

    public SSLSocketFactory() {
        try {
            SSLContext ctx = SSLContext.getInstance(protocolName);
            // Null key and trust managers make the context fall back to the installed provider
            // defaults, and the fresh SecureRandom seeds it.
            ctx.init(null, null, new SecureRandom());

            delegate = ctx.getSocketFactory();
        } catch (Exception e) {
            // Any failure, such as an unsupported protocol name or a failed init, is rethrown
            // unchecked, so no instance is ever left with a null delegate.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Hides the inherited static getDefault, so callers that go through this class get this
     * factory's context instead of the platform default.
     */
    public static SocketFactory getDefault() {
        return new SSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers SSL over an already connected socket; autoClose decides whether closing the SSL
        // socket also closes s.
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

}
