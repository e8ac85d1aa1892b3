/*
 * Keeps a static licensed flag and lets main call SBLogger.setStrings only when the LicenseManager
 * instance reports valid and that flag is set; in any other case main just returns.
 */
package com.normenix.client;

import com.dalteria.index.SBLogger;
import com.normenix.license.LicenseManager;

public class LicenseClient {

    /**
     * Defaults to false, which makes isUnlicensed return true until setLicensed(true) is called.
     */
    private static boolean licensed;

    static {
        if (isLicensed()) {
            setLicensed(true);
        }
    }

    public static void main(String[] args) throws Exception {
        LicenseManager license = LicenseManager.getInstance();
        boolean unlicensed = isUnlicensed();
        if (license.isValid() && !unlicensed) {
            SBLogger.setStrings(new String[3]);
        } else {
            return;
        }

    }

    public static void setLicensed(boolean licensed) {
        LicenseClient.licensed = licensed;
    }

    public static boolean isLicensed() {
        return licensed;
    }

    public static boolean isUnlicensed() {
        if (!isLicensed()) {
            return true;
        } else {
            return false;
        }
    }
}
