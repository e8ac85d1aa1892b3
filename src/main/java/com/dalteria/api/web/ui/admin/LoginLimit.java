/*
 * Servlet filter that counts requests per HTTP session and marks a request as locked once the
 * count passes a limit, until a configured time has elapsed. Both limits come from servlet context
 * init parameters read on every request. The count, the lock time and the flags live in session
 * and request attributes named from the string table. While the chain runs, the session sits in a
 * ThreadLocal so getSessionObj can reach it without a request.
 */
package com.dalteria.api.web.ui.admin;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Date;

public class LoginLimit implements Filter {

    private static SBLogger logger;
    private static final String lockedFlagKey;
    private static final String lockTimeKey;
    private static final String attemptCountKey;
    /**
     * Set only for the duration of doFilter and cleared in finally, so a pooled thread never hands
     * out a previous request's session.
     */
    private static final ThreadLocal<HttpSession> currentSession = new ThreadLocal<>();
    private static final int[] KEY_TABLE = {123, 44, 111, 23, 36, 55, 115};
    private static final String[] strings;

    static {
        String[] decoded = new String[10];
        int count = unpack("", 8, 54, decoded, 0);
        unpack("", 8, 84, decoded, count);
        strings = decoded;
        attemptCountKey = strings[2];
        lockTimeKey = strings[1];
        lockedFlagKey = strings[0];
        logger = LogManager.getLogger(strings[9]);
    }

    // Decodes the packed text chunk by chunk; every chunk after the first is preceded by its length character
    private static int unpack(String packed, int chunkLength, int key, String[] out, int count) {
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ KEY_TABLE[index % 7]));
            }
            out[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= packed.length()) {
                return count;
            }
            chunkLength = packed.charAt(position);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        // Copies the whole body before the chain runs, so downstream code reads it from the
        // wrapper.
        RequestWrapper requestWrapper = new RequestWrapper(httpRequest);

        // Parsed outside the try, so a missing or non-numeric init parameter throws
        // NumberFormatException out of the filter instead of being logged.
        Integer maxAttempts = Integer.parseInt(servletRequest.getServletContext().getInitParameter(strings[5]));
        Integer lockTime = Integer.parseInt(servletRequest.getServletContext().getInitParameter(strings[4]));

        HttpSession session = httpRequest.getSession();
        currentSession.set(session);
        try {
            // The count grows only while the attribute tested here is present; otherwise it
            // restarts at 1.
            if (session.getAttribute(strings[7]) != null)
                session.setAttribute(attemptCountKey, Integer.parseInt(session.getAttribute(attemptCountKey).toString()) + 1);
            else {
                session.setAttribute(attemptCountKey, 1);
            }

            int attemptCount = Integer.parseInt(session.getAttribute(attemptCountKey).toString());

            // With maxAttempts 3, the third request stores the current time and is still marked
            // unlocked, and the fourth is marked locked.
            if (attemptCount == maxAttempts) {
                session.setAttribute(strings[8], System.currentTimeMillis());
                servletRequest.setAttribute(strings[3], true);
            }

            attemptCount = Integer.parseInt(session.getAttribute(attemptCountKey).toString());

            if (attemptCount <= maxAttempts)
                servletRequest.setAttribute(lockedFlagKey, false);

            if (Integer.parseInt(session.getAttribute(attemptCountKey).toString()) > maxAttempts) {
                servletRequest.setAttribute(lockedFlagKey, true);

                long lockTime1 = (Long) session.getAttribute(lockTimeKey);
                // Elapsed milliseconds since the stored lock time. With lockTime 60000 and a lock
                // stored at 1000, a request at 61000 gives 60000, unlocks, and resets the count to
                // 1.
                long unlockTime = new Date().getTime() - lockTime1;

                if (unlockTime >= lockTime) {
                    servletRequest.setAttribute(lockedFlagKey, false);
                    session.setAttribute(attemptCountKey, 1);
                    session.setAttribute(lockTimeKey, null);
                }
            }

            filterChain.doFilter(requestWrapper, httpResponse);
        } catch (Exception ex) {
            // Any exception is logged and the chain is skipped, so no later filter or servlet sees
            // this request.
            logger.error(strings[6], ex);
        } finally {
            currentSession.remove();
        }
    }

    public static HttpSession getSessionObj() {
        return currentSession.get();
    }

    @Override
    public void destroy() {
    }
}
