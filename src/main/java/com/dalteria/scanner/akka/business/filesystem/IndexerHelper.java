package com.dalteria.scanner.akka.business.filesystem;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LanguageManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Helper;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class IndexerHelper {
    private static SBLogger logger;
    private static final String[] lookupStrings = new String[9];

    public static String getCharSet(File file, Collection collection, CodepageDetectorProxy detector) {
        String chrset = lookupStrings[0];
        SBLogger[] loggers = ImageExtractor.getLoggers();

        try {
            String format = Helper.getFormat(file);
            // a non-null value from ImageExtractor selects the language charset for the first format only
            if (loggers != null) {
                if (format.equals(lookupStrings[4])) {
                    chrset = LanguageManager.getInstance().getCharset(
                            collection.getLanguageCode());
                }
            } else if (format.equals(lookupStrings[4]))  {
                Charset detectedCharset = detector.detectCodepage(file.toURL());
                if (detectedCharset != null) {
                    chrset = detectedCharset.name();
                }
            } else if (format.equals(lookupStrings[7]))
            {
                chrset = LanguageManager.getInstance().getCharset(
                        collection.getLanguageCode());
            } else if (format.equals(lookupStrings[5]))
            {
                chrset = LanguageManager.getInstance().getCharset(
                        collection.getLanguageCode());
            } else if (format.equals(lookupStrings[6])) {
                chrset = LanguageManager.getInstance().getCharset(
                        collection.getLanguageCode());
            } else if (format.equals(lookupStrings[8]))
            {
                chrset = LanguageManager.getInstance().getCharset(
                        collection.getLanguageCode());
            }
        } catch (Exception exception) {
            logger.errorWithClassInfo("", exception, false,
                    IndexerHelper.class);
        }

        return chrset;
    }

    static {
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        groups:
        while (true) {
            int key = 57;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int group = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 49;
                            break;
                        case 1:
                            mask = 91;
                            break;
                        case 2:
                            mask = 70;
                            break;
                        case 3:
                            mask = 84;
                            break;
                        case 4:
                            mask = 87;
                            break;
                        case 5:
                            mask = 116;
                            break;
                        default:
                            mask = 72;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                lookupStrings[count++] = new String(chars).intern();
                position += chunkLength;
                if (group == 0) {
                    if (position < packedLength) {
                        chunkLength = packed.charAt(position);
                    } else {
                        break groups;
                    }
                } else {
                    if (position < packedLength) {
                        chunkLength = packed.charAt(position);
                        continue groups;
                    }
                    // switch to the second packed group
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0004';
                    position = -1;
                }
                key = 3;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                group = 0;
            }
        }

        logger = LogManager.getLogger(lookupStrings[1]);
    }

    public static boolean isAllowedFormat(String formatType,
                                          Collection collection) {

        return collection.getFormatProperties().containsKey(formatType);
    }


    public static String encodeHTML(String string) {
        StringBuffer buffer = new StringBuffer();
        SBLogger[] loggers = ImageExtractor.getLoggers();
        for (int i = 0; i < string.length(); i++) {
            if (loggers != null) {
                return string;
            }
            char c = string.charAt(i);
            if (c > 0x7f || c == 34 || c == 60 || c == 62 || c == 38
                    || c == 47) {
                buffer.append(" ");
            } else {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }


    public static boolean isAlphaNumeric(String string) {
        Pattern regex = Pattern.compile(lookupStrings[3], 2); // CASE_INSENSITIVE
        return regex.matcher(string).find();
    }

    public static boolean isURLIndexable(File file, Collection collection) {

        boolean isIndexable = false;
        SBLogger[] loggers = ImageExtractor.getLoggers();
        try {
            String filePath = file.getAbsolutePath();

            boolean isAllow = exists(filePath,
                    collection.getAllowRootFilters());
            boolean isDisallow = exists(filePath,
                    collection.getDisallowRootFilters());

            if (loggers != null) {
                isIndexable = isAllow;
            } else if (isAllow) {
                if (!isDisallow) {
                    isIndexable = true;
                }
            }
        } catch (Exception exception) {
            logger.errorWithClassInfo("", exception, false,
                    IndexerHelper.class);
        }

        return isIndexable;
    }

    public static boolean exists(String filePath, ArrayList regex) {

        boolean isExists = false;
        SBLogger[] loggers = ImageExtractor.getLoggers();
        String webappPath = CollectionManager.getRealBasePath() + File.separator
                + lookupStrings[2];
        for (int i = 0; i < regex.size(); i++) {
            try {
                String current = ((String) regex.get(i)).trim()
                        .replace('+', ' ');

                // empty patterns are skipped
                if (current.length() > 0 || loggers != null) {
                    Pattern pattern = Pattern.compile(current);
                    filePath = filePath.replace('+', ' ');

                    boolean filePathValidated = pattern
                            .matcher(filePath).find();

                    if (loggers != null) {
                        isExists = filePathValidated;
                    } else if (filePathValidated || filePath.contains(webappPath)) {
                        isExists = true;
                    }
                }
            } catch (Exception exception) {
                logger.errorWithClassInfo("", exception, false,
                        IndexerHelper.class);
            }

            if (loggers != null) {
                break;
            }
        }

        return isExists;
    }
}
