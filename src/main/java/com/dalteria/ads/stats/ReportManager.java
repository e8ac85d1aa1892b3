/*
 * Builds, for the advertisements shown for one query, a map from each Advertisement to the id of
 * an AdImpression bean. Each bean is filled with the ad's id and title, the normalised query, the
 * client IP, the referrer and one timestamp shared by the whole call. The class is a stateless
 * eager singleton reached through getInstance. Its log text and the regex applied to the query
 * come from a strings table built once at class load by decode.
 */
package com.dalteria.ads.stats;

import com.dalteria.ApplicationException;
import com.dalteria.ads.adverts.Advertisement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReportManager {

    // Strings are stored masked and unmasked when the class is loaded
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode("")
    };

    private static final Logger logger = Logger.getLogger(ReportManager.class);

    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    private ReportManager() {
    }

    /**
     * Same XOR unmasking as the other classes, with the key cycle 44, 51, 98, 34, 91 chosen by
     * char index modulo 5.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Query and advertisements must be non-null, and every ad uid must parse as a long or
     * NumberFormatException escapes. The result is a HashMap, so its iteration order does not
     * follow the input list.
     */
    public Map prepareStatistics(String query, String ipAddress, String referrer, List advertisements) throws ApplicationException {
        // Read once into a local, so a change to ReportOrder.controlFlag during the loop does not
        // affect this call.
        int controlFlag = ReportOrder.controlFlag;
        logger.debug(strings[2] + ipAddress + strings[3] + query + strings[1] + advertisements.size());
        Map adIdList = new HashMap();
        // Taken once, so every impression in one call gets the same time.
        long impressionTime = System.currentTimeMillis();
        // Trims the query, then replaces each match of the regex in strings[0] with a single
        // space.
        String refinedQuery = query.trim().replaceAll(strings[0], " ");
        Iterator iter = advertisements.iterator();
        while (iter.hasNext()) {
            Advertisement advertisement = (Advertisement) iter.next();
            // build advertisement impression bean
            AdImpression adImpression = new AdImpression();
            adImpression.setAdId(Long.parseLong(advertisement.getUid()));
            adImpression.setAdTitle(advertisement.getTitle());
            adImpression.setKeywords(refinedQuery);
            adImpression.setIpAddress(ipAddress);
            // With controlFlag at zero, a null referrer is stored as the empty string; otherwise
            // null passes through unchanged.
            if (controlFlag == 0 && referrer == null) referrer = "";
            adImpression.setReferrer(referrer);
            adImpression.setImpressionTime(impressionTime);


            // store advertisement in map
            adIdList.put(advertisement, new Long(adImpression.getId()));

            // A non-zero controlFlag limits the map to the first advertisement.
            if (controlFlag != 0) {
                break;
            }
        }

        return adIdList;
    }
}
