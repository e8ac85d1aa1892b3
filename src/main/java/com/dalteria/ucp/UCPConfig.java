/*
 * Holds one process-wide configuration of merchant details, fulfillment methods, session and
 * currency settings and capability flags, and turns it into a discovery profile. The defaults come
 * from a static string table that is decoded once when the class loads, before any instance can be
 * built. A static boolean, set to false at load, gates most of the output. While it is false,
 * capabilities and services follow the flags and getBaseUrl falls back to a table default. When it
 * is true, getInstance stops creating the instance and the capability lists come back empty.
 */
package com.dalteria.ucp;

import com.dalteria.index.SBLogger;
import com.dalteria.ucp.models.UCPCheckout;
import com.dalteria.ucp.models.UCPDiscoveryProfile;
import com.dalteria.ucp.models.UCPItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * UCP Configuration Manager
 *
 * Manages UCP endpoint configuration including merchant information,
 * capabilities, and business settings.
 */
public class UCPConfig {

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static UCPConfig instance;

    // Merchant Information
    private String merchantId;
    /**
     * No shown method other than the accessors reads this flag.
     */
    private boolean enabled = true;

    private String merchantName;
    private String merchantDescription;
    private String merchantLogoUrl;
    private String merchantWebsite;
    private String merchantSupportEmail;
    private String baseUrl;

    // Fulfillment Methods
    private List<UCPCheckout.FulfillmentMethod> fulfillmentMethods;

    // Session Configuration
    private int sessionTimeoutMinutes = 30;
    /**
     * This initializer can read strings because static initialization finishes before the first
     * instance is constructed.
     */
    private String defaultCurrency = strings[16];

    // Capabilities
    private boolean catalogEnabled = true;
    private boolean checkoutEnabled = true;
    private boolean ordersEnabled = false;
    private boolean identityLinkingEnabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private UCPConfig() {
        initDefaults();
    }

    /**
     * Synchronized, so concurrent first calls create one instance; when state is true this returns
     * the field as it stands, which is null if no instance was made earlier.
     */
    public static synchronized UCPConfig getInstance() {
        if(!isStateUnset()){
            return instance;
        }
        if (instance == null) {
            instance = new UCPConfig();
        }
        return instance;
    }

    /**
     * Fills the merchant id, name, description and website from the table; the logo URL, support
     * email and base URL stay null until a setter is called.
     */
    private void initDefaults() {
        // Default merchant info
        merchantId = strings[14];
        merchantName = strings[9];
        merchantDescription = strings[1];
        merchantWebsite = strings[17];

        // Default fulfillment methods
        fulfillmentMethods = new ArrayList<>();

        UCPCheckout.FulfillmentMethod standard = new UCPCheckout.FulfillmentMethod();
        standard.setId(strings[35]);
        standard.setType(strings[20]);
        standard.setName(strings[0]);
        standard.setDescription(strings[25]);
        // All four prices share the same currency entry, strings[2].
        standard.setPrice(UCPItem.Price.of(5.99, strings[2]));
        standard.setEstimatedDaysMin(5);
        standard.setEstimatedDaysMax(7);
        fulfillmentMethods.add(standard);

        UCPCheckout.FulfillmentMethod expedited = new UCPCheckout.FulfillmentMethod();
        expedited.setId(strings[36]);
        expedited.setType(strings[10]);
        expedited.setName(strings[26]);
        expedited.setDescription(strings[23]);
        expedited.setPrice(UCPItem.Price.of(12.99, strings[2]));
        expedited.setEstimatedDaysMin(2);
        expedited.setEstimatedDaysMax(3);
        fulfillmentMethods.add(expedited);

        UCPCheckout.FulfillmentMethod nextDay = new UCPCheckout.FulfillmentMethod();
        nextDay.setId(strings[13]);
        nextDay.setType(strings[10]);
        nextDay.setName(strings[4]);
        nextDay.setDescription(strings[7]);
        nextDay.setPrice(UCPItem.Price.of(24.99, strings[2]));
        nextDay.setEstimatedDaysMin(1);
        nextDay.setEstimatedDaysMax(1);
        fulfillmentMethods.add(nextDay);

        UCPCheckout.FulfillmentMethod pickup = new UCPCheckout.FulfillmentMethod();
        pickup.setId(strings[27]);
        pickup.setType(strings[10]);
        pickup.setName(strings[11]);
        pickup.setDescription(strings[32]);
        // Pickup is the only method with a zero price.
        pickup.setPrice(UCPItem.Price.of(0.0, strings[2]));
        pickup.setEstimatedDaysMin(5);
        pickup.setEstimatedDaysMax(7);
        fulfillmentMethods.add(pickup);
    }

