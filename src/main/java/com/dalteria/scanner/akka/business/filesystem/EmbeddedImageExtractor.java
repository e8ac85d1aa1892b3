package com.dalteria.scanner.akka.business.filesystem;

import com.dalteria.index.Collection;
import com.dalteria.searchai.assist.ImageDescriptionDAO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.opensearch.core.xcontent.XContentBuilder;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

class EmbeddedImageExtractor implements EmbeddedDocumentExtractor {

    final String namePrefix;
    final Map properties;
    final Collection collection;
    final Path outputDir;
    final ImageDescriptionDAO describer;
    final XContentBuilder builder;
    int counter;
    private static final String[] strings;

    // decodes the packed string table
    static {
        String[] decoded = new String[8];
        int count = 0;
        String[] sources = {"", ""};
        int[] firstChunkLengths = {'\f', '\u0003'};
        int[] keys = {70, 30};
        int[] mask = {108, 5, 84, 36, 32, 105, 51};
        for (int pass = 0; pass < sources.length; pass++) {
            String source = sources[pass];
            int chunkLength = firstChunkLengths[pass];
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = (char) (chars[j] ^ (keys[pass] ^ mask[j % 7]));
                }
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= source.length()) {
                    break;
                }
                chunkLength = source.charAt(pos);
            }
        }
        strings = decoded;
    }

    EmbeddedImageExtractor(String namePrefix, Path outputDir, Map properties, ImageDescriptionDAO describer,
            XContentBuilder builder, Collection collection) {
        this.namePrefix = namePrefix;
        this.outputDir = outputDir;
        this.properties = properties;
        this.describer = describer;
        this.builder = builder;
        this.collection = collection;
        this.counter = 1;
    }

    @Override public boolean shouldParseEmbedded(Metadata metadata) {
        return true;
    }

    @Override public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml) throws SAXException, IOException {
        String contentType = metadata.get(strings[0]);
        String ext;
        if (contentType != null && contentType.contains("")) {
            ext = contentType.split("")[1];
        } else {
            ext = strings[6];
        }
        String name = namePrefix + ""  + counter++;
        Path file = outputDir.resolve(name + "" + ext);
        properties.put(strings[4], name);
        properties.put(strings[2], file.toString());
        Files.copy(stream, file, StandardCopyOption.REPLACE_EXISTING);
        try {
            describer.describeImageFromPath(properties, builder, collection);
        } catch (Throwable t) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                ImageExtractor.logger.error(strings[1] + file + strings[7] + e.getMessage());
            }
            throw t;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            ImageExtractor.logger.error(strings[5] + file + strings[3] + e.getMessage());
        }
    }}
