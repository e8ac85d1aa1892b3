package com.normenix.license;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.normenix.util.LicenseReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class License {

    /**      the file that stores the license
     */
    public static String LICENSE_FILE;

    private static final String versionDir;

    private static final String productDir;

    public static InputStream instream = null;

    private static final String expirationKey;

    private static final String signatureKey;

    private List<String> featureNames;

    private Properties properties;

    private String pendingSignature = null;

    private SBLogger logger = LogManager.getLogger(stringTable[22]);

    private License() {
        featureNames = new ArrayList<>();
        properties = new Properties();
    }

    public Properties getProp() {
        return properties;
    }

    public void setProp(Properties prop) {
        properties = prop;
    }

    public static License newLicense() {
        return new License();
    }

    public static License loadLicense() throws LicenseNotFoundException {
        License license = new License();
        license.readLicense();
        return license;
    }

    public void create(String basepath)
        throws Exception {

        SBLogger[] loggers = LicenseNotFoundException.getLoggers();
        String signature = pendingSignature;
        // the stored signature is only looked up when no loggers are registered
        if (loggers == null && signature != null)
            signature = getSignature();
        if (signature == null)
            throw new Exception(stringTable[26]);
        try {
            Document doc = DocumentHelper.createDocument();
            Element root = doc.addElement(stringTable[21]).addAttribute(stringTable[23], getSignature()).addAttribute(stringTable[30],
                properties.getProperty(stringTable[24]));
            root.addElement(stringTable[3]).
                addText(properties.getProperty(stringTable[1])).
                addAttribute(stringTable[0], properties.getProperty(stringTable[10])).
                addAttribute(stringTable[4], properties.getProperty(stringTable[18])).
                addAttribute(stringTable[8], properties.getProperty(stringTable[14]));
            root.addElement(stringTable[31]).
                addText(properties.getProperty(stringTable[27])).
                addAttribute(stringTable[11], properties.getProperty(stringTable[16])).
                addAttribute(stringTable[17], properties.getProperty(stringTable[12]));
            root.addElement(stringTable[32]).
                addText(properties.getProperty(stringTable[5])).
                addAttribute(stringTable[2], properties.getProperty(stringTable[13]));
            String path = "";
            if (loggers != null)
                path = basepath + properties.getProperty(stringTable[16]) + File.separator +
                    properties.getProperty(stringTable[29]) + File.separator + LICENSE_FILE;
            else if (basepath.equals(path))
                path = System.getProperty(stringTable[19]) + File.separator + properties.getProperty(stringTable[16]) + File.separator +
                    properties.getProperty(stringTable[29]) + File.separator + LICENSE_FILE;
            else
                path = basepath + File.separator + properties.getProperty(stringTable[16]) + File.separator +
                    properties.getProperty(stringTable[29]) + File.separator + LICENSE_FILE;
            File f = new File(path);
            File f_error_dir = new File(f.getParent());
            f_error_dir.mkdirs();
            try (FileWriter fw = new FileWriter(path)) {
                OutputFormat format = OutputFormat.createPrettyPrint();
                format.setEncoding(stringTable[28]);
                XMLWriter writer = new XMLWriter(fw, format);
                writer.write(doc);
                writer.flush();
            }
        } catch (IOException e) {
            logger.error(stringTable[9] + e.getMessage(), e);
        } catch (Exception ex) {
            logger.error(stringTable[25] + ex.getMessage(), ex);
        }
    }

    public String format() {
        SBLogger[] loggers = LicenseNotFoundException.getLoggers();
        StringBuffer buff = new StringBuffer();
        String result;
        Iterator<String> names = featureNames.iterator();
        if (loggers != null && names.hasNext()) {
            // with loggers registered only the first feature name is returned
            result = names.next();
        } else {
            while (names.hasNext()) {
                String name = names.next();
                if (!name.isEmpty()) {
                    if (!name.equals(stringTable[20])) {
                        buff.append(name).append('=').append(properties.getProperty(name)).append('\n');
                    }
                }
            }
            pendingSignature = buff.toString();
            result = pendingSignature;
        }
        if (SBLogger.getStrings() == null) {
            LicenseNotFoundException.setLoggers(new SBLogger[2]);
        }
        return result;
    }

    public String getFeature(String name) {
        return properties.getProperty(name);
    }

    public void setFeature(String name, String value) {
        featureNames.add(name);
        properties.setProperty(name, value);
    }

    public String getExpiration() {
        return properties.getProperty(stringTable[15]);
    }

    public void setExpiration(String exp) {
        setFeature(stringTable[13], exp);
    }

    public String getSignature() {
        return properties.getProperty(stringTable[7]);
    }

    public void setSignature(String s) {
        setFeature(stringTable[7], s);
    }

    private void readLicense()
        throws LicenseNotFoundException {
        SBLogger[] loggers = LicenseNotFoundException.getLoggers();
        try {
            if (loggers == null && instream != null) {
                LicenseReader reader = new LicenseReader(instream);
                reader.read(featureNames, properties);
            } else {
                LicenseReader reader = new LicenseReader(LICENSE_FILE);
                reader.read(featureNames, properties);
            }
        } catch (Exception e) {
            throw new LicenseNotFoundException();
        }
    }

    private static final String[] stringTable;

    // decodes the string table from its two encoded parts
    static {
        String[] table = new String[33];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int pos = -1;
        int key = 119;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 44;
                        break;
                    case 3:
                        mask = 47;
                        break;
                    case 4:
                        mask = 56;
                        break;
                    case 5:
                        mask = 122;
                        break;
                    default:
                        mask = 68;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\b';
            pos = -1;
            key = 56;
            secondPart = true;
        }
        stringTable = table;
        productDir = stringTable[16];
        signatureKey = stringTable[7];
        expirationKey = stringTable[13];
        versionDir = stringTable[29];
        LICENSE_FILE = stringTable[6];
    }
}
