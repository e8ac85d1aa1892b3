/*
 * Wraps the platform's default X509 trust manager, built from a given key store, and forwards
 * certificate chain checks and the accepted-issuer list to it. The constructor reads the static
 * state array before initialising the factory, and it adopts the factory's first trust manager
 * only while that state is null; otherwise it resets the logger's shared strings. Static flags and
 * state arrays are shared across all instances through plain setters and getters. The static
 * initializer builds the message used when the factory returns no trust managers.
 */
package com.dalteria.scanner.http.sun;

import com.dalteria.index.SBLogger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EasyX509TrustManager implements X509TrustManager
{

	/** Flags of the trust manager (null unless set). */
	private static String[] flags;

	public static String[] getFlags() {
		return flags;
	}

	public static void setFlags(String[] value) {
		flags = value;
	}


    private X509TrustManager trustManager = null;

    private final static Log log = LogFactory.getLog(EasyX509TrustManager.class);
    
    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        super();
        // Uses the JVM's default trust algorithm, so the delegate follows the platform's settings.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // State is read before init, and the branches below test this snapshot rather than the
        // live field.
        int[] currentState = getState();
        factory.init(keystore);
        TrustManager[] trustManagerArray = factory.getTrustManagers();
        // the default trust manager is only taken over while no state is set
        if (currentState == null) {
            // With no managers there is nothing to delegate to, so construction fails with the
            // statically built message.
            if (trustManagerArray.length == 0) {
               throw new NoSuchAlgorithmException(message);
            }
            // Only the first entry is kept; the cast throws ClassCastException if it is not an
            // X509 trust manager.
            this.trustManager = (X509TrustManager)trustManagerArray[0];
        }
        if (currentState != null)
            SBLogger.setStrings(new String[4]);
    }

    /**
     * Reports trust without inspecting the chain, unlike the check methods below, which delegate.
     */
    public boolean isClientTrusted(X509Certificate[] certificates) {
        return true;
    }

    public boolean isServerTrusted(X509Certificate[] certificates) {
        return true;
    }

    public X509Certificate[] getAcceptedIssuers() {
        return this.trustManager.getAcceptedIssuers();
    }

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Delegates to the wrapped manager, which throws CertificateException when the chain fails
		// validation.
		this.trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.trustManager.checkServerTrusted(chain, authType);
	}
	
	private static int[] state;

	public static void setState(int[] param) {
		state = param;
	}

	public static int[] getState() {
		return state;
	}

	private static final String message;
	static {
		// At class load, a state that is already set is replaced with a fresh four-slot array.
		if (getState() != null)
			setState(new int[4]);
		// decode the obfuscated message text
		char chars[] = "".toCharArray();
		for (int i = chars.length - 1; i >= 0; i--) {
			char c = chars[i];
			// Masks repeat with a period of seven; columns 5 and 6 share the mask 30.
			int column = i % 7;
			int mask;
			switch (column) {
			case 0: 
				mask = 127;
				break;
			case 1: 
				mask = 36;
				break;
			case 2: 
				mask = 60;
				break;
			case 3: 
				mask = 120;
				break;
			case 4: 
				mask = 52;
				break;
			case 5: 
				mask = 30;
				break;
			default:
				mask = 30;
			}
			// Each char is XORed with 108 combined with its column mask, e.g. column 1 gives 108 ^
			// 36 = 72.
			c ^= (108 ^ mask);
			chars[i] = c;
		}

		message = new String(chars).intern();
	}
}
