package com.dalteria.scanner.akka.business.dynamichttp;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import de.sstoehr.harreader.HarReader;
import de.sstoehr.harreader.HarReaderException;
import de.sstoehr.harreader.model.Har;
import de.sstoehr.harreader.model.HarEntry;
import de.sstoehr.harreader.model.HarResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class HarFetcher {

    private static HarFetcher instance;

    private static final String[] strings;

    // Decodes the packed, XOR-masked string table in two parts
    static {
        String[] decoded = new String[20];
        int index = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u0005';
        int position = -1;
        int key = 99;
        boolean secondPart = false;
        while (true) {
            position++;
            String part = packed.substring(position, position + partLength);
            char[] chars = part.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 92;
                        break;
                    case 1:
                        mask = 94;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 101;
                        break;
                    case 5:
                        mask = 64;
                        break;
                    default:
                        mask = 72;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += partLength) < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = '\u0003';
            position = -1;
            key = 86;
            secondPart = true;
        }
        strings = decoded;
        instance = null;
    }

    private SBLogger logger;


    private HarFetcher() {
        this.logger = LogManager.getLogger(strings[14]);
    }


    public List<String> getLinksFromHar(String filename) {
        String filePath = CollectionManager.getRealBasePath() + File.separator
                + CollectionManager.getWebInfPath() + File.separator
                + strings[7] + File.separator + filename;
        List<String> links = new ArrayList<>();
        try {
            collectLinks(filePath, links);
        } catch (HarReaderException e) {
            this.logger.errorWithClassInfo(strings[19], e, false, HarFetcher.class);
        }
        return links;
    }

    public List<String> getHarFiles(){
        String harFileDirPath = CollectionManager.getRealBasePath() + File.separator
                + CollectionManager.getWebInfPath() + File.separator
                + strings[18] + File.separator;

        List<String> filesInFolder = new ArrayList<>();
        File folder = new File(harFileDirPath);
        if(folder.exists()){
            try (Stream<Path> stream = Files.walk(Paths.get(harFileDirPath))) {
                stream.filter((path)-> path.getFileName().toString().endsWith(strings[5]))
                        .forEach(p -> filesInFolder.add(p.getFileName().toString()));
            }catch (IOException e) {
                this.logger.errorWithClassInfo(strings[1], e, false, HarFetcher.class);
            }
        }
        return filesInFolder;
    }

    private List<String> collectLinks(String filePath, List<String> links) throws HarReaderException {
        File harFile = new File(filePath);
        HarReader harReader = new HarReader();

        Har har = harReader.readFromFile(harFile);

        List<HarEntry> entries = har.getLog().getEntries();

        Pattern hrefPattern = Pattern.compile(strings[17], Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


        for (HarEntry entry : entries) {
            HarResponse response = entry.getResponse();

            String encoded = entry.getResponse().getContent().getEncoding();
            String mimeType = entry.getResponse().getContent().getMimeType();
            String decodedText = null;

            // Check if encoded content
            if(encoded != null && encoded.equalsIgnoreCase(strings[11])){
                // Process Base64 string
                byte[] decodedBytes = Base64.getDecoder().decode(response.getContent().getText());
                decodedText = new String(decodedBytes);

                // Extract links using regex
                Matcher hrefMatcher = hrefPattern.matcher(decodedText);
                while (hrefMatcher.find()) {
                    int startIndex = hrefMatcher.start(1);
                    int endIndex = hrefMatcher.end();
                    links.add(decodedText.substring(startIndex, endIndex));
                }
            }

            // If text field is not null and required mime type extract
            if (mimeType.equalsIgnoreCase(strings[16])|| mimeType.equalsIgnoreCase(strings[2])) {
                String htmlText = response.getContent().getText();
                if(htmlText !=null) {
                    Matcher hrefMatcher = hrefPattern.matcher(response.getContent().getText());
                    while (hrefMatcher.find()) {
                        int startIndex = hrefMatcher.start(1);
                        int endIndex = hrefMatcher.end();

                        String currentUrl = response.getContent().getText().substring(startIndex, endIndex);

                        boolean isStaticAsset = isStaticAsset(currentUrl);
                        if(!isStaticAsset)
                        {
                            if (currentUrl.startsWith(strings[13]))
                            {
                                currentUrl+= strings[3];
                            }
                            if (currentUrl.startsWith(strings[4])) {
                                links.add(currentUrl);
                            } else if (currentUrl.startsWith(strings[9])) {
                                links.add(currentUrl);
                            }
                        }
                    }
                }
            }
        }

        return links;
    }

    private boolean isStaticAsset(String url){
        List<String> patterns = new ArrayList<>();
        patterns.add(strings[15]);
        patterns.add(strings[12]);
        patterns.add(strings[0]);
        patterns.add(strings[10]);
        patterns.add(strings[8]);
        patterns.add(strings[6]);

        return patterns.stream().anyMatch(url::endsWith);
    }

    public static HarFetcher getInstance() {
        if (instance == null) {
            instance = new HarFetcher();
        }
        return instance;
    }


}
