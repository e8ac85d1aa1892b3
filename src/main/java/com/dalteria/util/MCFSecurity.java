/*
 * Fetches a user's token lines from an HTTP endpoint and returns them as an array. The static
 * block XOR-decodes a table of strings once at class load. get builds the request URL from two
 * table entries and hands the response body to read, which keeps lines with a given prefix and
 * strips a pattern from them. getCurrentUserSecurityToken trims the results and leaves out entries
 * that match another table string. Failures are printed and give an empty or partial list rather
 * than an exception.
 */
package com.dalteria.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

public class MCFSecurity {
    /**
     * Filled once by the static block and read by fixed index in read, get and
     * getCurrentUserSecurityToken, so the decoding order fixes what each index means.
     */
    private static final String[] lookupStrings;
    private static final String decodedValue;

    static {
        final String[] strings = new String[8];
        String value = null;
        int index = 0;
        String encoded = "";
        int state = 7;
        while (true) {
            final char[] charArray = encoded.toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                char c = charArray[i];
                int n;
                // Each character is XORed with a key picked by its position modulo 5, so the five
                // keys repeat in a cycle; for example, characters 1 and 6 use the same key.
                switch (i % 5) {
                    case 0: {
                        n = 57;
                        break;
                    }
                    case 1: {
                        n = 70;
                        break;
                    }
                    case 2: {
                        n = 3;
                        break;
                    }
                    case 3: {
                        n = 74;
                        break;
                    }
                    default: {
                        n = 45;
                        break;
                    }
                }
                charArray[i] = (char)(c ^ n);
            }
            final String decoded = new String(charArray).intern();
            // the first decoded string is the single value, the next eight fill the lookup table
            if (state == 7) {
                value = decoded;
                encoded = "";
                // Starting state at -1 means seven increments bring it to 6, so exactly eight
                // table slots, indexes 0 to 7, are written before the break.
                state = -1;
                continue;
            }
            strings[index] = decoded;
            if (state == 6) {
                break;
            }
            index++;
            encoded = "";
            state++;
        }
        lookupStrings = strings;
        decodedValue = value;
    }

    /**
     * Keeps only lines that start with lookupStrings[1], removing every match of lookupStrings[0],
     * which replaceAll treats as a regular expression. On an IOException the lines gathered so far
     * are returned, and the finally block closes the stream in every case.
     */
    private static List<String> read(final InputStream in) {
        BufferedReader b = null;
        final List<String> res = new ArrayList<String>();
        try {
            b = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = b.readLine()) != null) {
                if (line.startsWith(MCFSecurity.lookupStrings[1])) {
                    final String s = line.replaceAll(MCFSecurity.lookupStrings[0], "");    
                    res.add(s);
                }
            }
            return res;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            return res;
        }
        finally {
            try {
                in.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static List<String> get(final String docURI) {
        final List<String> m = new ArrayList<String>();
        if (docURI != null) {
            final HttpClient client = new HttpClient();
            GetMethod g = null;
            try {
                // The URI is URL-encoded with the charset named by lookupStrings[5] and appended
                // to the base in lookupStrings[6]; String.valueOf on a String returns it
                // unchanged.
                final String url = String.valueOf(String.valueOf(MCFSecurity.lookupStrings[6])) + URLEncoder.encode(docURI, MCFSecurity.lookupStrings[5]);
                g = new GetMethod(url);
                final int resp = client.executeMethod(g);
                // A non-200 status is only reported and the body is still read, so matching lines
                // from an error page are returned as well.
                if (resp != 200) {
                    System.err.println(String.valueOf(String.valueOf(MCFSecurity.lookupStrings[3])) + g.getStatusLine());
                }
                m.addAll(MCFSecurity.read(g.getResponseBodyAsStream()));
            }
            catch (HttpException e2) {
                System.err.println(String.valueOf(String.valueOf(MCFSecurity.lookupStrings[4])) + e2.getMessage());
                e2.printStackTrace();
            }
            catch (IOException e3) {
                System.err.println(String.valueOf(String.valueOf(MCFSecurity.lookupStrings[7])) + e3.getMessage());
                e3.printStackTrace();
            }
            finally {
                // This runs after read has consumed the body, so the connection is released only
                // once the stream is no longer needed.
                g.releaseConnection();
            }
        }
        return m;
    }

    /**
     * Returns one slot per fetched line. A trimmed line equal to lookupStrings[2], ignoring case,
     * leaves its slot null, so positions still follow the fetched order. A null user gives an
     * empty array because get skips the request.
     */
    public static String[] getCurrentUserSecurityToken(final String forUser) {
        final List<String> tokens = get(forUser);
        final String[] t = new String[tokens.size()];
        int i = 0;
        while (i < tokens.size()) {
            final String token = tokens.get(i).trim();
            if (!token.equalsIgnoreCase(MCFSecurity.lookupStrings[2])) {
                t[i] = token;
            }
            ++i;
        }
        return t;
    }
}
