/*
 * Checks a loaded license and turns its state into integer status codes. The constructor loads the
 * license and converts a hex public key, and each status check first verifies the license
 * signature against that key. checkLicense combines subscription features, the binding address, a
 * customer-domain test and daysLeft into one status code; checkAWSLicense does the same with
 * features and a response from AWSManager when running on AWS. Every feature name and compared
 * value is an entry of a static string table built in the static initializer, so the indices used
 * throughout depend on that table's order.
 */
package com.normenix.license;

import com.dalteria.admin.AWSManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.normenix.util.ByteHex;
import com.normenix.util.DateParser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Map;

/**
 * The {@code LicenseManagerImpl} class is {@code LicenseManager}'s concrete implementation.
 * It validates {@code License}, i.e. checks for license's signature, expiry date and valid usage
 * (including IP address).
 */
public class LicenseManagerImpl extends LicenseManager {
  public License getLic() {
    return lic;
  }

  public void setLic(License lic) {
    this.lic = lic;
  }

  /**
   * A null or blank signature returns false without calling verify; otherwise the hex signature is
   * decoded to bytes and checked against lic.format() with publicKey.
   */
  public boolean isSignatureValid() throws GeneralSecurityException {
    String sig = lic.getSignature();
    if (sig != null && sig.trim().length() != 0) { // ignore leading/trailing whitespace
      return SignatureUtil.verify(lic.format(), ByteHex.convert(sig), publicKey);
    }
    return false;
  }

  @Override
  public boolean isValid() throws GeneralSecurityException {
    if (!isSignatureValid()) {
      return false;
    }
    // Requires strictly positive days, whereas checkLicense accepts zero; a license with no
    // expiration gets -1 and so is invalid here.
    int daysLeft = daysLeft();
    return daysLeft > 0;
  }

  @Override
  public int checkLicense(boolean readonly) {
    // Stays at LICENSE_INVALID when the signature fails or no branch below matches.
    int returnValue = LICENSE_INVALID;
    try {
      if (isSignatureValid()) {
        String subscriptionType = this.getFeature(stringTable[32]);
        String expiryDate;
        expiryDate = this.getFeature(stringTable[12]);

        if (expiryDate == null) {
          expiryDate = "";
        }
        // Setting OK here does not end the method; the next condition can still overwrite the
        // result.
        if (subscriptionType.equals(stringTable[49])) {
          returnValue = LICENSE_OK;
        }
        // Branch order matters: the OK branches accept daysLeft of zero or more, and the mismatch
        // branches come before the expired ones. For example, with a matching binding address and
        // daysLeft of -1, the first branch fails and the fifth gives LICENSE_EXPIRED. If neither
        // the address nor the customer check passes and daysLeft is zero or less, no branch
        // matches and the earlier value is kept.
        if (subscriptionType.equals(stringTable[29]) || expiryDate.equals(stringTable[29])
                || subscriptionType.equals(stringTable[22])) {
          // the binding address and the customer check are each tried in turn
          if (bindingAddressOK(readonly) && daysLeft() >= 0) {
            returnValue = LICENSE_OK;
          } else if (isValidSchwabLicense() && daysLeft() >= 0) {
            returnValue = LICENSE_OK;
          } else if (!bindingAddressOK(readonly) && daysLeft() > 0) {
            returnValue = LICENSE_INVALID_IPADDRESS;
          } else if (!isValidSchwabLicense() && daysLeft() > 0) {
            returnValue = LICENSE_INVALID_IPADDRESS;
          } else if (bindingAddressOK(readonly) && daysLeft() <= 0) {
            returnValue = LICENSE_EXPIRED;
          } else if (isValidSchwabLicense() && daysLeft() <= 0) {
            returnValue = LICENSE_EXPIRED;
          }
        }
      }
    } catch (GeneralSecurityException e) {
      logger.errorWithClassInfo("", e, false, LicenseManagerImpl.class);
      // Signature errors are reported as an address failure rather than LICENSE_INVALID.
      returnValue = LICENSE_INVALID_IPADDRESS;
    }
    return returnValue;
  }

