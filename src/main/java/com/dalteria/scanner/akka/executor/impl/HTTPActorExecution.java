package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.actor.http.MasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;

public class HTTPActorExecution implements Execution {

    ActorSystem actorSystem;
    ActorRef masterActorRef;

    @Override
    public void scan(Collection collection, Hashtable currentIndex) {

        actorSystem = ActorSystem.create();
        masterActorRef = actorSystem.actorOf(Props.create(MasterActor.class, collection, currentIndex));

        String sharedKey = AEMActionExecution.getSharedKey();
        String strPatameter = collection.getScannerSettings().getProperty(lookupStrings[1]);
        for (String strURL : (ArrayList<String>) collection.getRootURLs()) {
            URLToIndex urlToIndex = new URLToIndex(lookupStrings[0] + strURL);
            if (sharedKey != null) {
                if (strPatameter != null && !strPatameter.trim().isEmpty()) {
                    urlToIndex.setAuthenticationURL(strPatameter);
                    urlToIndex.setAuthenticatable(true);
                }
                urlToIndex.setRootURL(true);
                masterActorRef.tell(urlToIndex, actorSystem.guardian());
            }
            if (sharedKey == null) break;
        }
        try {
            scala.concurrent.Await.result(actorSystem.whenTerminated(), scala.concurrent.duration.Duration.Inf());
        } catch (Exception e) {
        }
    }

    @Override
    public void kill() {
        masterActorRef.tell(Kill.getInstance(), ActorRef.noSender());
    }

    private static final String[] lookupStrings;
    // Decodes the obfuscated string table
    static {
        String[] strings = new String[2];
        int stringID = 0;
        String ID = "";
        int IDLength = ID.length();
        char decryptKey = '\u0004';
        int offset = -1;
        decodeString: while (true) {
            offset++;
            String currentString = ID.substring(offset, offset + decryptKey);
            char[] chars = currentString.toCharArray();
            int length = chars.length;
            for (int i = 0;; i++) {
                if (length <= i) {
                    String decryptedString = new String(chars).intern();
                    strings[stringID++] = decryptedString;
                    if ((offset += decryptKey) < IDLength) {
                        decryptKey = ID.charAt(offset);
                        continue decodeString;
                    }
                    break decodeString;
                }
                char j = chars[i];
                int keyID = i % 7;
                int key;
                switch (keyID) {
                    case 0:
                        key = 0x48;
                        break;
                    case 1:
                        key = 0x43;
                        break;
                    case 2:
                        key = 0x16;
                        break;
                    case 3:
                        key = 0x28;
                        break;
                    case 4:
                        key = 0x74;
                        break;
                    case 5:
                        key = 0x19;
                        break;
                    default:
                        key = 0x03;
                }
                j ^= key;
                chars[i] = (char) (j ^ 83);
            }
        }
        lookupStrings = strings;
    }

}
