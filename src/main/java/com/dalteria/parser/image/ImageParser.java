/*
 * Extracts text from an image by running an external OCR program as a child process and reading
 * the text file it writes, and supplies a title taken from the image's file name. parseContent
 * builds the command line and hands it to runProcess, which starts the process, waits for it
 * through waitFor with a timeout, then reads the output file. The static block fills the string
 * table that supplies the command argument, temp-file names, output suffix and logger name, and
 * must run before any of these are used. Most other parser methods return empty or null values.
 */
package com.dalteria.parser.image;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.ocr.OCRConfiguration;
import com.dalteria.parser.DocumentParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.tika.metadata.Metadata;
import org.xml.sax.ContentHandler;

public class ImageParser implements DocumentParser {

    private URL sourceUrl;
    private Metadata metadata = null;
    private ContentHandler contentHandler = null;
    private InputStream stream = null;
    /**
     * Assigned in the static block, after the string table, because its name comes from
     * strings[0].
     */
    private static final SBLogger logger;
    private static final String[] strings;
    public ImageParser(URL sourceUrl) {
        try {
            this.sourceUrl = sourceUrl;
            metadata = new Metadata();
        } catch (Exception e) {
            logger.errorWithClassInfo("", e, false, ImageParser.class);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ioe) {
                logger.errorWithClassInfo("", ioe, false, ImageParser.class);
            }
        }
    }

    public static boolean waitFor(Process process, int timeout) throws InterruptedException {
        // Absolute deadline in milliseconds; a timeout of 60 gives the current time plus 60000.
        long interval = System.currentTimeMillis() + timeout * 1000;

        while (true) {
            try {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // so reaching the return means it has exited.
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException e) {
                Thread.sleep(100);
            }

            // Checked after each 100 ms sleep; once the deadline passes without an exit the method
            // returns false.
            if (System.currentTimeMillis() < interval) {
                continue;
            }

            return false;
        }
    }

    public final static String runProcess(List<String> arr, int timeout, String outfile) {

        Process proc=null;
        File file;
        String output = "";
        try {
            file = new File(outfile+strings[4]);
            // Merges the error stream into standard output.
            proc = new ProcessBuilder(arr).redirectErrorStream(true).start();
            waitFor(proc, timeout);
            // The result is read from the file named outfile plus the strings[4] suffix, not from
            // the process streams; if reading throws IOException, output stays "".
            output = FileUtils.readFileToString(file);

        } catch (InterruptedException e) {
            logger.errorWithClassInfo("", e, false, ImageParser.class);
            // Restores the interrupt flag that the caught InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
        } catch (IOException ioe1) {
            logger.errorWithClassInfo("", ioe1, false, ImageParser.class);
        }
        return output;
    }

    @Override
    public String parseContent() {
        String content = "";
        OCRConfiguration c = new OCRConfiguration();
        try {
            File file;
            // OCR runs only when an OCR path is configured and non-empty; otherwise content stays
            // "".
            if(c.getPath()!=null && !c.getPath().equals("")){
                // The temp file's absolute path is passed to the OCR program as an argument and
                // also serves as the base name that runProcess reads from.
                file = File.createTempFile(strings[1], strings[2]);
                // Uses only the path part of the URL, so the image must be reachable as a local
                // file.
                File inputFile = new File(sourceUrl.getFile());

                String inputFileName = inputFile.getAbsolutePath();
                List<String> oarr = new ArrayList<String>();
                oarr.add(c.getPath());
                oarr.add(inputFileName);
                oarr.add(file.getAbsolutePath());
                oarr.add(strings[3]);
                content = runProcess(oarr, 60, file.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.errorWithClassInfo("",e,false,ImageParser.class);
        }
        // Never null: content starts as "", and runProcess returns either "" or the text of the
        // file.
        return content.trim();
    }

    @Override
    public String parseTitle() throws IOException {
        // The title is the last path segment, so "/scans/a.png" gives "a.png".
        File file = new File(sourceUrl.getFile());
        return file.getName();
    }

    @Override
    public String parseDescription() throws IOException {
        return new String();
    }

    @Override
    public String parseCanonicalTags(){
        return null;
    }

    @Override
    public String parseAuthor() throws IOException {
        return null;
    }
    @Override
    public String parseSubject() throws IOException {
        return null;
    }

    @Override
    public java.util.ArrayList<String> parseRobotMetaTags(){
        return null;
    }

    @Override
    public java.util.ArrayList parseCategory() throws IOException {
        return new ArrayList();
    }

    @Override
    public HashMap parseMetaData() throws IOException {
        return null;
    }

    @Override
    public void setProperty(Properties prop) {
    }


    @Override
    public String parseKeywords() throws IOException {
        return new String();
    }

    @Override
    public void close() {
    }

    static {
        // Decodes the encrypted string table; each blob holds length-prefixed segments
        String[] decoded = new String[5];
        int count = 0;
        String[] blobs = {"", ""};
        int[] keys = {68, 14};
        for (int part = 0; part < blobs.length; part++) {
            String blob = blobs[part];
            int pos = 0;
            // The first segment is always 6 characters long; after it, each segment's length is
            // given by the single character just before it in the blob.
            int len = 6;
            while (true) {
                char[] chars = blob.substring(pos, pos + len).toCharArray();
                for (int i5 = 0; i5 < chars.length; i5++) {
                    int range;
                    // Each character is XORed with keys[part] XORed with a value chosen by its
                    // position modulo 7.
                    switch (i5 % 7){
                        case 0: range = 67; break;
                        case 1: range = 107; break;
                        case 2: range = 125; break;
                        case 3: range = 41; break;
                        case 4: range = 23; break;
                        case 5: range = 45; break;
                        default: range = 53; break;
                    }
                    chars[i5] = (char) (chars[i5] ^ (keys[part] ^ range));
                }
                // count runs across both blobs, so their segments fill the five slots in order.
                decoded[count++] = new String(chars).intern();
                pos += len;
                if (pos >= blob.length()) {
                    break;
                }
                len = blob.charAt(pos);
                pos++;
            }
        }

        strings = decoded;
        logger = LogManager.getLogger(strings[0]);
    }

}
