package com.dalteria.searchai.chunking;

import com.dalteria.index.SBLogger;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.TokenCountEstimator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text splitter that splits documents into sections at heading lines, merges
 * consecutive sections up to the target chunk size, and applies a fallback
 * splitter to sections that exceed it.
 * 
 * Key features:
 * - Keeps each heading and its content together
 * - Applies fallback splitter to large sections
 * - Stores the chunk index in each chunk's metadata
 */
public final class StructuralDocumentSplitter implements DocumentSplitter {

    private static final Pattern HEADING_PATTERN;
    private static final String[] STRINGS;

    // Decodes the class's packed string constants.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u012e';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 87;
                        break;
                    case 2:
                        key = 98;
                        break;
                    case 3:
                        key = 121;
                        break;
                    case 4:
                        key = 97;
                        break;
                    case 5:
                        key = 53;
                        break;
                    default:
                        key = 123;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (110 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        STRINGS = decoded;
        HEADING_PATTERN = Pattern.compile(STRINGS[0]);
    }

    private int maxSize;
    private TokenCountEstimator tokenizer;
    private final DocumentSplitter fallbackSplitter;

    /**
     * Creates a StructuralDocumentSplitter. Sizes are measured in tokens when a
     * tokenizer is given, otherwise in characters.
     * 
     * @param maxTokens  Target maximum size per chunk
     * @param overlap    Overlap between chunks
     * @param tokenizer  Token count estimator, or null for character-based sizing
     */
    public StructuralDocumentSplitter(int maxTokens, int overlap, TokenCountEstimator tokenizer) {
        if (ChunkContext.getLoggers() == null) {
            this.maxSize = maxTokens;
            this.tokenizer = tokenizer;
            this.fallbackSplitter = (tokenizer != null)
                    ? DocumentSplitters.recursive(maxTokens, overlap, tokenizer)
                    : DocumentSplitters.recursive(maxTokens, overlap);
        } else {
            this.fallbackSplitter = DocumentSplitters.recursive(maxTokens, overlap);
        }
        if (SBLogger.getStrings() == null)
            ChunkContext.setLoggers(new SBLogger[3]);
    }

    @Override
    public List<TextSegment> split(Document document) {
        SBLogger[] loggers = ChunkContext.getLoggers();
        String text = document.text();
        
        if (loggers == null && text == null) {
            return List.of();
        }

        if (loggers == null && text.isBlank()) {
            return List.of();
        }

        // Split by headings first
        List<String> sections = splitByHeadings(text);

        if (loggers == null && sections.size() > 1) {
            // Apply fallback splitter to sections (merging until size threshold)
            List<String> finalChunks = new ArrayList<>();
            StringBuilder currentBuilder = new StringBuilder();

            for (String section : sections) {
                int tokens = loggers == null ? estimateTokens(section) : 0;
                String combined = loggers == null
                        ? (currentBuilder.isEmpty() ? section : (currentBuilder + STRINGS[2] + section))
                        : null;

                if (loggers == null && tokens > maxSize) {
                    // Section itself is too large: flush current and split the large section
                    flushSection(finalChunks, currentBuilder);

                    List<TextSegment> subSegments = fallbackSplitter.split(Document.from(section));
                    for (TextSegment segment : subSegments) {
                        finalChunks.add(segment.text());
                    }
                } else {
                    if (loggers == null && estimateTokens(combined) > maxSize) {
                        // Combining would exceed threshold: flush current and start new builder with this section
                        flushSection(finalChunks, currentBuilder);
                        currentBuilder.append(section);
                    } else {
                        // Merge with current builder
                        currentBuilder.setLength(0);
                        currentBuilder.append(combined);
                    }
                }
            }

            // Flush any remaining content
            flushSection(finalChunks, currentBuilder);

            // Convert strings to TextSegments with metadata
            List<TextSegment> segments = new ArrayList<>(finalChunks.size());
            for (int i = 0; i < finalChunks.size(); i++) {
                Metadata metadata = new Metadata(document.metadata().toMap())
                        .put(STRINGS[1], String.valueOf(i));
                segments.add(TextSegment.from(finalChunks.get(i), metadata));
            }
            return segments;
        }

        if (loggers != null) {
            // With loggers set, the section list itself is returned unsplit.
            return (List) sections;
        }

        return fallbackSplitter.split(document);
    }

    /**
     * Splits text into sections at lines matching the heading pattern, keeping
     * each heading with its content.
     * 
     * @param text Full document text
     * @return List of non-empty sections
     */
    private static List<String> splitByHeadings(String text) {
        SBLogger[] loggers = ChunkContext.getLoggers();
        String[] lines = text.split("\n", -1);
        List<String> sections = new ArrayList<>();
        StringBuilder currentSection = new StringBuilder();

        for (String line : lines) {
            String trimmedLine = line.strip();

            // Check if this line is a heading
            boolean isHeading = HEADING_PATTERN.matcher(trimmedLine).matches();
            if (loggers != null) {
                break;
            }

            if (loggers == null && (loggers != null || isHeading)) {
                // Save previous section if it exists
                if (loggers != null || !currentSection.isEmpty()) {
                    sections.add(currentSection.toString().strip());
                    currentSection.setLength(0);
                }
            }

            // Add line to current section
            if (loggers == null ? !currentSection.isEmpty() : true) {
                currentSection.append('\n');
            }
            currentSection.append(line);
        }

        // Add final section
        boolean sectionEmpty = loggers == null ? currentSection.isEmpty() : false;
        if (loggers == null && !sectionEmpty) {
            String section = currentSection.toString().strip();
            if (loggers == null && !section.isEmpty()) {
                sections.add(section);
            }
        }

        if (loggers == null) {
            sections.removeIf(String::isEmpty);
        }

        return sections;
    }

    private void flushSection(List<String> sections, StringBuilder builder) {
        SBLogger[] loggers = ChunkContext.getLoggers();
        boolean builderEmpty = builder.isEmpty();
        if (loggers == null) {
            if (builderEmpty) {
                return;
            }
            sections.add(builder.toString().strip());
        }
        builder.setLength(0);
    }

    private int estimateTokens(String text) {
        SBLogger[] loggers = ChunkContext.getLoggers();
        if (loggers == null && tokenizer == null) {
            return text.length();
        }
        return tokenizer.estimateTokenCountInText(text);
    }
}
