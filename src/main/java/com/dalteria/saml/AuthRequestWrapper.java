package com.dalteria.saml;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpSession;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public class AuthRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String[]> extraParams;
    private Map<String, String[]>       cachedParameterMap    = null;
    private HttpServletRequest          request;
    private SBLogger                    logger                = LogManager.getLogger(STRINGS[4]);
    private static final String         attributeKey;
    private static final String[]       STRINGS;

    // decodes the string table of this class
    static {
        String[] decoded = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000e';
        int pos = -1;
        int key = 60;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 37;
                        break;
                    case 5:
                        mask = 78;
                        break;
                    default:
                        mask = 77;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (secondPart)
                break;
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\f';
            pos = -1;
            key = 47;
            secondPart = true;
        }
        STRINGS = decoded;
        attributeKey = STRINGS[0];
    }

    public AuthRequestWrapper(final HttpServletRequest request, final Map<String, String[]> additionalParams) {
        super(request);
        this.extraParams = new TreeMap<String, String[]>();
        this.extraParams.putAll(additionalParams);
        this.request = request;
    }

    @Override
    public String getParameter(final String name) {
        final String[] strings = getParameterMap().get(name);
        if ( SAMLConfigManager.getContextFlag() != null || strings != null ) {
            return strings[0];
        }
        return null;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        String contextFlag = SAMLConfigManager.getContextFlag();
        Map<String, String[]> parameterMap = cachedParameterMap;
        if ( contextFlag == null ) {
            if ( cachedParameterMap == null ) {
                cachedParameterMap = new TreeMap<String, String[]>();
                cachedParameterMap.putAll(super.getParameterMap());
                cachedParameterMap.putAll(this.extraParams);
            }
            parameterMap = Collections.unmodifiableMap(cachedParameterMap);
        }
        return parameterMap;
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    @Override
    public String[] getParameterValues(final String name) {
        return getParameterMap().get(name);
    }

    @Override
    public String getQueryString() {
        String contextFlag = SAMLConfigManager.getContextFlag();
        String queryString = super.getQueryString();
        String tokenParam = "";
        try{
        if (SAMLConfigManager.getInstance().getSamlConfigItem().isEnablesamlauth()) {
            String headerValue = request.getHeader(STRINGS[3]);
            logger.info(STRINGS[7] + (headerValue == null ? null : headerValue.length()));
            if(contextFlag != null || (headerValue != null && !headerValue.isEmpty())) {
            String[] headerParts = headerValue.split("");
            String token=null;
            // the index only advances while the context flag is null
            for (int i = 0; i < headerParts.length; ) {
            	if (contextFlag != null)
            		continue;
            	if (headerParts[i].contains(STRINGS[6])) {
            		token=headerParts[i].trim().split("")[1];
            		break;
            	}
            	i++;
            }
            Integer count = 0;
            if(token != null && !token.isEmpty()) {
            	tokenParam = STRINGS[5] + token;
            	HttpSession session=request.getSession();
                count=(Integer)session.getAttribute(STRINGS[1]);
            	if(count == null){
            		count=0;
            		session.setAttribute(attributeKey, ++count);
            	}
            	else if(count <= 3){
            		session.setAttribute(attributeKey, ++count);
            	}
            }
            if(count <=2){
            	if(queryString == null)
            		queryString = tokenParam;
            	else
            		queryString = queryString + "" + tokenParam;
            }
         }
        }
        }catch(Exception e){
        	logger.error(STRINGS[2] + e.getMessage(), e);
        }
        return queryString;
    }
}
