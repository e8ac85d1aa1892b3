/*
 * A servlet for the two-step Dropbox OAuth exchange, driven by an action parameter; GET is handled
 * the same way as POST. The first action builds a DropboxConnector from the key and secret
 * parameters, keeps it in a static field, and writes back the authorization URL. The second action
 * uses that stored connector to compute the access token. It then writes the token and secret
 * joined together, or a fixed prefix plus the OAuthException message. The first action must come
 * before the second, and the one connector is shared by every request to this servlet class.
 */
package com.dalteria.scanner.dropbox;

import fr.pilato.elasticsearch.river.dropbox.connector.DropboxConnector;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;

public class DropboxTokenGenerator extends HttpServlet{
    private static final long serialVersionUID = -4372401469494024880L;

    /**
     * Set only by the first action and read by the second, so a later first action replaces it for
     * all callers.
     */
    private static DropboxConnector connector;

    private static final String[] lookupStrings = new String[] {
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern()};

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The key comes from the parameter named by entry 1, and the secret from entry 0.
        String apiKey = request.getParameter(lookupStrings[(1)]);
        String apiSecret = request.getParameter(lookupStrings[(0)]);

        String authenticate = request.getParameter(lookupStrings[(3)]);

        // The action value is trimmed and compared without regard to case, against entry 5 here
        // and entry 4 below.
        if (authenticate.trim().equalsIgnoreCase(lookupStrings[(5)])) {
            connector = new DropboxConnector(apiKey, apiSecret);
            String authURL = connector.getAuthUrl();
            response.getWriter().write(authURL);
            return;
        }

        if (authenticate.trim().equalsIgnoreCase(lookupStrings[(4)])) {
            Token token;
            try {
                token = connector.computeAccessToken().getAccessToken();
            } catch (OAuthException e) {
                response.getWriter().write(lookupStrings[(2)] + e.getMessage());
                return;
            }
            // Token and secret are written as a single string, joined by the literal between them.
            response.getWriter().write(token.getToken() + "" + token.getSecret());
        }
    }
}
