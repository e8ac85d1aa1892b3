/*
 * Plugin entry point that registers JDBCRiverModule as a river type when Elasticsearch hands it
 * the rivers module. Its name is a decoded prefix followed by the version and short hash from
 * Build.
 */
package org.elasticsearch.sb.plugin.river.jdbc;

import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.plugins.AbstractPlugin;
import org.elasticsearch.river.RiversModule;

public class JDBCRiverPlugin extends AbstractPlugin {

    @Inject public JDBCRiverPlugin() {
    }

    @Override
    public String name() {
        // The first call loads Build's metadata, so the name shows the values from the matching
        // resource, or the defaults.
        return strings[2] + Build.getInstance().getVersion() + "" + Build.getInstance().getShortHash();
    }

    @Override
    public String description() {
        return strings[0];
    }

    /**
     * Elasticsearch finds this public onModule method by its RiversModule parameter type and calls
     * it during module setup.
     */
    public void onModule(RiversModule module) {
        module.registerRiver(strings[1], JDBCRiverModule.class);
    }

    private static final String[] strings;

    static {
        strings = new String[] { decode(""), decode(""), decode("") };
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // This uses the same repeating five-value XOR as the other plugin classes, with its
            // own key values.
            chars[i] = (char) (chars[i] ^
                (i % 5 == 0 ? 109 :
                (i % 5 == 1 ? 126 :
                (i % 5 == 2 ? 16 :
                (i % 5 == 3 ? 72 :
                11)))));
        }
        return new String(chars).intern();
    }
}
