/*
 * Decides for each request whether to continue the filter chain or forward the request to its own
 * servlet path. Forwarding is tried for three kinds of request: those whose lower-cased URI ends
 * with an entry of skippedSuffixes, those arriving while SAML auth is off, and those where the IDP
 * metadata or keystore file is missing. A forward only happens on an uncommitted response;
 * otherwise the chain continues. The chain continues straight away only when SAML auth is enabled
 * and both files exist. The static block builds the strings table that supplies the logger name,
 * the log messages and the suffix set.
 */
package com.dalteria.saml;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class SAMLAuthDecisionFilter implements Filter {

    /**
     * Set in init; the error and info calls in doFilter need init to have run first.
     */
    private SBLogger logger = null;
    private static final Set<String> skippedSuffixes;
    /**
     * Eighteen entries filled by the static block: index 1 names the logger, and other indexes
     * supply log text and the skipped suffixes.
     */
    private static final String[] strings;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.logger = LogManager.getLogger(strings[1]);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            HttpServletRequest req = (HttpServletRequest) request;
            String requestURI = req.getRequestURI();
            // True when the URI matches an entry of skippedSuffixes; such requests bypass every
            // SAML check below.
            boolean isIncludeForward = isExcludedUri(requestURI);
            if (isIncludeForward) {
                // A forward needs an uncommitted response, so a committed one falls through to
                // chain.doFilter instead.
                if (!response.isCommitted()) {
                    request.getRequestDispatcher(req.getServletPath()).forward(request, response);
                    return;
                }
                chain.doFilter(request, response);
                return;
            }

            SAMLConfigManager sAMLConfigManager = SAMLConfigManager.getInstance();
            // A null manager and a null config item both count as disabled and reach the same
            // fallback as an explicit off setting.
            SAMLConfigItem samlConfigItem = sAMLConfigManager == null ? null : sAMLConfigManager.getSamlConfigItem();
            boolean isEnabledSAMLPropsGeneration = samlConfigItem == null ? false : samlConfigItem.isEnablesamlauth();
            if (isEnabledSAMLPropsGeneration) {
                boolean isValidPathValues = true;
                String idpMetadataFilePath = sAMLConfigManager.getIDPMetadataFilePath();
                String sbxsamlKeystorePath = sAMLConfigManager.getSBXSAMLKeystorePath();
                // A path fails when it is null, empty or absent on disk; both checks run, so each
                // bad path logs its own error before the fallback.
                if (idpMetadataFilePath == null || idpMetadataFilePath.isEmpty() || !new File(idpMetadataFilePath).exists()) {
                    isValidPathValues = false;
                    this.logger.error(strings[15]);
                }
                if (sbxsamlKeystorePath == null || sbxsamlKeystorePath.isEmpty() || !new File(sbxsamlKeystorePath).exists()) {
                    isValidPathValues = false;
                    this.logger.error(strings[5]);
                }
                if (isValidPathValues) {
                    this.logger.info(strings[12]);
                    chain.doFilter(request, response);
                    return;
                }

                if (!response.isCommitted()) {
                    request.getRequestDispatcher(req.getServletPath()).forward(request, response);
                    return;
                }
                chain.doFilter(request, response);
                return;
            }

            if (!response.isCommitted()) {
                request.getRequestDispatcher(req.getServletPath()).forward(request, response);
                return;
            }
            chain.doFilter(request, response);
        } catch (Exception e) {
            HttpServletRequest req = (HttpServletRequest) request;
            if (!response.isCommitted()) {
                request.getRequestDispatcher(req.getServletPath()).forward(request, response);
            }
        }
    }

    @Override
    public void destroy() {
    }

    private boolean isExcludedUri(String requestURI) {
        if (requestURI == null) {
            return false;
        }
        // Only the URI is lower-cased; the set entries are compared exactly as stored.
        String lowerCase = requestURI.toLowerCase();
        Set<String> set = skippedSuffixes;
        for (String excludedSuffix : set) {
            if (lowerCase.endsWith(excludedSuffix)) {
                return true;
            }
        }
        return false;
    }

    // Decodes the string table: chunks of the encoded text, each chunk's length stored before it
    static {
        String[] strArr = new String[18];
        int i = 0;
        String string = "";
        int iLength = "".length();
        // The first chunk of a pass has a fixed length (4 here, 6 in the second pass), and each
        // later length is read from the text itself.
        int chunkLength = 4;
        int position = -1;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] charArray = string.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < charArray.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 50;
                        break;
                    case 4:
                        key = 123;
                        break;
                    case 5:
                        key = 86;
                        break;
                    default:
                        key = 29;
                        break;
                }
                // Each char is XORed with 112 ^ key, where the key cycles through seven values by
                // index; for example j = 8 gives j % 7 = 1, key 99 and mask 112 ^ 99 = 19.
                charArray[j] = (char) (charArray[j] ^ (112 ^ key));
            }
            strArr[i++] = new String(charArray).intern();
            // Moves onto the char after the chunk, which holds the next chunk's length; the
            // position++ at the loop top then skips it, so a chunk at 0..3 reads its length at 4
            // and the next chunk starts at 5.
            if ((position += chunkLength) < iLength) {
                chunkLength = string.charAt(position);
                continue;
            }
            // After the first text runs out, the loop restarts on a second text with a fresh
            // position and length, and it exits when that text runs out; i keeps counting across
            // both passes.
            if (secondPart) {
                break;
            }
            string = "";
            iLength = "".length();
            chunkLength = 6;
            position = -1;
            secondPart = true;
        }
        strings = strArr;
        // Set.of gives an immutable set and throws IllegalArgumentException if any two of these
        // fourteen entries are equal, which would abort class initialization.
        skippedSuffixes = Set.of(new String[]{strings[2], strings[17], strings[13], strings[14], strings[10], strings[11], strings[4], strings[9], strings[6], strings[16], strings[7], strings[3], strings[0], strings[8]});
    }
}
