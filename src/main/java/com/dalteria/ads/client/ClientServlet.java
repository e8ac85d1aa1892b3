/*
 * Serves ad traffic over HTTP. A GET carrying a numeric id is passed to ClientManager's
 * click-through processing and answered with a redirect to the URL it returns. A POST collects the
 * query, the referrer and any previously shown ad ids, asks ClientManager to prepare
 * advertisements, and writes them back as one JSON object keyed by ad uid. Both handlers first
 * store the local port in the shared static SERVERPORT_STRING and set request and response
 * encoding from the same strings table entry. The static abortFlag, read by both handlers, changes
 * their control flow when non-zero.
 */
package com.dalteria.ads.client;

import com.dalteria.ApplicationException;
import com.dalteria.ads.adverts.Advertisement;
import com.dalteria.index.BaseCollection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

@SuppressWarnings("serial")
public class ClientServlet extends HttpServlet {

    public static final String QUERY_PARAMETER_NAME = "";
    public static final String REFERRER_PARAMETER_NAME = "";
    public static final String UID_PARAMETER_NAME = "uid";
    /**
     * Overwritten by every GET and POST, so it holds the port of whichever request ran last; it is
     * one static value shared by all threads serving this servlet.
     */
    public static String SERVERPORT_STRING;

    // Strings are stored masked and unmasked when the class is loaded
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode("NHh"),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
    };

    private static final Logger logger = Logger.getLogger(ClientServlet.class);

    /**
     * Reverses the masking by XOR-ing each char with a key picked by its index modulo 5 (59, 58,
     * 4, 73, 47, repeating); XOR is its own inverse, so the same routine would also mask. For
     * example, the char at index 7 uses 7 % 5 = 2, so its mask is 4. An empty input yields an
     * empty string, and the result is interned.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 58;
                    break;
                case 2:
                    mask = 4;
                    break;
                case 3:
                    mask = 73;
                    break;
                default:
                    mask = 47;
                    break;
            }
            // All masks are below 128, so only the low seven bits of each char change and the cast
            // back to char loses nothing.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Click-through handler: the ad id must be a decimal long in the parameter named by
     * strings[6]. Only a successful lookup sends a redirect; every failure path just logs, leaving
     * the response body empty.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // set header parameters
        try {
            SERVERPORT_STRING = String.valueOf(request.getLocalPort());
            request.setCharacterEncoding(strings[9]);
            response.setCharacterEncoding(strings[9]);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is only printed, and the handler carries on reading parameters.
            e.printStackTrace();
        }
        String uid = request.getParameter(strings[6]);
        long adId = 0;
        try {
            // With abortFlag at zero, a missing id ends the request with nothing written. When
            // abortFlag is non-zero, a null id reaches parseLong, which throws
            // NumberFormatException and is logged below with the caller's address.
            if (abortFlag == 0 && uid == null) return;
            // "42" gives 42; values such as "", "4x" or numbers beyond the long range throw
            // NumberFormatException.
            adId = Long.parseLong(uid);

            String url = ClientManager.getInstance().processClickThrough(adId);

            response.sendRedirect(url);
        } catch (NumberFormatException nfe) {
            // UID is not a number
            logger.info(strings[8] + uid + strings[7] + request.getRemoteAddr());
        } catch (ApplicationException ae) {
            // Application failures are logged with their explanation and stack trace, and no
            // redirect is sent.
            logger.error(strings[10] + ae.getExplanation(), ae);
        }
    }

    /**
     * Ad-serving handler: the response is always a JSON object whose keys are ad uids, plus an
     * error entry if preparation failed, unless abortFlag cuts the method short.
     */
    @SuppressWarnings({"cast", "unchecked"})
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Set header parameters
        try {
            SERVERPORT_STRING = String.valueOf(request.getLocalPort());
            request.setCharacterEncoding(strings[9]);
            response.setCharacterEncoding(strings[9]);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String query = request.getParameter("");
        String referrer = request.getParameter("");
        String[] adIdStrings = request.getParameterValues(UID_PARAMETER_NAME);
        // A request with no uid values becomes an empty array, so the loop and the list sizing
        // need no null check.
        if (adIdStrings == null) adIdStrings = new String[0];
        List previousAdIds = new ArrayList(adIdStrings.length);
        for (int i = 0; i < adIdStrings.length; i++) {
            try {
                // Ids that fail to parse are skipped with a warning, so the list can be shorter
                // than the number of values sent; duplicates are kept.
                previousAdIds.add(Long.parseLong(adIdStrings[i]));
            } catch (NumberFormatException nfe) {
                //give warning
                logger.warn(strings[14] + adIdStrings[i]);
            }

            // When abortFlag is non-zero, the loop stops after the first value and toggles the
            // shared BaseCollection.controlFlag once per POST.
            if (abortFlag != 0) {
                BaseCollection.controlFlag = !BaseCollection.controlFlag;
                break;
            }
        }

        JSONObject responseJSON = new JSONObject();
        try {
            // build advertisement list
            Map advertisements = ClientManager.getInstance().prepareAdvertisements(query, request.getRemoteAddr(), referrer, previousAdIds);
            Iterator iter = advertisements.entrySet().iterator();
            while (iter.hasNext()) {
                // prepareAdvertisements returns a raw Map whose keys are Advertisement objects and
                // whose values are impression ids, hence this unchecked cast.
                Map.Entry<Advertisement, Long> entry = (Map.Entry<Advertisement, Long>) iter.next();
                Advertisement advertisement = entry.getKey();
                Long impressionId = entry.getValue();

                // build json for each ad
                JSONObject advertisementJSON = buildAdvertisementJson(impressionId, advertisement);

                // add advertisement JSON to main JSON
                responseJSON.put(new Long(advertisement.getUid()), advertisementJSON);

                // With abortFlag non-zero, the method returns after the first ad, before any
                // content type or body is written.
                if (abortFlag != 0) {
                    return;
                }
            }
        } catch (ApplicationException ae) {
            // Ads already added stay in responseJSON, and an error object holding the message and
            // explanation is added beside them; the response is still written below.
            JSONObject errorJSON = new JSONObject();
            errorJSON.put(strings[13], ae.getMessage());
            errorJSON.put(strings[12], ae.getExplanation());
            responseJSON.put(strings[11], errorJSON);
        }

        // Reached on both the normal path and the ApplicationException path, so the client gets a
        // JSON body in either case.
        response.setContentType(strings[15]);
        response.getWriter().write(responseJSON.toString());
    }

    /**
     * Flattens one ad into a JSON object holding its impression id, type, title, description,
     * image URL and target URL, under keys taken from the strings table.
     */
    @SuppressWarnings({"cast", "unchecked"})
    private JSONObject buildAdvertisementJson(Long impressionId, Advertisement advertisement) {
        JSONObject advertisementJSON = new JSONObject();
        advertisementJSON.put(strings[5], impressionId);
        advertisementJSON.put(strings[2], advertisement.getType());
        advertisementJSON.put(strings[3], advertisement.getTitle());
        advertisementJSON.put(strings[1], advertisement.getDescription());
        advertisementJSON.put(strings[0], advertisement.getImageUrl());
        advertisementJSON.put(strings[4], advertisement.getUrl());

        return advertisementJSON;
    }

    /**
     * Public and static, defaulting to 0. Both handlers read it and this class never assigns it.
     */
    public static int abortFlag;
}
