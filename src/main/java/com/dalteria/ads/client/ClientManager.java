/*
 * Selects advertisements for the ad client and resolves click targets. Both paths read through the
 * featured result DAO and turn its runtime failures into ApplicationException. For a query, it
 * asks for as many ads as were shown before plus three. It keeps those that are active, within
 * their dates and not shown before, stops at three, and returns whatever the report manager builds
 * from them. One shared instance serves all callers and holds no state.
 */
package com.dalteria.ads.client;

import com.dalteria.ApplicationException;
import com.dalteria.ads.adverts.Advertisement;
import com.dalteria.ads.stats.ReportManager;
import com.dalteria.api.web.ui.featuredresult.FeaturedResultService.FEATURED_RESULT_STATUS;
import com.dalteria.featuredresult.FeaturedResultDAO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the ad client: picks the active advertisements that match a query (leaving out those already
 * shown) and records their impressions, and resolves the target URL of a clicked advertisement.
 */
public class ClientManager {

    /** Most advertisements returned for one query. */
    static final int MAX_ADVERTISEMENTS = 3;

    private static final ClientManager instance = new ClientManager();

    private ClientManager() {
    }

    public static ClientManager getInstance() {
        return instance;
    }

    /** The URL the advertisement {@code adId} leads to. */
    public String processClickThrough(long adId) throws ApplicationException {
        Advertisement ad;
        try {
            ad = FeaturedResultDAO.getInstance().load(String.valueOf(adId));
        } catch (RuntimeException e) {
            throw new ApplicationException(e.getMessage(), "The advertisement " + adId + " could not be read");
        }
        // A missing ad, or an ad whose URL is null or blank, becomes the same
        // ApplicationException. The caller never receives an empty target.
        if (ad == null || ad.getUrl() == null || ad.getUrl().isBlank()) {
            throw new ApplicationException("Unknown advertisement " + adId, "No advertisement with a URL has the id " + adId);
        }
        return ad.getUrl();
    }

    /**
     * The active advertisements for {@code query} (at most {@link #MAX_ADVERTISEMENTS}, none of
     * {@code previousAdIds}), each with the id of its recorded impression.
     */
    public Map prepareAdvertisements(String query, String ipAddress, String referrer, List previousAdIds)
            throws ApplicationException {
        // A blank query returns an empty map without reading ads or recording statistics.
        if (query == null || query.isBlank()) {
            return new LinkedHashMap();
        }
        List<Advertisement> found;
        try {
            // Asks for extra rows so that skipping already shown ads can still leave three. For
            // example, two previous ids request five. previousAdIds must not be null, since its
            // size is read here.
            found = FeaturedResultDAO.getInstance().getAdList(1, MAX_ADVERTISEMENTS + previousAdIds.size(), null, null,
                    query, null, null);
        } catch (RuntimeException e) {
            throw new ApplicationException(e.getMessage(), "The advertisements could not be read");
        }
        long now = System.currentTimeMillis();
        List<Advertisement> selected = new ArrayList<>();
        for (Advertisement ad : found) {
            // Stops once three are picked, even if later rows would also qualify.
            if (selected.size() >= MAX_ADVERTISEMENTS) {
                break;
            }
            // uidOf gives null for a non-numeric uid. Such an ad is excluded only if the previous
            // list itself contains null.
            if (isShowable(ad, now) && !previousAdIds.contains(uidOf(ad))) {
                selected.add(ad);
            }
        }
        return ReportManager.getInstance().prepareStatistics(query, ipAddress, referrer, selected);
    }

    /** Active, and within its dates when it uses dates. */
    static boolean isShowable(Advertisement ad, long now) {
        // The status must equal the text of the ACTIVE constant. A null status is never active.
        if (!FEATURED_RESULT_STATUS.ACTIVE.toString().equals(ad.getStatus())) {
            return false;
        }
        // With dates in use, the start must have passed, and an expiry of 0 or less means no end.
        // Example: start 100, expiry 0, now 200 is showable; with expiry 150 it is not.
        return !ad.isUseDates() || (ad.getStartDate() <= now && (ad.getExpiryDate() <= 0 || now <= ad.getExpiryDate()));
    }

    private static Long uidOf(Advertisement ad) {
        try {
            return Long.parseLong(ad.getUid());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
