/*
 * Reads at most the first 21 rows with commons-csv, using the given delimiter, quote, escape and
 * charset, then scores the first row in detect. A first row with blank, repeated or
 * numeric-looking values is judged not a header. Otherwise it is judged a header, with confidence
 * rising from 0.6 toward 1.0 as more columns hold mostly numeric data below their header.
 * isNumeric counts plain numbers, percentages and values of three separated digit groups as
 * numeric. The result holds the verdict, a confidence between 0 and 1 and a reason text.
 */
package com.dalteria.scanner.storm.csv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Guesses whether the first row of a CSV file is a header: a header row has distinct, non-empty, non-numeric values,
 * and columns whose header is text while the data below it is numeric are strong evidence.
 */
public class CSVHeaderDetector {

    /** Rows read after the first one. */
    static final int SAMPLE_ROWS = 20;
    /**
     * First branch: an optional sign, then digits, dots and commas, then an optional percent sign,
     * e.g. "-1,234.5" or "12%". Second branch: one to four digits, a separator (- / or .), one or
     * two digits, a separator, one to four digits, then anything, e.g. "1-2-3 x".
     */
    private static final Pattern NUMERIC = Pattern.compile("[-+]?[\\d.,]+%?|\\d{1,4}[-/.]\\d{1,2}[-/.]\\d{1,4}.*");

    /** The guess for the file; a file that cannot be read has no header (confidence 0). */
    public static HeaderDetectionResult detectHeaders(File file, char delimiter, char quote, char escape, Charset charset) {
        // Only the delimiter, quote and escape are changed; the other CSVFormat.DEFAULT settings
        // are kept.
        CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).setQuote(quote).setEscape(escape).build();
        List<List<String>> rows = new ArrayList<>();
        try (CSVParser parser = CSVParser.parse(file, charset, format)) {
            for (CSVRecord record : parser) {
                rows.add(record.toList());
                // Stops once SAMPLE_ROWS + 1 rows are kept: the candidate header plus 20 data
                // rows.
                if (rows.size() > SAMPLE_ROWS) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Parse errors that surface as runtime exceptions while iterating are caught too and
            // turned into a no-header result.
            return new HeaderDetectionResult(false, 0, "file could not be read: " + e.getMessage());
        }
        return detect(rows);
    }

    /** The guess for the rows of a file (the first row is the candidate header). */
    static HeaderDetectionResult detect(List<List<String>> rows) {
        // Happens when the parser gives no records at all.
        if (rows.isEmpty()) {
            return new HeaderDetectionResult(false, 0, "empty file");
        }
        List<String> first = rows.get(0);
        // Example: ["id","name","id"] fails on the repeated value and ["id",""] on the blank one.
        boolean distinct = new HashSet<>(first).size() == first.size() && first.stream().noneMatch(String::isBlank);
        boolean textual = first.stream().noneMatch(value -> isNumeric(value));
        if (!distinct || !textual) {
            // Here the confidence is in the "no header" verdict: 0.8 when the values are distinct
            // but some look numeric, and 0.7 whenever a value is blank or repeated, whether or not
            // any looks numeric.
            return new HeaderDetectionResult(false, distinct ? 0.8 : 0.7,
                    distinct ? "first row has numeric values" : "first row has empty or repeated values");
        }
        if (rows.size() == 1) {
            // With no data rows to compare against, distinct text alone gives only 0.5.
            return new HeaderDetectionResult(true, 0.5, "single row of distinct text values");
        }
        int typedColumns = 0;
        // Only columns the header has are checked; extra cells in longer data rows are ignored.
        for (int column = 0; column < first.size(); column++) {
            int numeric = 0;
            int values = 0;
            for (List<String> row : rows.subList(1, rows.size())) {
                // Short rows and blank cells are skipped, so they neither count as numeric nor
                // lower the share.
                if (column < row.size() && !row.get(column).isBlank()) {
                    values++;
                    numeric += isNumeric(row.get(column)) ? 1 : 0;
                }
            }
            // A column counts as typed when at least half of its non-blank values are numeric.
            // Example: 3 of 6 counts (6 >= 6) and 2 of 5 does not (4 < 5). A column holding only
            // blanks never counts.
            if (values > 0 && numeric * 2 >= values) {
                typedColumns++;
            }
        }
        // 0.4 * typedColumns is computed as a double first, so the division is not an integer
        // division. Example: 2 typed columns of 4 give 0.6 + 0.4 * 2 / 4 = 0.8; all typed gives
        // 1.0 and none gives 0.6.
        double confidence = Math.min(1.0, 0.6 + 0.4 * typedColumns / first.size());
        return new HeaderDetectionResult(true, confidence, typedColumns > 0
                ? typedColumns + " column(s) with a text header over numeric data"
                : "first row has distinct text values");
    }

    static boolean isNumeric(String value) {
        // The digit check rejects strings the pattern accepts without any digit, such as "." or
        // ",.".
        return NUMERIC.matcher(value.trim()).matches() && value.chars().anyMatch(Character::isDigit);
    }

    /**
     * Result of header detection with confidence level and details
     */
    public record HeaderDetectionResult(boolean hasHeaders, double confidence, String reason) {
        private static String[] controlFlags;
        private static final String[] strings;

        // Decodes the string table used by this class
        static {
            String[] decoded = new String[5];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            int chunkLength = 33;
            int offset = -1;
            setControlFlags(null);
            outer:
            while (true) {
                int seed = 123;
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int phase = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int pos = 0; pos < chars.length; pos++) {
                        int key;
                        switch (pos % 7) {
                            case 0:
                                key = 117;
                                break;
                            case 1:
                                key = 59;
                                break;
                            case 2:
                                key = 59;
                                break;
                            case 3:
                                key = 37;
                                break;
                            case 4:
                                key = 29;
                                break;
                            case 5:
                                key = 41;
                                break;
                            default:
                                key = 66;
                                break;
                        }
                        chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                    }
                    String value = new String(chars).intern();
                    if (phase == 0) {
                        decoded[count++] = value;
                        offset += chunkLength;
                        if (offset >= dataLength) {
                            strings = decoded;
                            break outer;
                        }
                        chunkLength = data.charAt(offset);
                    } else {
                        decoded[count++] = value;
                        offset += chunkLength;
                        if (offset < dataLength) {
                            chunkLength = data.charAt(offset);
                            continue outer;
                        }
                        data = "";
                        dataLength = data.length();
                        chunkLength = 2;
                        offset = -1;
                    }
                    seed = 117;
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    phase = 0;
                }
            }
        }

        @Override
        public String toString() {
            return strings[0] + hasHeaders + strings[4] + 
                   String.format(strings[2], confidence) + strings[1] + reason + strings[3];
        }

        public static void setControlFlags(String[] flags) {
            controlFlags = flags;
        }

        public static String[] getControlFlags() {
            return controlFlags;
        }
    }
}
