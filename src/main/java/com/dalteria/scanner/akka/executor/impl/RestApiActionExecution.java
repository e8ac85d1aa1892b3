package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.restapi.RestApiMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.restapi.RestConnectorDescriptor;
import com.dalteria.scanner.akka.to.restapi.RestStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.json.JSONObject;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class RestApiActionExecution implements Execution {

    private final SBLogger logger = LogManager.getLogger(RestApiActionExecution.STRINGS[2]);
    private ActorSystem actorSystem;
    private ActorRef masterActor;
    private static final String[] STRINGS;

    // Decodes the encoded string table once, when the class is loaded.
    static {
        String[] decodedStrings = new String[8];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char segmentLength = '*';
        int position = -1;
        outer: while (true) {
            int key = 45;
            position++;
            String segment = encoded.substring(position, position + segmentLength);
            int pass = -1;
            while (true) {
                char[] chars = segment.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 35;
                            break;
                        case 1:
                            mask = 69;
                            break;
                        case 2:
                            mask = 17;
                            break;
                        case 3:
                            mask = 58;
                            break;
                        case 4:
                            mask = 53;
                            break;
                        case 5:
                            mask = 30;
                            break;
                        default:
                            mask = 87;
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
                        segmentLength = '\u0007';
                        position = -1;
                        break;
                }
                key = 118;
                position++;
                segment = encoded.substring(position, position + segmentLength);
                pass = 0;
            }
        }
    }

    /** Scanner setting holding the base URL that replaces the descriptor's. */
    public static String getBaseUrlKey() {
        return STRINGS[6];
    }

    /** Scanner setting holding the OAuth token URL that replaces the descriptor's. */
    public static String getTokenUrlKey() {
        return STRINGS[1];
    }

    @Override
    public void scan(final Collection collection, final Hashtable indexConfig) {
        try {
            actorSystem = ActorSystem.create();

            String configFile = String.valueOf(collection.getRootURLs()).replaceAll(STRINGS[3], "").replaceAll(STRINGS[4], "").trim();
            String jsonString = new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8);
            
            RestConnectorDescriptor connectorDescriptor = RestConnectorDescriptor.fromJson(new JSONObject(jsonString));
            
            Properties properties = collection.getScannerSettings();
            String baseUrl = properties.getProperty(STRINGS[6]);
            if (baseUrl != null && !baseUrl.trim().isEmpty()) {
            	connectorDescriptor.setBaseUrl(baseUrl.trim());
            }
            String oauthURL = properties.getProperty(STRINGS[1]);
            if (oauthURL != null && !oauthURL.trim().isEmpty()) {
            	connectorDescriptor.setOauthTokenUrl(oauthURL.trim());
            }
            if (connectorDescriptor.getResources().isEmpty()) {
            	 logger.error(STRINGS[5] + configFile + "");
            	 actorSystem.terminate();
                return;
            }

            RestStore store = new RestStore();
            store.setResources(new AtomicInteger(connectorDescriptor.getResources().size()));
            masterActor = actorSystem.actorOf(
                    Props.create(RestApiMasterActor.class, collection, indexConfig, connectorDescriptor, store));

            for (RestConnectorDescriptor.RestResource resource : connectorDescriptor.getResources()) {
                masterActor.tell(resource, actorSystem.guardian());
            }			

            try {
                Await.result(actorSystem.whenTerminated(), Duration.Inf());
            } catch (Exception e) {
                logger.error(STRINGS[0], e);
            }

        } catch (Exception e) {
        	logger.error(STRINGS[7], e);
        }
    }

    @Override
    public void kill() {
        if (masterActor == null) {
            return;
        }
    	masterActor.tell(Kill.getInstance(), ActorRef.noSender());
    }

}
