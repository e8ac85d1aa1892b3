package com.dalteria.scanner.storm.csv;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class CSVEncodingDetector {

    private static final SBLogger logger;
    private static final CodepageDetectorProxy codepageDetector;
    private static final List<String> supportedEncodings;
    private static final String[] STRINGS;

    static {
        // Decodes the packed string table used by this class.
        String[] table = new String[26];
        int count = unpack("", '\u0007', 101, table, 0);
        unpack("", '\f', 62, table, count);
        STRINGS = table;

        logger = LogManager.getLogger(STRINGS[21]);

        supportedEncodings = Arrays.asList(
                STRINGS[6],
                STRINGS[3],
                STRINGS[9],
                STRINGS[20],
                STRINGS[7],
                STRINGS[18],
                STRINGS[15],
                STRINGS[24],
                STRINGS[19],
                STRINGS[25],
                STRINGS[5],
                STRINGS[10],
                STRINGS[0],
                STRINGS[11],
                STRINGS[8],
                STRINGS[2]
        );

        codepageDetector = CodepageDetectorProxy.getInstance();
        codepageDetector.add(new ParsingDetector(false));
        codepageDetector.add(JChardetFacade.getInstance());
        codepageDetector.add(ASCIIDetector.getInstance());
    }

    private static int unpack(String data, int firstLength, int salt, String[] out, int index) {
        int pos = 0;
        int chunkLength = firstLength;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (salt ^ mask(i)));
            }
            out[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= data.length()) {
                return index;
            }
            // Each following chunk is prefixed by its length.
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 53;
            case 1:
                return 2;
            case 2:
                return 57;
            case 3:
                return 27;
            case 4:
                return 40;
            case 5:
                return 78;
            default:
                return 19;
        }
    }


    public static Charset detectEncoding(File file) {
        Charset detectedCharset = null;

        try {
            detectedCharset = codepageDetector.detectCodepage(file.toURI().toURL());
            if (detectedCharset != null) {
                logger.info(STRINGS[23] + detectedCharset.name() + STRINGS[14] + file.getName());
                return detectedCharset;
            }
        } catch (Exception ignored) {}


        try {
            InputStream inputStream = new BufferedInputStream (new FileInputStream(file));
            detectedCharset = codepageDetector.detectCodepage( inputStream, 4096);

            if (detectedCharset != null) {
                logger.info(STRINGS[16] + detectedCharset.name() + STRINGS[4] + file.getName());
                return detectedCharset;
            }
        } catch (Exception e) {
            logger.warn(STRINGS[12] + file.getName() + STRINGS[1] + e.getMessage());
        }

        return StandardCharsets.UTF_8;
    }

    public static Charset getCharset(String encodingSetting, File file) {
        if (encodingSetting == null || encodingSetting.trim().isEmpty()) {
            return StandardCharsets.UTF_8;
        }

        String normalizedEncoding = encodingSetting.trim();

        if (normalizedEncoding.equalsIgnoreCase(STRINGS[13])) {
            return detectEncoding(file);
        }

        try {
            return Charset.forName(normalizedEncoding);
        } catch (IllegalArgumentException e) {
            logger.warn(STRINGS[17] + normalizedEncoding + STRINGS[22]);
            return StandardCharsets.UTF_8;
        }
    }

    public static List<String> getSupportedEncodings() {
        return supportedEncodings;
    }

    public static boolean isValidCharset(String charsetName) {
        if (charsetName == null || charsetName.trim().isEmpty()) {
            return false;
        }

        if (charsetName.equalsIgnoreCase(STRINGS[6])) {
            return true;
        }

        try {
            Charset.forName(charsetName);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
