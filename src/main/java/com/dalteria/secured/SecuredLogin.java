/*
 * Handles a login form post by reading a name and a password, rejecting either when it is missing
 * or empty, and otherwise checking them through the LDAPAuthentication held by the
 * CollectionManager singleton. On success it gives the session a new id, stores login attributes
 * and the user name, logs the user's tokens and redirects to a success page. On failure it stores
 * an error message under sessionAttributeName and redirects to the default page. Parameter names,
 * attribute names, log texts and pages all come from the strings table filled at class load.
 */
package com.dalteria.secured;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

/**
 * User login servlet
 */
@Deprecated
public class SecuredLogin extends HttpServlet {
    private static final String sessionAttributeName;
    public static SBLogger sLogger;
    private static final String[] strings;

    // all strings are stored encoded in two packed parts and decoded at class load
    static {
        // Has room for exactly 16 entries, so the two parts together must not produce more chunks
        // than that or class loading fails.
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk's length comes from here; each later chunk's length is the character
        // stored just before that chunk.
        int chunkLength = '!';
        int offset = -1;
        int key = 115;
        boolean lastPart = false;
        while (true) {
            // Steps past the length character, or from -1 to 0 for the first chunk.
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 20;
                        break;
                    case 2:
                        mask = 57;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 22;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // When packed text remains, the character at the new offset gives the next chunk's
            // length and the loop continues in the same part.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            // The second part restarts with its own first length of 3 and key 33, and lastPart
            // stops the loop once it is used up.
            packed = "";
            packedLength = packed.length();
            chunkLength = 3;
            offset = -1;
            key = 33;
            lastPart = true;
        }
        strings = decoded;
        // Used for both error messages, the empty-input one and the failed-authentication one.
        sessionAttributeName = strings[3];
        sLogger = LogManager.getLogger(strings[5]);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        HttpSession session= req.getSession(true);
        String name	= req.getParameter(strings[9]);
        String password	= req.getParameter(strings[6]);
        // Missing parameters become empty strings so the single emptiness check below covers both
        // cases.
        if (name == null)
            name = "";
        if (password == null)
            password = "";

        String returnPage=strings[8];
        if (name.equals("") || password.equals(""))
        {
            session.setAttribute(sessionAttributeName, strings[10]);
            sLogger.info(strings[11] + name);
        }
        else
        {
            LDAPAuthentication ldapAuth = CollectionManager.getInstance().getLdapAuthentication();
            boolean bool;
            // The custom path is taken only when both configured custom credentials are non-null
            // and non-empty; otherwise plain authenticate is used.
            if( ldapAuth.getCustomUsername()!=null && !ldapAuth.getCustomUsername().equals("") && ldapAuth.getCustomPassword()!=null && !ldapAuth.getCustomPassword().equals("")){
                bool = ldapAuth.authenticateCustom(name, password);
            }else {
                bool = ldapAuth.authenticate(name, password);
            }

            if ( bool)
            {
                // Gives the existing session a new id after authentication so an id issued before
                // login is not reused, while keeping the same session object for the attributes
                // set next.
                req.changeSessionId();
                session.setAttribute(strings[13], strings[14]);
                session.setAttribute(strings[2], name);
                sLogger.info(strings[12] + name);
                try {
                    //writing user tokens to log file
                    LDAPAuthentication ldapAuthentication = CollectionManager.getInstance().getLdapAuthentication();
                    ldapAuthentication.getUserTokensforLog(name);
                } catch(Exception e) {
                    sLogger.error(strings[15] + name + strings[4] + e.getMessage(), e);
                }
                returnPage=strings[0];
            }
            else
            {
                session.setAttribute(sessionAttributeName, strings[7]);
                sLogger.info(strings[1] + name);
            }
        }
        // Every branch ends here, with strings[0] after success and strings[8] otherwise.
        resp.sendRedirect(returnPage);
    }

    /**
     * Left empty, so a GET gets an empty response with no redirect and no login attempt.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }
}