    /**
     * Build the discovery profile from the merchant information and the
     * enabled capabilities and services.
     */
    public UCPDiscoveryProfile buildDiscoveryProfile() {

        // A new profile is built on each call, so later setter calls show up in the next profile.
        UCPDiscoveryProfile profile = new UCPDiscoveryProfile();

        UCPDiscoveryProfile.MerchantInfo merchantInfo = new UCPDiscoveryProfile.MerchantInfo();
        merchantInfo.setId(merchantId);
        merchantInfo.setName(merchantName);
        merchantInfo.setDescription(merchantDescription);
        merchantInfo.setLogoUrl(merchantLogoUrl);
        merchantInfo.setWebsite(merchantWebsite);
        merchantInfo.setSupportEmail(merchantSupportEmail);
        profile.setMerchant(merchantInfo);

        List<String> capabilities = new ArrayList<>();
        // Entries are added only while state is false. With the default flags (catalog and
        // checkout on), that gives four entries; when state is true the list is empty.
        if (isStateUnset()) {
            if (catalogEnabled) {
                capabilities.add(strings[34]);
                capabilities.add(strings[19]);
            }

            if (checkoutEnabled) {
                capabilities.add(strings[38]);
                capabilities.add(strings[37]);
            }
            if (ordersEnabled) {
                capabilities.add(strings[30]);
            }

            if (identityLinkingEnabled) {
                capabilities.add(strings[31]);
            }
        }
        profile.setCapabilities(capabilities);

        // LinkedHashMap keeps the insertion order, so the catalog service is listed before the
        // checkout service.
        Map<String, UCPDiscoveryProfile.ServiceDefinition> services = new LinkedHashMap<>();
        // This starts as catalogEnabled and is kept only when state is true. Otherwise it becomes
        // checkoutEnabled. With the defaults, state false yields both services and state true
        // yields only the checkout service.
        boolean addCheckoutService = catalogEnabled;
        if(isStateUnset()) {
            if (catalogEnabled) {
                UCPDiscoveryProfile.ServiceDefinition catalogService = new UCPDiscoveryProfile.ServiceDefinition();
                // Endpoints are getBaseUrl() with a table suffix appended, so they follow
                // getBaseUrl's state-dependent choice.
                catalogService.setEndpoint(getBaseUrl() + strings[28]);
                catalogService.setVersion(strings[3]);
                catalogService.setDescription(strings[6]);
                services.put(strings[21], catalogService);
            }
            addCheckoutService = checkoutEnabled;
        }
        if (addCheckoutService) {
            UCPDiscoveryProfile.ServiceDefinition checkoutService = new UCPDiscoveryProfile.ServiceDefinition();
            checkoutService.setEndpoint(getBaseUrl() + strings[18]);
            checkoutService.setVersion(strings[22]);
            checkoutService.setDescription(strings[29]);
            services.put(strings[8], checkoutService);
        }
        profile.setServices(services);

        // When state is true, this hands SBLogger a new array of four null entries.
        if (!isStateUnset()){
            SBLogger.setStrings(new String[4]);
        }
        return profile;
    }

    /**
     * Returns the list of supported capabilities based on current configuration
     */
    public List<String> getSupportedCapabilities() {
        // Uses different table entries from buildDiscoveryProfile, and checkout contributes one
        // entry here instead of two.
        List<String> capabilities = new ArrayList<>();
        if(isStateUnset()) {
            if (catalogEnabled) {
                capabilities.add(strings[15]);
                capabilities.add(strings[33]);
            }

            if (checkoutEnabled) {
                capabilities.add(strings[12]);
            }
            if (ordersEnabled) {
                capabilities.add(strings[5]);
            }

            if (identityLinkingEnabled) {
                capabilities.add(strings[24]);
            }
        }

        // !isStateUnset() equals the current state, so this call writes back the value that state
        // already holds.
        if(SBLogger.getStrings() == null){
            setState(!isStateUnset());
        }
        return capabilities;
    }

    // Getters and Setters

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantDescription() {
        return merchantDescription;
    }

    public void setMerchantDescription(String merchantDescription) {
        this.merchantDescription = merchantDescription;
    }

    public String getMerchantLogoUrl() {
        return merchantLogoUrl;
    }

    public void setMerchantLogoUrl(String merchantLogoUrl) {
        this.merchantLogoUrl = merchantLogoUrl;
    }

    public String getMerchantWebsite() {
        return merchantWebsite;
    }

    public void setMerchantWebsite(String merchantWebsite) {
        this.merchantWebsite = merchantWebsite;
    }

    public String getMerchantSupportEmail() {
        return merchantSupportEmail;
    }

    public void setMerchantSupportEmail(String merchantSupportEmail) {
        this.merchantSupportEmail = merchantSupportEmail;
    }