  @Override
  public int checkAWSLicense() {
    int returnValue = LICENSE_INVALID;
    try {
      if (isSignatureValid()) {
        String subscriptionType = this.getFeature(stringTable[1]);
        String s;
        // Any other subscription value ends the check with LICENSE_INVALID before any AWS work.
        if (subscriptionType.equals(stringTable[34])) {
          s = this.getFeature(stringTable[6]);
        } else {
          return returnValue;
        }
        final String aws_subscription_model = s;
        logger.debug(stringTable[10] + aws_subscription_model);
        final String aws_subscription_status = this.getFeature(stringTable[25]);
        logger.debug(stringTable[48] + aws_subscription_status);
        final String aws_instance_id = this.getFeature(stringTable[43]);
        logger.debug(stringTable[35] + aws_instance_id);
        // Outside AWS the license passes without querying AWSManager or checking the instance.
        if (!ConfigFile.isAWS()) {
          returnValue = LICENSE_OK;
          return returnValue;
        }
        AWSManager awsManager = AWSManager.getInstance();
        Map response = awsManager.getAWSResponse();

        // A response without this entry ends the check with LICENSE_INVALID.
        if (response.get(stringTable[38]) == null) {
          logger.info(stringTable[5]);
          return returnValue;
        } else {
          logger.info(stringTable[24] + response.get(stringTable[27]));
        }

        String subscriptionKey = (String) response.get(stringTable[47]);
        logger.info(stringTable[42] + subscriptionKey);
        final String instanceId = (String) response.get(stringTable[44]);
        logger.info(stringTable[4] + instanceId);
        // A null key becomes empty so the equals tests below cannot throw.
        subscriptionKey = (subscriptionKey == null) ? "" : subscriptionKey;
        logger.info(stringTable[46]);
        // Each of the two key and instance pairs writes to the S3 bucket before reporting OK; the
        // status-feature test is reached only if neither pair matches.
        if (subscriptionKey.equals(stringTable[26]) && aws_instance_id.equals(stringTable[19])) {
          logger.info(stringTable[20]);
          awsManager.writeToS3Bucket();
          returnValue = LICENSE_OK;
        } else if (subscriptionKey.equals(stringTable[37]) && aws_instance_id.equals(stringTable[0])) {
          logger.info(stringTable[21]);
          awsManager.writeToS3Bucket();
          returnValue = LICENSE_OK;
        } else if (aws_subscription_status.equals(stringTable[13])
                || aws_subscription_status.equals(stringTable[15])) {
          returnValue = LICENSE_OK;
          logger.info(stringTable[39]);
        } else {
          // A signed license that matches none of the conditions above is reported as an address
          // failure.
          returnValue = LICENSE_INVALID_IPADDRESS;
        }
      }
    } catch (GeneralSecurityException e) {
      logger.error(stringTable[41] + e.getMessage(), e);
      returnValue = LICENSE_INVALID_IPADDRESS;
    }
    return returnValue;
  }

  /**
   * Returns the number of days left till {@code License}'s expiry date.
   * Expiry date is read from the license's expiration value.
   *
   * @return the number of days left till {@code License}'s expiry date, or -1 if none is set
   */
  @Override
  public int daysLeft() {
    String expirationStr = lic.getExpiration();
    if (expirationStr == null || expirationStr.trim().length() == 0)
      return -1;
    long expirationTime = DateParser.toUtilDate(expirationStr).getTime();
    // Integer division truncates toward zero before the +1: 36 hours left gives 1+1 = 2, 12 hours
    // left gives 0+1 = 1, 12 hours past expiry also gives 0+1 = 1, and 36 hours past gives -1+1 =
    // 0.
    return (int) ((expirationTime - System.currentTimeMillis()) / MILLIS_PER_DAY) + 1;
  }

