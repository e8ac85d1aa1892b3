package com.dalteria.web;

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

import java.io.IOException;

/**
 * Filter for managing User Roles and privileges for actions
 */
public class UserPrivilegeFilter implements Filter {

    private static final String userAttributeKey;

    private SBLogger logger = LogManager.getLogger(UserPrivilegeFilter.STRINGS[9]);

    private static final String[] STRINGS;

    static {
        // the string table is stored in two packed parts, each chunk prefixed by its length
        String[] strings = new String[20];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0007';
        int offset = -1;
        int seed = 121;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 45;
                        break;
                    case 2:
                        key = 45;
                        break;
                    case 3:
                        key = 30;
                        break;
                    case 4:
                        key = 125;
                        break;
                    case 5:
                        key = 4;
                        break;
                    default:
                        key = 6;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0006';
            offset = -1;
            seed = 41;
            lastPart = true;
        }
        STRINGS = strings;
        userAttributeKey = UserPrivilegeFilter.STRINGS[6];
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        logger.info(STRINGS[14]);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;

        boolean bNotReady =  BaseWinkAPIController.isNotReady();

        String action = servletRequest.getParameter(STRINGS[17]);

        // while not ready, the request is not passed down the chain
        if (bNotReady) {
            return;
        }

        if ((action != null) && !action.isEmpty() && request.getSession().getAttribute(STRINGS[11]) != null) {

            // some actions are denied to the roles other than the two allowed ones
            String attribute    = (String) request.getSession().getAttribute(userAttributeKey);
            if(attribute != null && !attribute.equals(STRINGS[7]) && !attribute.equals(STRINGS[3]) && (action.equals(STRINGS[12]) || action.equals(STRINGS[4]))) {

                HttpServletResponse response = (HttpServletResponse) servletResponse;
                request.setAttribute(STRINGS[1], STRINGS[19]);
                response.sendRedirect(request.getContextPath() + STRINGS[2]);
                return;

            }
        }

        String page = servletRequest.getParameter(STRINGS[18]);

        if (page != null && !page.isEmpty() && (page.equals(STRINGS[10]) || page.equals(STRINGS[5]))) {
            Object object = request.getSession().getAttribute(userAttributeKey);
            if (object != null) {
                String role = (String) request.getSession().getAttribute(userAttributeKey);
                if (role != null && !role.equals(STRINGS[8]) && !role.equals(STRINGS[0])) {

                    HttpServletResponse response = (HttpServletResponse) servletResponse;
                    request.setAttribute(STRINGS[16], STRINGS[15]);
                    response.sendRedirect(request.getContextPath() + STRINGS[13]);
                    return;
                }
            }
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }


    @Override
    public void destroy() {

    }
}
