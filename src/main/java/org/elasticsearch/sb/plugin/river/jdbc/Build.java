/*
 * Holds build metadata for the JDBC river plugin, read once in the static initializer from every
 * classpath resource of one name that JDBCRiverPlugin's class loader can see. Each resource is
 * read fully, parsed as properties from text in ENCODING, and used only when its
 * implementation-title property equals JDBCRiverPlugin's class name, so a later match overwrites
 * an earlier one. Any Throwable is swallowed, leaving the values set so far. The single instance
 * is returned by getInstance and read by JDBCRiverPlugin.name().
 */
package org.elasticsearch.sb.plugin.river.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class Build {

    private final static Build instance;

    private static final String ENCODING;

    static {
        ENCODING = decode("");
        // These decoded values are the defaults kept when no resource matches or reading fails.
        String version = decode("");
        String hash = decode("");
        String shortHash = decode("");
        String timestamp = decode("");
        String date = decode("");

        try {
            String className = JDBCRiverPlugin.class.getName();
            ClassLoader classLoader = JDBCRiverPlugin.class.getClassLoader();
            Enumeration<URL> resources = classLoader.getResources(decode(""));

            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                InputStream inputStream = url.openStream();
                // The whole stream is collected in 1024-byte chunks so that the bytes can be
                // turned into text with ENCODING before Properties parses them.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count = -1;
                while ((count = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                inputStream.close();

                Properties props = new Properties();
                props.load(new StringReader(baos.toString(ENCODING)));

                String implementationTitle = props.getProperty(decode(""));
                if (className.equals(implementationTitle)) {
                    version = props.getProperty(decode(""));
                    hash = props.getProperty(decode(""));
                    // shortHash takes the first seven characters of hash, for example "a1b2c3d4e5"
                    // becomes "a1b2c3d", but only when hash differs from the decoded comparison
                    // value. A null hash or one shorter than seven characters throws here, and the
                    // catch then keeps whatever fields were already assigned.
                    if (!decode("").equals(hash)) {
                        shortHash = hash.substring(0, 7);
                    }
                    timestamp = props.getProperty(decode(""));
                    date = props.getProperty(decode(""));
                }
            }
        } catch (Throwable e) {
            // ignore
        }

        // The instance is built after the try, so it exists even when reading failed.
        instance = new Build(version, hash, shortHash, timestamp, date);
    }

    private String version;
    private String hash;
    private String shortHash;
    private String timestamp;
    private String date;

    Build(String version, String hash, String shortHash, String timestamp, String date) {
        this.version = version;
        this.hash = hash;
        this.shortHash = shortHash;
        this.timestamp = timestamp;
        this.date = date;
    }

    public static Build getInstance() {
        return instance;
    }

    public String getVersion() {
        return version;
    }

    public String getHash() {
        return hash;
    }

    public String getShortHash() {
        return shortHash;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getDate() {
        return date;
    }

    // Single-character strings get an extra XOR on their first character before
    // every character is XORed with a key that repeats every five characters
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x74;
        }
        for (int i = 0; i < chars.length; i++) {
            // For example, index 3 uses 3 % 5 = 3, so that character is XORed with 109.
            chars[i] = (char) (chars[i] ^
                (i % 5 == 0 ? 23 :
                (i % 5 == 1 ? 100 :
                (i % 5 == 2 ? 3 :
                (i % 5 == 3 ? 109 :
                116)))));
        }
        return new String(chars).intern();
    }
}
