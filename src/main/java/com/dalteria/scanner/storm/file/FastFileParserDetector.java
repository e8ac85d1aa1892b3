package com.dalteria.scanner.storm.file;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.aperture.ApertureAutoParser;
import com.dalteria.parser.excel.ExcelDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.image.VisionOcrParser;
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.ppt.PPTDocumentParser;
import com.dalteria.parser.text.TextDocumentProcessor;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.parser.word.WordDocumentParser;
import com.dalteria.parser.wordprefect.WordPerfectDocumentParser;
import com.dalteria.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

public class FastFileParserDetector {
    private File file = null;
    private DocumentParser parser = null;
    private Hashtable formatProperties = null;
    private boolean usingOcr = false;
    private SBLogger logger = LogManager.getLogger(STRINGS[4]);
    private static final String[] STRINGS;

    // Decodes the packed string table used throughout this class.
    static {
        String[] decoded = new String[63];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0004';
        int position = -1;
        int key = 77;
        boolean secondPart = false;
        while (true) {
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 66;
                        break;
                    case 4:
                        mask = 87;
                        break;
                    case 5:
                        mask = 96;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0006';
            position = -1;
            key = 52;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    public FastFileParserDetector(File file, Hashtable formatProperties) {
        this.file = file;
        this.formatProperties = formatProperties;
    }

    public DocumentParser getDocumentParser() {
        SBLogger[] loggers = TikaPSTIndexer.getLogger();
        String format = Helper.getFormat(file);
        String encode = STRINGS[61];
        try {
            URL url = file.toURL();
            if (loggers == null) {
                if (format.equals(STRINGS[22])) {
                    parser = new AutoParser(url);
                }
            } else if (format.equals(STRINGS[22])) {
                StringWriter sw = new StringWriter();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encode))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sw.write(line);
                    }
                }
                try {
                    parser = new HTMLDocumentParser2(sw.toString(), encode);
                    parser.setProperty((Properties) formatProperties.get(STRINGS[45]));
                } catch (Exception ep) {
                    parser = new HTMLDocumentParser(sw.toString(), encode);
                    parser.setProperty((Properties) formatProperties.get(STRINGS[45]));
                }
            } else if (format.equals(STRINGS[54])) {
                parser = new PDFDocumentParser(url, encode);
            } else if (format.equals(STRINGS[21])) {
                if (Helper.getExt(file).endsWith(STRINGS[60])
                        || Helper.getExt(file).endsWith(STRINGS[38])
                        || Helper.getExt(file).endsWith(STRINGS[29])
                        || Helper.getExt(file).endsWith(STRINGS[36])
                        || Helper.getExt(file).endsWith(STRINGS[46])
                        || Helper.getExt(file).endsWith(STRINGS[27])) {
                    parser = new AutoParser(url);
                } else {
                    parser = new WordDocumentParser(url, encode);
                }
            } else if (format.equals(STRINGS[3])) {
                if (Helper.getExt(file).endsWith(STRINGS[0])
                        || Helper.getExt(file).endsWith(STRINGS[41])
                        || Helper.getExt(file).endsWith(STRINGS[52])
                        || Helper.getExt(file).endsWith(STRINGS[17])
                        || Helper.getExt(file).endsWith(STRINGS[39])
                        || Helper.getExt(file).endsWith(STRINGS[12])
                        || Helper.getExt(file).endsWith(STRINGS[23])
                        || Helper.getExt(file).endsWith(STRINGS[59])
                        || Helper.getExt(file).endsWith(STRINGS[34])
                        || Helper.getExt(file).endsWith(STRINGS[24])
                        || Helper.getExt(file).endsWith(STRINGS[9])) {
                    parser = new AutoParser(url);
                } else {
                    parser = new ExcelDocumentParser(url, encode);
                }
            } else if (format.equals(STRINGS[7])) {
                if (Helper.getExt(file).endsWith(STRINGS[58])
                        || Helper.getExt(file).endsWith(STRINGS[49])
                        || Helper.getExt(file).endsWith(STRINGS[8])
                        || Helper.getExt(file).endsWith(STRINGS[15])
                        || Helper.getExt(file).endsWith(STRINGS[53])
                        || Helper.getExt(file).endsWith(STRINGS[47])
                        || Helper.getExt(file).endsWith(STRINGS[43])
                        || Helper.getExt(file).endsWith(STRINGS[2])
                        || Helper.getExt(file).endsWith(STRINGS[51])) {
                    parser = new AutoParser(url);
                } else {
                    parser = new PPTDocumentParser(url, encode);
                }
            } else if (format.equals(STRINGS[35])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[5])) {
                parser = new TextDocumentProcessor(url, encode);
            } else if (format.equals(STRINGS[55])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[26])) {
                parser = new WordPerfectDocumentParser(url);
            } else if (format.equals(STRINGS[31])) {
                usingOcr = true;
                if (VisionOcrParser.isAvailable()) {
                    parser = new VisionOcrParser(url);
                } else {
                    parser = new AutoParser(url);
                }
            } else if (format.equals(STRINGS[30])) {
                usingOcr = true;
                if (VisionOcrParser.isAvailable()) {
                    parser = new VisionOcrParser(url);
                } else {
                    parser = new AutoParser(url);
                }
            } else if (format.equals(STRINGS[28])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[13])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[10])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[14])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[40])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[19])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[50])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[33])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[18])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[1])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[37])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[48])) {
                parser = new ApertureAutoParser(url);
            } else if (format.equals(STRINGS[25])) {
                usingOcr = true;
                if (VisionOcrParser.isAvailable()) {
                    parser = new VisionOcrParser(url);
                } else {
                    parser = new AutoParser(url);
                }
            } else if (format.equals(STRINGS[56])) {
                usingOcr = true;
                if (VisionOcrParser.isAvailable()) {
                    parser = new VisionOcrParser(url);
                } else {
                    parser = new AutoParser(url);
                }
            } else if (format.equals(STRINGS[44])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[6])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[16])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[32])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[42])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[57])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[62])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[20])) {
                parser = new AutoParser(url);
            } else if (format.equals(STRINGS[11])) {
                parser = new AutoParser(url);
            }
        } catch (FileNotFoundException fne) {
            logger.errorWithClassInfo("", fne, false, FastFileParserDetector.class);
        } catch (IOException e) {
            logger.errorWithClassInfo("", e, false, FastFileParserDetector.class);
        } catch (Exception ex) {
            logger.errorWithClassInfo("", ex, false, FastFileParserDetector.class);
        }
        return parser;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