    /**
     * While state is false, this returns strings[39] unless baseUrl is non-null and non-empty. For
     * example, null or "" gives the table default, while "x" gives "x". When state is true it
     * returns the field unchanged.
     */
    public String getBaseUrl() {
        if(isStateUnset()) {
            String base = strings[39];
            if (baseUrl != null)
                base = baseUrl.isEmpty() ? base : baseUrl;
            return base;
        }return this.baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns the stored list itself, so callers that change it change this configuration.
     */
    public List<UCPCheckout.FulfillmentMethod> getFulfillmentMethods() {
        return fulfillmentMethods;
    }

    public void setFulfillmentMethods(List<UCPCheckout.FulfillmentMethod> fulfillmentMethods) {
        this.fulfillmentMethods = fulfillmentMethods;
    }

    public int getSessionTimeoutMinutes() {
        return sessionTimeoutMinutes;
    }

    public void setSessionTimeoutMinutes(int sessionTimeoutMinutes) {
        this.sessionTimeoutMinutes = sessionTimeoutMinutes;
    }

    public String getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency(String defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    public boolean isCatalogEnabled() {
        return catalogEnabled;
    }

    public void setCatalogEnabled(boolean catalogEnabled) {
        this.catalogEnabled = catalogEnabled;
    }

    public boolean isCheckoutEnabled() {
        return checkoutEnabled;
    }

    public void setCheckoutEnabled(boolean checkoutEnabled) {
        this.checkoutEnabled = checkoutEnabled;
    }

    public boolean isOrdersEnabled() {
        return ordersEnabled;
    }

    public void setOrdersEnabled(boolean ordersEnabled) {
        this.ordersEnabled = ordersEnabled;
    }

    public boolean isIdentityLinkingEnabled() {
        return identityLinkingEnabled;
    }

    public void setIdentityLinkingEnabled(boolean identityLinkingEnabled) {
        this.identityLinkingEnabled = identityLinkingEnabled;
    }

    /**
     * Gets the fulfillment method by ID
     */
    public Optional<UCPCheckout.FulfillmentMethod> getFulfillmentMethodById(String methodId) {
        // Scans the methods in insertion order and returns the first one whose id equals methodId;
        // a null methodId matches nothing and yields an empty Optional.
        return fulfillmentMethods.stream()
                .filter(m -> m.getId().equals(methodId))
                .findFirst();
    }

    /**
     * Shared by all callers and separate from the integer field of the same name in ResultsBean;
     * it defaults to false and the static block sets it to false again.
     */
    private static boolean state;
    public static void setState(boolean value){state = value;}
    public static boolean getState(){return state;}
    /**
     * True exactly when state is false.
     */
    public static boolean isStateUnset(){
        if(!getState()){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Filled once by the static block below; the class reads indices 0 to 39.
     */
    private static final String[] strings;
    // Decodes two packed string tables; each entry is preceded by its length
    static{
        // Forty slots, one for each index read elsewhere in the class.
        String[] decoded = new String[40];
        int idx = 0;
        String s = "";
        int max = "".length();
        // Resets the shared flag when the class loads, before any method can read it.
        setState(false);
        // Only the first entry of each table has a fixed length; each later length is read from
        // the character just before that entry.
        int size = 17;
        // pos starts at -1 because it is incremented before each read, which skips the length
        // character that precedes each later entry.
        int pos = -1;
        int key = 58;
        boolean secondTable = false;
        while(true){
            pos++;
            char[] chars = s.substring(pos, pos + size).toCharArray();
            for(int track = 0; track < chars.length; track++){
                int mask;
                // The mask cycles through seven values by position within the entry, so the
                // character at position 7 uses the same mask as position 0.
                switch(track % 7){
                    case 0:
                        mask = 78;
                        break;
                    case 1:
                        mask = 68;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    case 4:
                        mask = 23;
                        break;
                    case 5:
                        mask = 36;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                // The XOR with key ^ mask is its own inverse, so applying it twice restores the
                // original character.
                chars[track] = (char) (chars[track] ^ (key ^ mask));
            }
            // Interning makes equal strings share a single instance.
            decoded[idx++] = new String(chars).intern();
            // Moves past the entry; if more of the table remains, the character there gives the
            // next entry's length.
            if((pos += size) < max){
                size = s.charAt(pos);
                continue;
            }
            // The loop ends only after the second table has been consumed; the first table ending
            // switches to the second one.
            if(secondTable){
                break;
            }
            s = "";
            max = "".length();
            // The second table starts with a different first-entry length and a different key, and
            // its entries continue in the same array after the first table's entries.
            size = 8;
            pos = -1;
            key = 25;
            secondTable = true;
        }
        // The array is assigned to the final field only after both tables are decoded.
        strings = decoded;
    }
}
