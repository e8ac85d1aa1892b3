/*
 * Loads admin settings from a YAML file under the web-inf directory and answers how many
 * collections to list per page. getInstance creates one shared instance lazily, but only outside
 * debug mode; in debug mode it returns the stored field without creating it, so the result is null
 * unless an earlier non-debug call made it. init must run before getAdminConfItem or
 * getCollectionsPerPage see loaded settings. Until then, or when the file is absent or fails to
 * load, the item stays null. The static block fills lookupStrings first, supplying the file name,
 * the ADMIN_CONFIG value and the logger name.
 */
package com.dalteria.admin;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class AdminConfManager {
    private static SBLogger logger;
    private AdminConfItem adminConfItem;
    private static final String[] lookupStrings;
    private static AdminConfManager instance;
    public static final String ADMIN_CONFIG;
    private int defaultPerPage;
    
    public void init() {
        // The path joins the real base path, the web-inf path and lookup entry 2.
        final String confFile = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + AdminConfManager.lookupStrings[2];
        try {
            final File configFile = new File(confFile);
            if (configFile.exists()) {
                try (final InputStream inputStream = new FileInputStream(configFile)) {
                    // SnakeYAML parses with a SafeConstructor and maps the document onto
                    // AdminConfItem. The field is assigned only after a successful load.
                    this.adminConfItem = (AdminConfItem)new Yaml(new SafeConstructor(new LoaderOptions())).loadAs(inputStream, AdminConfItem.class);
                }
            }
        }
        catch (Exception e) {
            // Any failure is logged and swallowed, so adminConfItem keeps its previous value,
            // which is null on a first call.
            AdminConfManager.logger.errorWithClassInfo("", e, false, AdminConfManager.class);
        }
    }
    
    public AdminConfItem getAdminConfItem() {
        return this.adminConfItem;
    }
    
    private AdminConfManager() {
        // 20 is the fallback page size used by getCollectionsPerPage.
        this.defaultPerPage = 20;
    }
    
    public int getCollectionsPerPage() {
        final boolean isLive = AWSManager.isLive();
        int collPerPage = this.defaultPerPage;
        // In live mode with no loaded config, the default of 20 is returned.
        if (this.adminConfItem == null && isLive) {
            return collPerPage;
        }
        collPerPage = this.adminConfItem.getCollectionsPerPage();
        if (isLive) {
            // Live values below 5 fall back to the default: a configured 3 gives 20, while 12
            // stays 12. Outside live mode the configured value is returned unchanged.
            collPerPage = ((collPerPage < 5) ? this.defaultPerPage : collPerPage);
        }
        return collPerPage;
    }
    
    public static AdminConfManager getInstance() {
        if (!AWSManager.isDebug() && AdminConfManager.instance == null) {
            AdminConfManager.instance = new AdminConfManager();
        }
        return AdminConfManager.instance;
    }
    
    static {
        // Decodes the lookup strings; after the first piece, each piece's length is the character before it.
        final String[] verbs = new String[3];
        int count = 0;
        final String tmp = "";
        final int tmpIdx = "".length();
        int length = 9;
        int idx = -1;
        while (true) {
            idx++;
            final char[] charArray = tmp.substring(idx, idx + length).toCharArray();
            for (int j = 0; j < charArray.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    case 4:
                        mask = 32;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 16;
                        break;
                }
                charArray[j] = (char)(charArray[j] ^ (33 ^ mask));
            }
            verbs[count++] = new String(charArray).intern();
            // A piece of length 9 covers indices 0–8. The character at 9 gives the next length,
            // and the idx++ at the loop top starts the next piece at 10.
            if ((idx += length) < tmpIdx) {
                length = tmp.charAt(idx);
                continue;
            }
            break;
        }
        lookupStrings = verbs;
        // These reads must follow the loop because they index the filled array.
        ADMIN_CONFIG = AdminConfManager.lookupStrings[0];
        AdminConfManager.logger = LogManager.getLogger(AdminConfManager.lookupStrings[1]);
    }
}
