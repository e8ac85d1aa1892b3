package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.salesforce.SalesforceMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.salesforce.SalesforceIndexStore;
import com.dalteria.scanner.akka.to.salesforce.SalesforceObjectConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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

public class SalesforceActionExecution implements Execution {

    ActorSystem actorSystem;
    ActorRef masterActor;
    private com.dalteria.index.Collection collection = null;
    private SBLogger logger = LogManager.getLogger(SalesforceActionExecution.STRINGS[9]);
    private static final String[] STRINGS;

    // Decodes the encoded string table once, when the class is loaded.
    static {
        String[] decodedStrings = new String[10];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char segmentLength = '\u0007';
        int position = -1;
        outer: while (true) {
            int key = 38;
            position++;
            String segment = encoded.substring(position, position + segmentLength);
            int pass = -1;
            while (true) {
                char[] chars = segment.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 36;
                            break;
                        case 1:
                            mask = 9;
                            break;
                        case 2:
                            mask = 57;
                            break;
                        case 3:
                            mask = 79;
                            break;
                        case 4:
                            mask = 100;
                            break;
                        case 5:
                            mask = 103;
                            break;
                        default:
                            mask = 22;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decodedStrings[count++] = decoded;
                        if ((position += segmentLength) < length) {
                            segmentLength = encoded.charAt(position);
                            break;
                        }
                        STRINGS = decodedStrings;
                        break outer;
                    default:
                        decodedStrings[count++] = decoded;
                        if ((position += segmentLength) < length) {
                            segmentLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        length = encoded.length();
                        segmentLength = '6';
                        position = -1;
                        break;
                }
                key = 106;
                position++;
                segment = encoded.substring(position, position + segmentLength);
                pass = 0;
            }
        }
    }

    @Override
    public void scan(final Collection collection, final Hashtable indexConfig) {
        try {
            actorSystem = ActorSystem.create();

            this.collection=collection;
            String configFile=String.valueOf(collection.getRootURLs()).replaceAll(STRINGS[6],"").replaceAll(STRINGS[5],"");
            String jsonString=new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray objectArray=jsonObject.getJSONArray(STRINGS[0]);
            int totalObjects = objectArray.length();
            AtomicInteger totalObjectCount=new AtomicInteger(totalObjects);
            SalesforceIndexStore salesforceIndexStore=new SalesforceIndexStore();
            salesforceIndexStore.setTotalObjects(totalObjectCount);
            masterActor = actorSystem.actorOf(Props.create(SalesforceMasterActor.class, this.collection, indexConfig,salesforceIndexStore));
            for(int index = 0; index < objectArray.length(); index++) {
                JSONObject objectNode = objectArray.getJSONObject(index);
                String fields=null;
                if (objectNode.has(STRINGS[4])) {
                    fields=objectNode.getString(STRINGS[3]);
                } else {
                    fields=objectNode.getString(STRINGS[1]);
                }
                SalesforceObjectConfig objectConfig = new SalesforceObjectConfig(objectNode.getString(STRINGS[2]), fields, objectNode.optBoolean(STRINGS[7], false));

                masterActor.tell(objectConfig, actorSystem.guardian());

            }
            try {
				Await.result(actorSystem.whenTerminated(), Duration.Inf());
			} catch (Exception e) {
				return;
			}			

        } catch (Exception e) {
        	logger.error(STRINGS[8], e);
        }
    }

    @Override
    public void kill() {
        masterActor.tell(Kill.getInstance(), ActorRef.noSender());
    }

}
