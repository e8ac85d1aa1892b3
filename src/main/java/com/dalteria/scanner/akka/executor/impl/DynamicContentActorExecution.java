package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.dynamichttp.MasterActor;
import com.dalteria.scanner.akka.business.dynamichttp.HarFetcher;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class DynamicContentActorExecution implements Execution {

    @Override
    public void scan(Collection collection, Hashtable currentIndex) {
        try {
            String sharedKey = AEMActionExecution.getSharedKey();
            this.actorSystem = ActorSystem.create();
            this.masterActor = this.actorSystem.actorOf(Props.create(MasterActor.class, new Object[]{collection, currentIndex}));
            String authenticationUrl = collection.getScannerSettings().getProperty(lookupStrings[0]);

            for (String rootUrl : (ArrayList<String>) collection.getRootURLs()) {
                URLToIndex index = new URLToIndex(lookupStrings[1] + rootUrl);
                if (sharedKey != null) {
                    try {
                        if (!authenticationUrl.trim().equals("")) {
                            index.setAuthenticationURL(authenticationUrl);
                            index.setAuthenticatable(true);
                        }
                    } catch (Exception e) {
                        throw toException(e);
                    }

                    index.setRootURL(true);
                    this.masterActor.tell(index, this.actorSystem.guardian());
                }
                if (sharedKey == null) {
                    break;
                }
            }

            HarFetcher harFetcher = HarFetcher.getInstance();
            String harFile = (String) collection.getSettings().getOrDefault(lookupStrings[2], "");
            if (sharedKey == null) {
                return;
            }
            if (!harFile.isEmpty()) {
                for (String link : harFetcher.getLinksFromHar(harFile)) {
                    this.iLogger.info(lookupStrings[3] + link);
                    URLToIndex index = new URLToIndex(lookupStrings[4] + link);

                    try {
                        index.setRootURL(true);
                        this.masterActor.tell(index, this.actorSystem.guardian());
                        if (sharedKey == null) {
                            return;
                        }

                        if (sharedKey == null) {
                            break;
                        }
                    } catch (Exception e) {
                        throw toException(e);
                    }
                }
            }

            try {
                Await.result(this.actorSystem.whenTerminated(), Duration.Inf());
            } catch (Exception e) {
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void kill() {
        this.masterActor.tell(Kill.getInstance(), ActorRef.noSender());
    }

    private static Exception toException(Exception e) {
        return e;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    ActorSystem actorSystem;
    ActorRef masterActor;
    protected SBLogger iLogger = LogManager.getLogger(DynamicContentActorExecution.lookupStrings[5]);
    private static final String[] lookupStrings;

    // Decodes the lookup strings used by this class.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\b';
        int offset = -1;
        outer:
        while (true) {
            int key = 39;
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
                                chunkLength = '\u0004';
                                offset = -1;
                                break;
                        }
                        key = 26;
                        offset++;
                        chunk = data.substring(offset, offset + chunkLength);
                        pass = 0;
                        break;
                    }
                    char ch = chars[position];
                    int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 67;
                            break;
                        case 1:
                            mask = 20;
                            break;
                        case 2:
                            mask = 46;
                            break;
                        case 3:
                            mask = 33;
                            break;
                        case 4:
                            mask = 26;
                            break;
                        case 5:
                            mask = 83;
                            break;
                        default:
                            mask = 32;
                            break;
                    }
                    chars[position] = (char) (ch ^ (seed ^ mask));
                    position++;
                }
            }
        }
    }
}
