/*
 * Holds one set of Stripe credentials and sync state, with Jackson mapping each field to a
 * snake_case JSON name and two methods converting to and from java.util.Properties. Property keys,
 * defaults, key prefixes and URL strings come from a shared string table that a static initializer
 * fills by unmasking encoded chunks. Class initialization fills that table before any constructor
 * or constant can use it. Setting the secret key can also change the mode, so code that sets both
 * must order the calls deliberately.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Properties;

/**
 * POJO for Stripe credentials storage and API configuration.
 */
public class StripeCredentials {

  // ─── Property Keys ───────────────────────────────────────────────────────────
  public static final String STRIPE_SECRET_KEY;
  public static final String STRIPE_WEBHOOK_SECRET;
  public static final String STRIPE_ACCOUNT_ID;
  public static final String STRIPE_ENABLED;
  public static final String STRIPE_LAST_SYNC;
  public static final String STRIPE_SYNC_STATUS;
  public static final String STRIPE_MODE;

  // ─── API Endpoints ───────────────────────────────────────────────────────────
  public static final String API_BASE_URL;

  @JsonProperty("secret_key")
  private String secretKey;
  @JsonProperty("webhook_secret")
  private String webhookSecret;
  @JsonProperty("account_id")
  private String accountId;
  @JsonProperty("mode")
  private String mode;
  @JsonProperty("enabled")
  private boolean enabled = false;
  @JsonProperty("last_sync")
  private String lastSync;
  @JsonProperty("sync_status")
  private String syncStatus;

  // ─── Constructors ────────────────────────────────────────────────────────────

  public StripeCredentials() {
    // Each new instance starts with a default mode from the table, which setSecretKey or setMode
    // may later replace.
    this.mode = stringTable[5];
  }

  /**
   * Build from loaded properties.
   */
  public static StripeCredentials fromProperties(Properties props) {
    // Both a null and an empty Properties yield null rather than an empty credentials object, so
    // callers must null-check the result.
    if (props == null || props.isEmpty()) {
      return null;
    }
    StripeCredentials creds = new StripeCredentials();
    creds.setSecretKey(props.getProperty(STRIPE_SECRET_KEY));
    creds.setWebhookSecret(props.getProperty(STRIPE_WEBHOOK_SECRET));
    creds.setAccountId(props.getProperty(STRIPE_ACCOUNT_ID));
    // Runs after setSecretKey, so the stored mode, or the table default when that entry is absent,
    // overwrites whatever mode the key prefix detected.
    creds.setMode(props.getProperty(STRIPE_MODE, stringTable[3]));
    // A missing enabled entry falls back to a table default; Boolean.parseBoolean treats any text
    // other than a case-insensitive "true" as false.
    creds.setEnabled(Boolean.parseBoolean(props.getProperty(STRIPE_ENABLED, stringTable[27])));
    creds.setLastSync(props.getProperty(STRIPE_LAST_SYNC));
    creds.setSyncStatus(props.getProperty(STRIPE_SYNC_STATUS));
    return creds;
  }

  /**
   * Convert to Properties for storage.
   */
  public Properties toProperties() {
    Properties props = new Properties();
    // Null fields are skipped because Properties rejects null values; keys here come straight from
    // table entries rather than the STRIPE_ constants read in fromProperties.
    if (secretKey != null)       props.setProperty(stringTable[10], secretKey);
    if (webhookSecret != null)   props.setProperty(stringTable[2], webhookSecret);
    if (accountId != null)       props.setProperty(stringTable[11], accountId);
    if (mode != null)            props.setProperty(stringTable[18], mode);
    props.setProperty(stringTable[15], String.valueOf(enabled));
    if (lastSync != null)        props.setProperty(stringTable[19], lastSync);
    if (syncStatus != null)      props.setProperty(stringTable[0], syncStatus);
    return props;
  }

  // ─── Validation ─────────────────────────────────────────────────────────────

