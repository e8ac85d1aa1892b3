/*
 * Runs a ServiceNow table scan through a Pekko actor system. scan reads a JSON file whose path is
 * the collection's first root URL and turns each entry of one array into a table config. It sends
 * every config to a single master actor, which shares the collection, the index and a store that
 * already holds the table count. scan then blocks until the system terminates or four hours pass,
 * and terminates it in finally. kill can run on another thread, which reads the volatile
 * references that scan set; while those are still null it does nothing.
 */
package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.servicenow.ServiceNowMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.servicenow.ServiceNowIndexStore;
import com.dalteria.scanner.akka.to.servicenow.ServiceNowTableConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * Actor-based ServiceNow action execution.
 *
 * scan() creates an actor system, reads the table configurations from the file
 * named by the collection's first root URL and sends each one to the master actor.
 * kill() stops the master actor and shuts down the actor system.
 */
public class ServiceNowActionExecution implements Execution {

    /**
     * A new system is created on each scan call and overwrites this reference; volatile so kill on
     * another thread sees it.
     */
    private volatile ActorSystem actorSystem;
    /**
     * Set only once the config file has been parsed, so kill called before then skips the actor
     * step.
     */
    private volatile ActorRef masterActor;
    private Collection collection = null;
    /**
     * Works because the static block fills STRINGS at class load, before any instance field
     * initializer runs.
     */
    private SBLogger logger = LogManager.getLogger(ServiceNowActionExecution.STRINGS[6]);
    private static final String[] STRINGS;

    // Decodes the packed string table at class load time.
    static {
        // Room for ten entries, filled in order through count.
        String[] decoded = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // A char used as an int length; each later chunk length is read from the char just after
        // the previous chunk in packed.
        char chunkLength = '+';
        int position = -1;
        outer: while (true) {
            // The first pass uses this key in the default mode; when its input runs out, packed is
            // reset and decoding resumes with a second key in mode 0, which stores the result in
            // STRINGS once its own input ends.
            int key = 85;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                int unusedMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int keyCopy = key;
                int index = 0;
                while (true) {
                    int remaining = charCount;
                    char[] bufferAlias = buffer;
                    int keyAlias = keyCopy;
                    charCount = remaining;
                    if (remaining <= index) {
                        // Interned so equal decoded entries share one instance.
                        String value = new String(buffer).intern();
                        int countCopy = charCount;
                        switch (currentMode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '0';
                                position = -1;
                                break;
                        }
                        key = 56;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    char[] target = buffer;
                    int xorKey = keyCopy;
                    int charIndex = index;
                    char original = target[charIndex];
                    int salt;
                    // The salt cycles with period seven over the character index.
                    switch (index % 7) {
                        case 0:
                            salt = 35;
                            break;
                        case 1:
                            salt = 15;
                            break;
                        case 2:
                            salt = 28;
                            break;
                        case 3:
                            salt = 27;
                            break;
                        case 4:
                            salt = 32;
                            break;
                        case 5:
                            salt = 41;
                            break;
                        default:
                            salt = 52;
                            break;
                    }
                    // Each character is XORed in place with the key XORed with that position's
                    // salt.
                    target[charIndex] = (char) (original ^ (xorKey ^ salt));
                    index++;
                }
            }
        }
    }

    @Override
    public void scan(Collection collection, Hashtable index) {
        try {
            // The collection is stored before validation; the finally block terminates this system
            // on every path, including the early return.
            actorSystem = ActorSystem.create(); this.collection = collection;
            List rootURLs = collection.getRootURLs();
            if (rootURLs == null || rootURLs.isEmpty()) {
                logger.error(STRINGS[8]);
                return;
            }
            // Only the first root URL is used, trimmed and read as a local file path with UTF-8
            // decoding.
            String url = ((String) rootURLs.get(0)).trim();
            String content = new String(Files.readAllBytes(Paths.get(url)), StandardCharsets.UTF_8);
            JSONObject config = new JSONObject(content);
            // A missing key or a value that is not an array throws, and the outer catch logs it.
            JSONArray tables = config.getJSONArray(STRINGS[9]);
            ServiceNowIndexStore store = new ServiceNowIndexStore();
            // The count is set before the master actor exists and before any table is sent.
            store.setTotalTables(tables.length());
            masterActor = actorSystem.actorOf(Props.create(ServiceNowMasterActor.class, this.collection, index, store));
            for (int i = 0; i < tables.length(); i++) {
                JSONObject table = tables.getJSONObject(i);
                String sys_fields = "";
                if (table.has(STRINGS[4])) {
                    Object raw = table.get(STRINGS[2]);
                    // An array value is joined element by element; any other value uses its
                    // toString form.
                    if (raw instanceof JSONArray) {
                        JSONArray arr = (JSONArray) raw;
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < arr.length(); j++) {
                            if (j > 0) sb.append("");
                            sb.append(arr.getString(j));
                        }
                        sys_fields = sb.toString();
                    } else {
                        sys_fields = raw.toString();
                    }
                }
                // The first field uses getString, so a missing field throws and aborts the tables
                // that have not yet been sent; the other two fall back to an empty string and
                // false.
                ServiceNowTableConfig tableConfig = new ServiceNowTableConfig(
                        table.getString(STRINGS[1]),
                        table.optString(STRINGS[7], ""),
                        sys_fields,
                        table.optBoolean(STRINGS[5], false));
                // tell is asynchronous, so this loop can finish before any table has been
                // processed.
                masterActor.tell(tableConfig, actorSystem.guardian());
            }
            // Waits for termination, which kill triggers; after four hours a timeout exception is
            // caught here and logged, then finally terminates the system.
            try { Await.result(actorSystem.whenTerminated(), Duration.create(4L, TimeUnit.HOURS)); }
            catch (Exception e) { logger.error(STRINGS[0] + e.getMessage()); }
        } catch (Exception e) {
            logger.error(STRINGS[3], e);
        } finally {
            if (actorSystem != null) actorSystem.terminate();
        }
    }

    @Override
    public void kill() {
        if (masterActor != null) {
            // Kill makes the master actor fail with ActorKilledException, which its supervisor
            // handles.
            masterActor.tell(Kill.getInstance(), ActorRef.noSender());
        }
        if (actorSystem != null) {
            // Termination completes whenTerminated, which releases the wait in scan.
            actorSystem.terminate();
        }
    }
}
