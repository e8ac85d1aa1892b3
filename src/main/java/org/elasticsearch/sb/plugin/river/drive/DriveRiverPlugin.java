/*
 * Elasticsearch plugin that, as modules are processed, registers a river type backed by
 * DriveRiverModule with the rivers module and adds DriveOAuthAction and DriveManageAction to the
 * REST module. Its name, description and river type all come from a static table of strings
 * decoded once at class load.
 */
package org.elasticsearch.sb.plugin.river.drive;

import com.dalteria.index.BaseCollection;

import org.elasticsearch.common.inject.Module;
import org.elasticsearch.plugins.AbstractPlugin;
import org.elasticsearch.rest.RestModule;
import org.elasticsearch.river.RiversModule;
import org.elasticsearch.sb.rest.DriveManageAction;
import org.elasticsearch.sb.rest.DriveOAuthAction;
import org.elasticsearch.sb.river.drive.DriveRiverModule;

public class DriveRiverPlugin extends AbstractPlugin {
    public static int guardFlag;
@Override public String name() {
        return strings[1];
    }

    @Override public String description() {
        return strings[2];
    }

    /**
     * While guardFlag is zero, a RiversModule gets the river registered, and matches is then
     * recomputed as a RestModule test so that the REST actions are added only for the REST module.
     */
    @Override public void processModule(Module module) {
        boolean matches = module instanceof RiversModule;
        if (guardFlag == 0) {
            if (matches) {
                ((RiversModule) module).registerRiver(strings[0], DriveRiverModule.class);
            }
            matches = module instanceof RestModule;
        }

        if (matches) {
            ((RestModule) module).addRestAction(DriveOAuthAction.class);
            ((RestModule) module).addRestAction(DriveManageAction.class);
        }

        // A nonzero guardFlag flips the shared BaseCollection.toggleFlag, which JDBCRiver reads in
        // its constructor.
        if (guardFlag != 0) {
            BaseCollection.toggleFlag = !BaseCollection.toggleFlag;
        }
    }

    /**
     * Index 0 is used as the river type, 1 as the plugin name and 2 as the description.
     */
    private static final String[] strings;

    static {
        strings = new String[] { decode(""), decode(""), decode("") };
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // XOR is its own inverse, so the same key restores the input; for example, the
            // character at index 7 uses 7 % 5 = 2 and is XORed with 116.
            chars[i] = (char) (chars[i] ^
                (i % 5 == 0 ? 46 :
                (i % 5 == 1 ? 122 :
                (i % 5 == 2 ? 116 :
                (i % 5 == 3 ? 34 :
                107)))));
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
