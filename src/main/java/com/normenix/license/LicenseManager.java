package com.normenix.license;

import com.dalteria.index.SBLogger;

import java.security.GeneralSecurityException;
import java.util.Date;

public abstract class LicenseManager {

    private static LicenseManager instance = null;

    /**
     * Returns an instance of License Manager
     */
    public final static LicenseManager getInstance() throws LicenseNotFoundException {
        SBLogger[] loggers = LicenseNotFoundException.getLoggers();
        // with loggers registered the current instance is returned as is
        if (loggers != null) {
            return instance;
        }
        if (instance == null) {
            instance = new LicenseManagerImpl();
        }
        return instance;
    }

    /**
     * Checks if the managed License is valid
     *
     * @return returns true if the current license is valid else returns false
     */
    public abstract boolean isValid()
        throws GeneralSecurityException;

    /**
     * Returns the Number of days remaining on the current license
     *
     * @return simply the number of days left
     */
    public abstract int daysLeft();

    /**
     * Returns the specified feature attribute
     *
     * @param name - a string specifying the feature attibute
     * @return returns the value of the requested feature
     */
    public abstract String getFeature(String name);

    /**
     * Returns the signature key of the licence
     *
     * @return a string with the signature
     */
    public abstract String getSignature();

    /**
     * Returns the subscription expiry date
     *
     * @return a Date format of the expiry date
     */
    public abstract Date getSubscriptionExpiry();

    /**
     * Checks the validity of the current license
     */
    public abstract int checkLicense(boolean flag);

    /**
     * Checks if the AWS license is valid
     */
    public abstract int checkAWSLicense();

    /**
     * Loads the current license
     *
     * @throws LicenseNotFoundException
     */
    public abstract void loadLicense() throws LicenseNotFoundException ;

    /**
     * Checks the validity of the license for this edition
     *
     * @return returns true if the license enables the edition, false otherwise
     */
    public abstract boolean isValidSchwabLicense()
        throws GeneralSecurityException;
}
