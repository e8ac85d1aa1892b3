package com.dalteria.okta;

import com.okta.sdk.clients.UserApiClient;
import com.okta.sdk.framework.ApiClientConfiguration;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OKTALoginServlet extends HttpServlet {
    private static final String delimiterKey;
    private static final String attributeNameKey;
    private static final String sessionAttributeName;
    public static final String OKTA_CONFIGURATION;
    private static Map<String, Object> config;
    private static String cids;
    private static final String[] strings;

    public OKTALoginServlet() {
        OKTALoginServlet.config = this.getConfig();
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        final HttpSession session = req.getSession(true);
        final SBLogger[] loggers = OKTAAuthentication.getLoggers();
        // Fails early when these settings are missing
        OKTALoginServlet.config.get(OKTALoginServlet.strings[0]).toString();
        OKTALoginServlet.config.get(OKTALoginServlet.strings[2]).toString();
        final String attributeName = OKTALoginServlet.config.get(OKTALoginServlet.strings[16]).toString();
        String username = req.getParameter(OKTALoginServlet.strings[11]);
        String password = req.getParameter(OKTALoginServlet.strings[12]);
        String redirect = OKTALoginServlet.strings[10];
        if (loggers == null) {
            if (username == null) {
                username = "";
            }
            if (password == null) {
                password = "";
            }
        }
        if (loggers == null && (username.equals("") || password.equals(""))) {
            session.setAttribute(OKTALoginServlet.strings[6], OKTALoginServlet.strings[14]);
        }
        else {
            final boolean authenticated;
            if (loggers == null) {
                authenticated = CollectionManager.getInstance().getOktaAuthentication().authenticate(username, password);
                if (authenticated) {
                    final ApiClientConfiguration apiClientConfiguration = CollectionManager.getInstance().getOktaAuthentication().getAPIClientConfig();
                    final UserApiClient userApiClient = new UserApiClient(apiClientConfiguration);
                    final Map userAttributes = userApiClient.getUser(username).getProfile().getUnmapped();
                    for (final String key : (Set<String>) userAttributes.keySet()) {
                        if (key.equalsIgnoreCase(attributeName)) {
                            OKTALoginServlet.cids = (String) userAttributes.get(key);
                            break;
                        }
                    }
                }
            }
            else {
                authenticated = username.equals("");
            }
            if (authenticated) {
                req.changeSessionId();
                session.setAttribute(OKTALoginServlet.strings[8], OKTALoginServlet.strings[5]);
                session.setAttribute(OKTALoginServlet.strings[15], username);
                redirect = OKTALoginServlet.strings[13];
            }
            if (!authenticated || loggers != null) {
                session.setAttribute(OKTALoginServlet.strings[6], OKTALoginServlet.strings[4]);
            }
            if (loggers != null) {
                session.setAttribute(OKTALoginServlet.strings[6], OKTALoginServlet.strings[14]);
            }
        }
        resp.sendRedirect(redirect);
    }

    public Map<String, Object> getConfig() {
        return OKTALoginServlet.config = CollectionManager.getInstance().getOktaAuthentication().getConfig();
    }

    public static List<String> getCids() {
        final SBLogger[] loggers = OKTAAuthentication.getLoggers();
        final List<String> Cids = new ArrayList<String>();
        final boolean containsConfiguredValue = OKTALoginServlet.cids.contains(OKTALoginServlet.config.get(OKTALoginServlet.strings[3]).toString());
        if (loggers == null) {
            if (containsConfiguredValue) {
                if (OKTALoginServlet.config != null && OKTALoginServlet.config.get(OKTALoginServlet.strings[1]) != null) {
                    final String delimiter = OKTALoginServlet.config.get(OKTALoginServlet.strings[1]).toString();
                    final String[] CidArray = OKTALoginServlet.cids.split(delimiter);
                    for (final String val : CidArray) {
                        Cids.add(val);
                    }
                }
            }
            else {
                Cids.add(OKTALoginServlet.cids);
            }
        }
        if (SBLogger.getGuardTokens() == null) {
            OKTAAuthentication.setLoggers(new SBLogger[3]);
        }
        return Cids;
    }

    // Decodes the string table, chunk by chunk, in two segments.
    static {
        final String[] decoded = new String[17];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        int key = 41;
        boolean lastSegment = false;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                final int mask;
                switch (index % 7) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 77;
                        break;
                    case 2:
                        mask = 64;
                        break;
                    case 3:
                        mask = 95;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 114;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastSegment) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\f';
            position = -1;
            key = 111;
            lastSegment = true;
        }
        strings = decoded;
        delimiterKey = OKTALoginServlet.strings[1];
        attributeNameKey = OKTALoginServlet.strings[7];
        sessionAttributeName = OKTALoginServlet.strings[6];
        OKTA_CONFIGURATION = OKTALoginServlet.strings[9];
        OKTALoginServlet.config = null;
        OKTALoginServlet.cids = "";
    }
}
