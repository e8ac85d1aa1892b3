package com.dalteria.scanner.akka.business.http.httpx.ext;

import java.math.BigInteger;
import java.util.Random;

public class RabinKarpAlgorithm {
    private String pattern;      // the pattern
    private long patternHash;    // pattern hash value
    private int patternLength;       // pattern length
    private long modulus;        // modulus
    private int radix;           // radix
    private long highOrderPower; // radix^(m-1) % q

    public RabinKarpAlgorithm(String pat) {
        pattern = pat;      // save pattern
        radix = 256;
        patternLength = pat.length();
        modulus = randomPrime();

        // precompute highOrderPower = radix^(m-1) % q for use in removing leading digit
        highOrderPower = 1;
        for (int i = 1; i <= patternLength - 1; i++)
            highOrderPower = (radix * highOrderPower) % modulus;
        patternHash = computeHash(pat, patternLength);
    }

    // compute hash for key[0..m-1]
    private long computeHash(String s, int m) {
        long h = 0;
        for (int j = 0; j < m; j++)
            h = (radix * h + s.charAt(j)) % modulus;
        return h;
    }

    // does pattern[] match text[i..i+m-1] ?
    private boolean matchesAt(String text, int i) {
        for (int j = 0; j < patternLength; j++) {
            if (pattern.charAt(j) != text.charAt(i + j))
                return false;
        }
        return true;
    }

    public int search(String txt) {
        int n = txt.length();

        //text smaller than the pattern can't match
        if (n < patternLength) return n;
        long txtHash = computeHash(txt, patternLength);

        // check for match at offset 0
        if ((patternHash == txtHash) && matchesAt(txt, 0))
            return 0;

        // check for hash match; if hash match, check for exact match
        for (int i = patternLength; i < n; i++) {
            // Remove leading digit, add trailing digit, check for match.
            txtHash = (txtHash + modulus - highOrderPower * txt.charAt(i - patternLength) % modulus) % modulus;
            txtHash = (txtHash * radix + txt.charAt(i)) % modulus;

            // match
            int offset = i - patternLength + 1;
            if ((patternHash == txtHash) && matchesAt(txt, offset))
                return offset;
        }

        // no match
        return n;
    }

    // a random 31-bit prime
    private static long randomPrime() {
        return BigInteger.probablePrime(31, new Random()).longValue();
    }
}
