/*
 * Reads a JSON list of Drupal content types from a local file derived from the collection's root
 * URLs, then sends each type to a DrupalMasterActor in a new actor system and blocks until that
 * system terminates. The master actor is built with the collection, the current index, an empty
 * DrupalContentType and a DrupalStore holding the total type count. When the shared key from
 * AEMActionExecution is null, scan returns after collecting the first type, before any actor
 * exists. kill can only be called once scan has created the master actor.
 */
package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.drupal.DrupalMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.drupal.DrupalContentType;
import com.dalteria.scanner.akka.to.drupal.DrupalStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class DrupalActionExecution implements Execution {

    private Collection collection = null;

    @Override
    public void scan(Collection collection, Hashtable currentIndex) {
        String sharedKey = AEMActionExecution.getSharedKey();

        try {
            this.actorSystem = ActorSystem.create();
            this.collection = collection;
            // The root URL list is reduced to its string form, and replaceAll (regex semantics)
            // removes two lookup patterns to leave a file path; a missing file makes readAllBytes
            // throw, which the outer catch logs.
            String rootUrls = String.valueOf(collection.getRootURLs());
            String[] strings = lookupStrings;
            String filePath = rootUrls.replaceAll(strings[2], "").replaceAll(strings[5], "");
            String content = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
            // The JSON object must hold an array under the looked-up key; a missing key throws
            // JSONException into the outer catch.
            JSONArray contentTypeArray = new JSONObject(content).getJSONArray(strings[0]);
            AtomicInteger contentTypeCount = new AtomicInteger(contentTypeArray.length());
            ArrayList<String[]> contentTypes = new ArrayList<>();
            int index = 0;
            while (index < contentTypeArray.length()) {
                JSONObject contentTypeJson = contentTypeArray.getJSONObject(index);
                // getString requires the machine-name field and throws if it is absent, while the
                // label falls back to an empty string; each pair is kept as {machineName, label}.
                String machineName = contentTypeJson.getString(strings[1]);
                String label = contentTypeJson.optString(strings[7], "");
                try {
                    contentTypes.add(new String[]{machineName, label});
                    index++;
                    // With a null key the method returns after the first type, leaving the actor
                    // system created but no actor started or awaited; with a key the loop moves on
                    // to the next index.
                    if (sharedKey == null) {
                        return;
                    }
                    if (sharedKey != null) {
                        continue;
                    }
                } catch (Exception e) {
                    // toException returns its argument unchanged, so the same exception reaches
                    // the outer catch and is logged.
                    throw toException(e);
                }
                break;
            }

            DrupalStore store = new DrupalStore();
            store.setContentTypes(contentTypeCount);
            DrupalContentType contentType = new DrupalContentType();
            // The store must already carry the full array length here, since it goes to the master
            // actor through Props.
            this.masterActor = this.actorSystem.actorOf(Props.create(DrupalMasterActor.class, new Object[]{this.collection, currentIndex, contentType, store}));

            for (String[] entry : contentTypes) {
                DrupalContentType type = new DrupalContentType();
                try {
                    type.setMachineName(entry[0]);
                    type.setLabel(entry[1]);
                    // Each type is a separate message with the guardian as sender, sent in file
                    // order.
                    this.masterActor.tell(type, this.actorSystem.guardian());
                    if (sharedKey == null) {
                        return;
                    }
                    if (sharedKey != null) {
                        continue;
                    }
                } catch (Exception e) {
                    throw toException(e);
                }
                break;
            }

            try {
                // Blocks the calling thread with no timeout; scan ends only when the actor system
                // is shut down.
                Await.result(this.actorSystem.whenTerminated(), Duration.Inf());
                return;
            } catch (Exception e) {
                this.logger.error(lookupStrings[4], e);
                return;
            }
        } catch (Exception e) {
            this.logger.error(lookupStrings[6], e);
        }
    }

    @Override
    public void kill() {
        // masterActor stays null until scan reaches actorOf, so kill must come after that point.
        this.masterActor.tell(Kill.getInstance(), ActorRef.noSender());
    }

    private static Exception toException(Exception e) {
        return e;
    }

    /**
     * Instance initializers run after the static block, so the lookup table is filled when this
     * name is read.
     */
    private SBLogger logger = LogManager.getLogger(DrupalActionExecution.lookupStrings[3]);
    ActorSystem actorSystem;
    ActorRef masterActor;
    private static final String[] lookupStrings;

    // Decodes the lookup strings used by this class.
    static {
        // Each chunk of the data is preceded by a char giving its length (the first length is 13),
        // and each char is XORed with key ^ mask. The first segment uses key 78; when it runs out,
        // the default branch loads a second segment with key 112 and length 50, and case 0
        // publishes the eight-entry array.
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\r';
        int offset = -1;
        outer:
        while (true) {
            int key = 78;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int seed = key;
                int position = 0;
                while (true) {
                    if (charCount <= position) {
                        String value = new String(chars).intern();
                        switch (currentPass) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(offset);
                                    break;
                                }
                                lookupStrings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(offset);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '2';
                                offset = -1;
                                break;
                        }
                        key = 112;
                        offset++;
                        chunk = data.substring(offset, offset + chunkLength);
                        pass = 0;
                        break;
                    }
                    char ch = chars[position];
                    int mask;
                    // The mask repeats every seven positions, e.g. position 8 gives 8 % 7 = 1,
                    // mask 31, and with key 78 the char is XORed with 78 ^ 31 = 81.
                    switch (position % 7) {
                        case 0:
                            mask = 108;
                            break;
                        case 1:
                            mask = 31;
                            break;
                        case 2:
                            mask = 79;
                            break;
                        case 3:
                            mask = 47;
                            break;
                        case 4:
                            mask = 58;
                            break;
                        case 5:
                            mask = 20;
                            break;
                        default:
                            mask = 57;
                            break;
                    }
                    chars[position] = (char) (ch ^ (seed ^ mask));
                    position++;
                }
            }
        }
    }
}