  @Override
  public Date getSubscriptionExpiry() {
    String EvaluationExpiry = getFeature(stringTable[12]);
    final String getFeature = getFeature(stringTable[14]);
    if (EvaluationExpiry == null) {
      EvaluationExpiry = "";
    }
    Date dateToReturn;
    // A missing or blank evaluation-expiry feature takes the date from a different feature;
    // otherwise the feature read above is parsed. Either way the result is local midnight in the
    // system default zone.
    if ("".equalsIgnoreCase(EvaluationExpiry.trim())) {
      String now = getFeature(stringTable[31]);
      LocalDate localDate = LocalDate.parse(now, dateFormatter);
      dateToReturn = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    } else {
      String expirationDate = getFeature;
      LocalDate localDate = LocalDate.parse(expirationDate, dateFormatter);
      dateToReturn = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
    return dateToReturn;
  }


  @Override
  public String getFeature(String name) {
    return lic.getFeature(name);
  }

  /**
   * Returns the signature text from the license data. This does not verify if the signature is valid or not.
   * Use <code>isValid() or isSignatureValid()</code> method to verify the signature.
   *
   * @return the signature, or an empty string if it is missing or blank
   */
  @Override
  public String getSignature() {
    String signature = lic.getSignature();
    if (signature != null) {
      if (signature.trim().length() != 0) // a blank signature counts as missing
        return signature;
    }
    return "";
  }

  /**
   * Used for comparing binding address in feature properties with present IP address.
   * Certain feature values, or read-only use when allowed by the license, skip the IP check.
   *
   * @return <code>true</code> if {@code License}'s binding
   * address is valid for network address on which application is being run;
   * <code>false</code> otherwise
   */
  public boolean bindingAddressOK(boolean readonly) {
    try {
      // checkLicense may call this several times, and each call that reaches the host check
      // resolves the local host address again.
      final String bindingAddress = this.getFeature(stringTable[6]);

      String isFreeKey = this.getFeature(stringTable[7]);
      if (isFreeKey == null) {
        isFreeKey = "";
      }

      // Both features must match their table values for the IP check to be skipped.
      boolean isFreeBoolean = (bindingAddress.equals(stringTable[18]) && isFreeKey.equals(stringTable[28])) ? true : false;
      if (isFreeBoolean) {
        return true;
      }

      // Read-only callers skip the IP check only when this feature holds the matching value.
      if (getFeature(stringTable[30]).equals(stringTable[50]) && readonly) {
        return true;
      }
      // Compares the local host's address text with the trimmed binding address, so a host with
      // several interfaces matches only on the address InetAddress reports.
      isFreeBoolean = InetAddress.getLocalHost().getHostAddress().equals(bindingAddress.trim());
      return isFreeBoolean;
    } catch (UnknownHostException e) {
      return false;
    }
  }

  @Override
  public boolean isValidSchwabLicense() {
    String clientType = this.getFeature(stringTable[8]);
    // Any other client type fails before the domain test.
    if (!clientType.equals(stringTable[3])) {
      return false;
    }
    clientType = "";
    String domain = stringTable[40];
    if (domain.equals(stringTable[17])) {
      // indexOf("") returns 0, so domainPart is always empty and the prefix is just
      // stringTable[23].
      String domainPart = stringTable[16].substring(0, stringTable[33].indexOf(""));
      domain = stringTable[23] + domainPart;
    } else {
      domain = stringTable[2];
    }
    final String customerString = this.getFeature(stringTable[45]);
    // A prefix test, so any customer value that starts with the chosen domain passes.
    return customerString.startsWith(domain);
  }


  /**
   * Status codes returned by checkLicense and checkAWSLicense.
   */
  public static final int LICENSE_OK = 100;
  public static final int LICENSE_INVALID = 101;
  public static final int LICENSE_EXPIRED = 102;
  public static final int LICENSE_INVALID_IPADDRESS = 103;
  public static final int LICENSE_MISSING = 104;
  private static final String licenseFeatureKey;
  private static final String subscriptionFeatureKey;
  /**
   * 86,400,000 fits in an int; daysLeft divides a long by it.
   */
  private static final int MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
  /**
   * Stays null if the hex conversion in the constructor throws, because that exception is only
   * logged.
   */
  private byte[] publicKey;
  private License lic;
  private SBLogger logger;
  private static final String trueValue;
  /**
   * Four-digit year with one- or two-digit month and day separated by hyphens, so both padded and
   * unpadded month and day values parse.
   */
  private static final DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder()
          .appendValue(ChronoField.YEAR, 4)
          .appendLiteral('-')
          .appendValue(ChronoField.MONTH_OF_YEAR, 1, 2, SignStyle.NOT_NEGATIVE)
          .appendLiteral('-')
          .appendValue(ChronoField.DAY_OF_MONTH, 1, 2, SignStyle.NOT_NEGATIVE)
          .toFormatter();

  protected LicenseManagerImpl() throws LicenseNotFoundException {
    // The logger is created first so that a failed key conversion can be logged; if loadLicense
    // throws, the key is never converted.
    this.logger = LogManager.getLogger(stringTable[9]);
    loadLicense();
    try {
      publicKey = ByteHex.convert(stringTable[36]);
    } catch (Exception e) {
      logger.errorWithClassInfo("", e, false, LicenseManagerImpl.class);
    }
  }

  @Override
  public void loadLicense() throws LicenseNotFoundException {
    // Replaces the current license; setLic can also replace it directly.
    lic = License.loadLicense();
  }

  private static final String[] stringTable;

  static {
    // decodes the packed string table, one length-prefixed chunk at a time
    String[] table = new String[51];
    // count is the next free slot in the 51-entry table.
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    int chunkLength = 12;
    // pos starts at -1 so the increment at the top of the loop puts the first chunk at offset 0.
    int pos = -1;
    int key = 32;
    boolean lastPart = false;
    while (true) {
      // After the first chunk, this increment steps past the length character read at the end of
      // the previous pass: with chunkLength 12, the first chunk spans 0 to 11, position 12 holds
      // the next length L, and the next chunk spans 13 to 12+L.
      pos++;
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int mask;
        // The mask repeats every seven characters, and each is combined with the part's key before
        // the XOR.
        switch (k % 7) {
          case 0:
            mask = 105;
            break;
          case 1:
            mask = 11;
            break;
          case 2:
            mask = 101;
            break;
          case 3:
            mask = 54;
            break;
          case 4:
            mask = 9;
            break;
          case 5:
            mask = 55;
            break;
          default:
            mask = 28;
            break;
        }
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }
      table[count++] = new String(chars).intern();
      pos += chunkLength;
      // Another chunk follows while characters remain; its length is the character value at pos.
      if (pos < packedLength) {
        chunkLength = packed.charAt(pos);
        continue;
      }
      if (lastPart) {
        break;
      }
      // After the first packed part, the loop switches to a second part with its own key and first
      // chunk length, and stops when that part is used up.
      packed = "";
      packedLength = "".length();
      chunkLength = 4;
      pos = -1;
      key = 2;
      lastPart = true;
    }
    // The table is published only after every chunk is decoded; trueValue takes the same entry
    // that checkLicense compares with.
    stringTable = table;
    trueValue = table[29];
    licenseFeatureKey = table[11];
    subscriptionFeatureKey = table[12];
  }
}
