/*
 * A servlet for the Google OAuth2 authorization-code flow, choosing one of three actions from a
 * request parameter; GET is handled the same way as POST. The first action builds a
 * GoogleAuthorizationCodeFlow from the client ID and secret parameters and writes back an
 * authorization URL. The second action exchanges the returned code for tokens and keeps the
 * refresh token. The third action hands that refresh token out once. State passes between requests
 * only through static fields: the flow and redirect URI from the first action are reused by the
 * second, and the refresh token from the second is read by the third.
 */
package com.dalteria.scanner.googleDrive;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GoogleDriveTokenGenerator extends HttpServlet {

    private static final long serialVersionUID = 1L;


    /**
     * Null until the first action runs, so the second action depends on an earlier first action.
     */
    private static GoogleAuthorizationCodeFlow authorizationFlow;

    private static String redirectUri;
    private static String urlSuffixPart;
    private static String urlSuffixTail;

    /**
     * Written by the code exchange, then reset to the empty literal once it has been handed out or
     * found blank.
     */
    private static String refreshToken;

    private static final String[] lookupStrings = new String[] {
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern()};


    static {
        redirectUri = "";
        urlSuffixPart = "".intern();
        urlSuffixTail = "".intern();
        refreshToken = "";
    }


    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String authenticate = req.getParameter(lookupStrings[(10)]);

        // Checking for null first means the trim calls below never see a missing action.
        if (authenticate == null) {
            resp.getWriter().write(lookupStrings[(4)]);
            return;
        }

        if (authenticate.trim().equalsIgnoreCase(lookupStrings[(2)])) {
            NetHttpTransport httpTransport = new NetHttpTransport();
            JacksonFactory jsonFactory = new JacksonFactory();


            String clientID = req.getParameter(lookupStrings[(11)]);
            String clientSecret = req.getParameter(lookupStrings[(12)]);

            // The redirect URI is this servlet's own request URL plus a suffix. The token request
            // below sends the same stored value, because Google requires the two redirect URIs to
            // match.
            redirectUri = req.getRequestURL() + lookupStrings[(9)];
            authorizationFlow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory, clientID, clientSecret, Arrays.asList(new String[]{lookupStrings[(7)]}))
                    .setAccessType(lookupStrings[(6)])
                    .setApprovalPrompt(lookupStrings[(5)])
                    .build();
            String url = authorizationFlow.newAuthorizationUrl().setRedirectUri(redirectUri).build();

            // Library-built URL, then entry 1 and urlSuffixPart, then entry 15 and urlSuffixTail,
            // appended in that order.
            String authURL = url + lookupStrings[(1)] + urlSuffixPart + lookupStrings[(15)] + urlSuffixTail;

            resp.getWriter().write(authURL);
            return;
        }
        if (authenticate.trim().equalsIgnoreCase(lookupStrings[(0)])) {
            String code = req.getParameter(lookupStrings[(8)]);

            // A failed exchange throws an IOException, which leaves doPost uncaught, so no reply
            // is written.
            GoogleTokenResponse response = authorizationFlow.newTokenRequest(code).setRedirectUri(redirectUri).execute();

            refreshToken = response.getRefreshToken();
            // A null or blank refresh token becomes the empty literal, so the third action treats
            // it as absent.
            if ((refreshToken == null) || (refreshToken.trim().equals(""))) {
                refreshToken = "";
            }
            resp.getWriter().write(lookupStrings[(14)]);
            return;
        }
        if (authenticate.trim().equalsIgnoreCase(lookupStrings[(3)])) {
            String refreshTokenValue = refreshToken;
            // Only a non-blank token is written, and it is cleared at once. For example, after one
            // exchange the first request gets the token and a second request gets entry 13.
            if ((refreshTokenValue != null) && 
                    (!refreshTokenValue.trim().equals(""))) {
                resp.getWriter().write(refreshToken);
                // The stored refresh token is handed out only once.
                refreshToken = "";
                return;
            }
            // Reached when no usable token is stored, either because none was exchanged or because
            // it was already handed out.
            resp.getWriter().write(lookupStrings[(13)]);
        }
    }
}
