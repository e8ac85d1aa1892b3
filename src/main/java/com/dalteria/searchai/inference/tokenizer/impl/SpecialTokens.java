/*
 * Splits input text around occurrences of a fixed set of special-token strings. Each occurrence is
 * emitted as its vocabulary id, and the text between occurrences is handed to the model tokenizer.
 * compile checks the strings, sorts them, rejects any that prefixes another, and builds one regex
 * alternation plus a string-to-id map. none returns a shared empty instance whose encodeInto
 * passes the whole input to the model. STRINGS is filled once in the static initializer and
 * supplies the exception messages and the pattern's opening text.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

import com.dalteria.searchai.inference.tokenizer.IntSequence;
import com.dalteria.searchai.inference.tokenizer.Specials;
import com.dalteria.searchai.inference.tokenizer.Tokenizer;
import com.dalteria.searchai.inference.tokenizer.Vocabulary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiled set of special-token strings. Encoding splits the text around matches of one
 * alternation pattern built from the sorted specials; each match is emitted as its directly
 * looked-up vocabulary id, and the text between matches goes through the model tokenizer.
 */
final class SpecialTokens implements Specials {

    /**
     * The null pattern is never used, because encodeInto returns early when tokenIds is empty.
     */
    private static final SpecialTokens EMPTY = new SpecialTokens(Set.of(), Map.of(), null);

    private final Set<String> tokenSet;
    /**
     * Keys are exactly the strings the pattern was built from, so each regex match maps back to an
     * id.
     */
    private final Map<String, Integer> tokenIds;
    private final Pattern pattern;

    private static final String[] STRINGS;

    // Decodes the packed message strings.
    static {
        String[] decoded = new String[10];
        int count = decodeInto("", 29, decoded, 0);
        decodeInto("", 126, decoded, count);
        STRINGS = decoded;
    }

    /**
     * Walks packed as consecutive segments: the first is 32 chars long, and each later segment's
     * length is the char right after the previous one. Each char is XORed with key combined with
     * mixKey of its position, and the result is interned into target from count on. The method
     * returns the next free index so a second call appends after the first.
     */
    private static int decodeInto(String packed, int key, String[] target, int count) {
        int length = packed.length();
        int segmentLength = ' ';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ mixKey(index)));
            }
            target[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos >= length) {
                return count;
            }
            segmentLength = packed.charAt(pos);
        }
    }

    /**
     * Per-position value that repeats every 7 characters within a segment.
     */
    private static int mixKey(int index) {
        switch (index % 7) {
            case 0:
                return 7;
            case 1:
                return 97;
            case 2:
                return 81;
            case 3:
                return 69;
            case 4:
                return 15;
            case 5:
                return 31;
            default:
                return 30;
        }
    }

    private SpecialTokens(Set<String> tokenSet, Map<String, Integer> tokenIds, Pattern pattern) {
        this.tokenSet = tokenSet;
        this.tokenIds = tokenIds;
        this.pattern = pattern;
    }

    public static Specials none() {
        return EMPTY;
    }

    /**
     * Compiles the given special-token strings; each must be non-null, non-empty and present in
     * the vocabulary.
     */
    public static Specials compile(Vocabulary vocabulary, Set<String> specialStrings) {
        // An empty set reuses the shared instance without compiling a regex.
        if (specialStrings.isEmpty()) {
            return EMPTY;
        }
        List<String> ordered = new ArrayList<>(specialStrings.size());
        for (String special : specialStrings) {
            if (special == null) {
                throw new IllegalArgumentException(STRINGS[9]);
            }
            if (special.isEmpty()) {
                throw new IllegalArgumentException(STRINGS[7]);
            }
            if (!vocabulary.contains(special)) {
                throw new IllegalArgumentException(STRINGS[6] + special);
            }
            ordered.add(special);
        }
        // Sorting gives a pattern and map order independent of the set's iteration order, and it
        // puts any prefix right before a string it prefixes. For example, {"abc", "ab"} sorts to
        // ["ab", "abc"], and the adjacent check then rejects it.
        Collections.sort(ordered);
        checkPrefixOrder(ordered);

        Map<String, Integer> ids = new LinkedHashMap<>(ordered.size());
        for (String special : ordered) {
            // The id is resolved once here, so encoding needs only this map and never queries the
            // vocabulary.
            ids.put(special, vocabulary.id(special));
        }
        Set<String> set = Collections.unmodifiableSet(new LinkedHashSet<>(ordered));
        Pattern pattern = Pattern.compile(buildPattern(ordered));
        return new SpecialTokens(set, Collections.unmodifiableMap(ids), pattern);
    }

    /**
     * Rejects duplicates and specials that are a prefix of another, since the regex alternation
     * takes the leftmost alternative rather than the longest. After sorting, such a prefix sits
     * right before a string it prefixes, so checking each adjacent pair is sufficient.
     */
    private static void checkPrefixOrder(List<String> sorted) {
        for (int i = 1; i < sorted.size(); i++) {
            String shorter = sorted.get(i - 1);
            String longer = sorted.get(i);
            if (longer.startsWith(shorter)) {
                throw new IllegalArgumentException(STRINGS[0]
                        + shorter + STRINGS[4] + longer + "");
            }
        }
    }

    /**
     * Produces STRINGS[2], then each special quoted and joined with '|', then ')'. Quoting keeps
     * regex metacharacters literal, so "[SEP]" matches only those five characters and not a
     * character class.
     */
    private static String buildPattern(List<String> sortedSpecials) {
        StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[2]);
        for (int i = 0; i < sortedSpecials.size(); i++) {
            if (i != 0) {
                sb.append('|');
            }
            sb.append(Pattern.quote(sortedSpecials.get(i)));
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    public Set<String> tokens() {
        return tokenSet;
    }

    @Override
    public void encodeInto(Tokenizer model, CharSequence input, IntSequence.Builder out) {
        Objects.requireNonNull(model, STRINGS[3]);
        Objects.requireNonNull(input, STRINGS[1]);
        Objects.requireNonNull(out, STRINGS[5]);
        // The none() instance and any instance without ids take this path.
        if (tokenIds.isEmpty()) {
            model.encodeInto(input, out);
            return;
        }
        Matcher matcher = pattern.matcher(input);
        int cursor = 0;
        // Matches are found left to right without overlap. With special "<s>" and input "a<s>b",
        // the match spans 1..4, so the model encodes [0,1), then the id of "<s>" is added, the
        // cursor moves to 4, and the tail [4,5) is encoded after the loop.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // Empty gaps are skipped, so a special at the start or two adjacent specials never
            // call the model with an empty range.
            if (start > cursor) {
                model.encodeInto(input, cursor, start, out);
            }
            String token = matcher.group();
            Integer id = tokenIds.get(token);
            if (id == null) {
                throw new IllegalStateException(STRINGS[8] + token);
            }
            out.add(id);
            cursor = end;
        }
        // Encodes the text after the last match; when nothing matched, cursor is still 0 and the
        // whole input goes through as one range.
        if (cursor < input.length()) {
            model.encodeInto(input, cursor, input.length(), out);
        }
    }
}