  public boolean isValid() {
    // A null, empty or whitespace-only key is invalid; otherwise the untrimmed key must begin with
    // one of two table prefixes.
    if (secretKey == null || secretKey.trim().isEmpty()) return false;
    return secretKey.startsWith(stringTable[16]) || secretKey.startsWith(stringTable[12]);
  }

  public String getApiBaseUrl() {
    return stringTable[6];
  }

  public String getProductsUrl() {
    return stringTable[8];
  }

  public String getPricesUrl() {
    return stringTable[23];
  }

  public String getWebhookEndpointsUrl() {
    return stringTable[13];
  }

  public String getAccountUrl() {
    return stringTable[17];
  }

  public boolean isLiveMode() {
    // Only the key prefix decides this; the mode field is not consulted, so the two can disagree
    // after setMode.
    return secretKey != null && secretKey.startsWith(stringTable[24]);
  }

  // ─── Getters & Setters ──────────────────────────────────────────────────────

  public String getSecretKey() { return secretKey; }
  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
    // Auto-detect mode from key prefix
    if (secretKey != null) {
      // A key matching neither prefix, or a null key, leaves the previous mode unchanged.
      if (secretKey.startsWith(stringTable[24])) {
        this.mode = stringTable[1];
      } else if (secretKey.startsWith(stringTable[7])) {
        this.mode = stringTable[3];
      }
    }
  }

  public String getWebhookSecret() { return webhookSecret; }
  public void setWebhookSecret(String webhookSecret) { this.webhookSecret = webhookSecret; }

  public String getAccountId() { return accountId; }
  public void setAccountId(String accountId) { this.accountId = accountId; }

  public String getMode() { return mode; }
  public void setMode(String mode) { this.mode = mode; }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public String getLastSync() { return lastSync; }
  public void setLastSync(String lastSync) { this.lastSync = lastSync; }

  public String getSyncStatus() { return syncStatus; }
  public void setSyncStatus(String syncStatus) { this.syncStatus = syncStatus; }

  private static final String[] stringTable;

  static {
    String[] table = new String[28];
    // The first chunk's opening string is 18 chars long; the count it returns is the index where
    // the second chunk's strings start.
    int count = decodeChunk(table, 0, "", (char) 18, 16);
    decodeChunk(table, count, "", (char) 17, 60);
    stringTable = table;
    // These constants are assigned only after stringTable is set, since each reads an entry from
    // it.
    STRIPE_LAST_SYNC = stringTable[21];
    STRIPE_MODE = stringTable[22];
    STRIPE_WEBHOOK_SECRET = stringTable[9];
    STRIPE_SYNC_STATUS = stringTable[4];
    STRIPE_ENABLED = stringTable[20];
    STRIPE_ACCOUNT_ID = stringTable[14];
    API_BASE_URL = stringTable[25];
    STRIPE_SECRET_KEY = stringTable[26];
  }

  // Splits an encoded chunk into strings (every string after the first is preceded by its length char),
  // unmasks each one with the chunk key and stores it in the table; returns the next free table index.
  private static int decodeChunk(String[] table, int count, String chunk, char firstLength, int key) {
    // The first string's length comes from the argument; each later one reads its length from the
    // chunk.
    int length = firstLength;
    int pos = 0;
    while (true) {
      char[] chars = chunk.substring(pos, pos + length).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        // The mask cycles through seven fixed values by position, so position 8 uses 8 % 7 = 1,
        // mask 119, and its char is XORed with key ^ 119.
        switch (i % 7) {
          case 0:
            mask = 67;
            break;
          case 1:
            mask = 119;
            break;
          case 2:
            mask = 3;
            break;
          case 3:
            mask = 74;
            break;
          case 4:
            mask = 4;
            break;
          case 5:
            mask = 3;
            break;
          default:
            mask = 103;
            break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ mask));
      }
      // Interning lets equal decoded strings share one instance.
      table[count++] = new String(chars).intern();
      pos += length;
      // Reaching the chunk end right after a string ends decoding; otherwise the next char is the
      // length of the following string.
      if (pos >= chunk.length()) {
        return count;
      }
      length = chunk.charAt(pos);
      pos++;
    }
  }
}
