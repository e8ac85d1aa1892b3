package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.jira.JiraMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.jira.JiraProject;
import com.dalteria.scanner.akka.to.jira.JiraStore;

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

public class JiraActionExecution implements Execution {
    private Collection collection = null;

    ActorSystem actorSystem;
    ActorRef masterActorRef;
    private SBLogger logger = LogManager.getLogger(lookupStrings[5]);

    @Override
    public void scan(Collection collection, Hashtable currentIndex) {
        String sharedKey = AEMActionExecution.getSharedKey();
        try {

            actorSystem = ActorSystem.create();
            this.collection = collection;
            String jirarootURLs = String.valueOf(collection.getRootURLs())
                    .replaceAll(lookupStrings[4], "")
                    .replaceAll(lookupStrings[3], "");
            String content = new String(Files.readAllBytes(Paths.get(jirarootURLs)), StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(content);
            JSONArray projectArray = jsonObject.getJSONArray(lookupStrings[2]);
            AtomicInteger projectsSize = new AtomicInteger(projectArray.length());
            ArrayList<String[]> listOfProjects = new ArrayList<>();
            for (int i = 0; i < projectArray.length(); i++) {
                JSONObject projectObject = projectArray.getJSONObject(i);
                String id = projectObject.optString(lookupStrings[1], "");
                String key = projectObject.getString(lookupStrings[0]);
                listOfProjects.add(new String[]{id, key});
                if (sharedKey == null) return;
            }

            JiraStore store = new JiraStore();
            store.setProjects(projectsSize);
            JiraProject project = new JiraProject();
            masterActorRef = actorSystem.actorOf(Props.create(JiraMasterActor.class, this.collection, currentIndex, project, store));

            for (String[] projectValues : listOfProjects) {
                JiraProject jiraProject = new JiraProject();
                jiraProject.setId(projectValues[0]);
                jiraProject.setKey(projectValues[1]);
                masterActorRef.tell(jiraProject, actorSystem.guardian());
                if (sharedKey == null) return;
            }


            try {
                scala.concurrent.Await.result(actorSystem.whenTerminated(), scala.concurrent.duration.Duration.Inf());
            } catch (Exception e) {
                logger.error(lookupStrings[6], e);
            }
        } catch (Exception e) {
            logger.error(lookupStrings[7], e);
        }
    }

    @Override
    public void kill() {
        masterActorRef.tell(Kill.getInstance(), ActorRef.noSender());
    }

    private static final String[] lookupStrings;
    // Decodes the obfuscated string table, which is stored in two parts
    static {
        String[] strings = new String[8];
        int stringID = 0;
        String ID = "";
        int IDLength = ID.length();
        char decryptKey = '\u0003';
        int offset = -1;
        decodeString: while (true) {
            int mask = 33;
            offset++;
            String currentString = ID.substring(offset, offset + decryptKey);
            int part = -1;
            while (true) {
                int currentPart = part;
                char[] chars = currentString.toCharArray();
                int length = chars.length;
                for (int i = 0;; i++) {
                    if (length <= i) {
                        String decryptedString = new String(chars).intern();
                        switch (currentPart) {
                            case 0:
                                strings[stringID++] = decryptedString;
                                if ((offset += decryptKey) < IDLength) {
                                    decryptKey = ID.charAt(offset);
                                    break;
                                }
                                break decodeString;
                            default:
                                strings[stringID++] = decryptedString;
                                if ((offset += decryptKey) < IDLength) {
                                    decryptKey = ID.charAt(offset);
                                    continue decodeString;
                                }
                                ID = "";
                                IDLength = "".length();
                                decryptKey = 48;
                                offset = -1;
                                break;
                        }
                        mask = 68;
                        offset++;
                        currentString = ID.substring(offset, offset + decryptKey);
                        part = 0;
                        break;
                    }
                    char j = chars[i];
                    int keyID = i % 7;
                    int key;
                    switch (keyID) {
                        case 0:
                            key = 0x74;
                            break;
                        case 1:
                            key = 0x6d;
                            break;
                        case 2:
                            key = 0x7f;
                            break;
                        case 3:
                            key = 0x0b;
                            break;
                        case 4:
                            key = 0x7d;
                            break;
                        case 5:
                            key = 0x4e;
                            break;
                        default:
                            key = 0x7d;
                    }
                    j ^= key;
                    chars[i] = (char) (j ^ mask);
                }
            }
        }
        lookupStrings = strings;
    }


}
