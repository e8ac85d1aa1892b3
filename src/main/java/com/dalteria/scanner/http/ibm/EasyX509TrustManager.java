/*
 * Wraps the first X509 trust manager that a TrustManagerFactory builds for a keystore, and passes
 * client and server chain checks to it. A static flag, set to false when the class loads, decides
 * at construction time whether that delegate is kept. Each constructor reads the flag once, so
 * changing it later does not affect instances that already exist. With the flag set, no delegate
 * is kept and both trust checks answer false. The factory algorithm name and the error message
 * come from a static string table filled when the class loads.
 */
package com.dalteria.scanner.http.ibm;

import com.ibm.net.ssl.TrustManager;
import com.ibm.net.ssl.TrustManagerFactory;
import com.ibm.net.ssl.X509TrustManager;
import com.dalteria.index.SBLogger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>X509TrustManager</code> that checks client and server certificate chains
 * against the trust manager of the given keystore.
 */
public class EasyX509TrustManager implements X509TrustManager
{
   /**
    * Stays null when the instance is built with the flag set; the two trust checks then answer
    * false instead of delegating.
    */
   private X509TrustManager trustManager = null;

   private final static Log log;

   private static boolean bypassEnabled;

   /**
    * The constructor uses index 1 as the factory algorithm name and index 0 as the message for an
    * empty factory result.
    */
   private static final String[] stringTable;

   static
   {
      String[] decoded = new String[2];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      // The flag starts false, so instances built before any call to setBypassEnabled wrap a real
      // trust manager.
      setBypassEnabled(false);
      int chunkLength = 36;
      int offset = -1;
      // Decodes the string table: each chunk is xor-ed with a rotating key, the char
      // following a chunk gives the length of the next one.
      while (true)
      {
         offset++;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
         for (int i = 0; i < chars.length; i++)
         {
            int key;
            switch (i % 7)
            {
               case 0:
                  key = 15;
                  break;
               case 1:
                  key = 105;
                  break;
               case 2:
                  key = 119;
                  break;
               case 3:
                  key = 6;
                  break;
               case 4:
                  key = 5;
                  break;
               case 5:
                  key = 77;
                  break;
               default:
                  key = 25;
                  break;
            }
            chars[i] = (char) (chars[i] ^ (1 ^ key));
         }
         decoded[count++] = new String(chars).intern();
         if ((offset += chunkLength) < encodedLength)
         {
            chunkLength = encoded.charAt(offset);
            continue;
         }
         break;
      }
      stringTable = decoded;
      log = LogFactory.getLog(EasyX509TrustManager.class);
   }

   /**
    * Builds the wrapped trust manager from the given keystore unless bypass is enabled.
    */
   public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException
   {
      // The flag is read once into a local, so both branches below see the same value during one
      // construction.
      boolean bypass = isBypassEnabled();
      this.trustManager = null;
      // The factory is created and initialised whatever the flag is, so an unknown algorithm or a
      // keystore failure still surfaces as the declared exception.
      TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(stringTable[1]);
      trustMgrFactory.init(keystore);

      TrustManager[] trustManagers = trustMgrFactory.getTrustManagers();
      if (!bypass)
      {
         // An empty array means the factory produced no manager; throwing here keeps an enforcing
         // instance from ending up with a null delegate.
         if (trustManagers.length == 0)
         {
            throw(new NoSuchAlgorithmException(stringTable[0]));
         }
         // Only the first manager is used, and the cast assumes it implements the X509 interface.
         this.trustManager = (X509TrustManager) trustManagers[0];
      }
      if (bypass)
      {
         // Side effect on the shared logger state: SBLogger's string array is replaced by a new
         // three-element array of nulls.
         SBLogger.setStrings(new String[3]);
      }
   }

   public boolean isClientTrusted(X509Certificate[] certificates)
   {
      // Short-circuits on a missing delegate, so an instance built with the flag set rejects every
      // chain.
      return trustManager != null && trustManager.isClientTrusted(certificates);
   }

   public boolean isServerTrusted(X509Certificate[] certificates)
   {
      return trustManager != null && trustManager.isServerTrusted(certificates);
   }

   @Override
   public X509Certificate[] getAcceptedIssuers()
   {
      return(trustManager.getAcceptedIssuers());
   }

   public static void setBypassEnabled(boolean b)
   {
      bypassEnabled = b;
   }

   public static boolean isBypassEnabled()
   {
      return bypassEnabled;
   }

   public static boolean isEnforced()
   {
      // Always the inverse of isBypassEnabled.
      return !isBypassEnabled();
   }
}
