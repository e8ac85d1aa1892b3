package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.alfresco.AlfrescoMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.alfresco.AlfrescoSite;
import com.dalteria.scanner.akka.to.alfresco.AlfrescoStore;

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

public class AlfrescoActionExecution implements Execution{
    
    ActorSystem actorSystem;
    ActorRef masterActor;

    private Collection collection = null;
    private SBLogger logger = LogManager.getLogger(strings[1]);
    private static final String[] strings;

    // The string table is stored encoded in two parts, each with its own key.
    static {
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0005';
        int key = 8;
        boolean secondPart = false;
        int[] mask = {93, 61, 43, 34, 120, 24, 123};
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0002';
            key = 50;
            position = -1;
            secondPart = true;
        }
        strings = decoded;
    }

    @Override
    public void scan(Collection collection, Hashtable urltoTask) {
        String sharedKey = AEMActionExecution.getSharedKey();
        try {
            actorSystem = ActorSystem.create();
            this.collection = collection;
            String rootURL = String.valueOf(collection.getRootURLs()).replaceAll(strings[7], "").replaceAll(strings[6], "");
            String alfrescoJsonStrings = new String(Files.readAllBytes(Paths.get(rootURL)), StandardCharsets.UTF_8);
            JSONArray jsonArray = new JSONObject(alfrescoJsonStrings).getJSONArray(strings[0]);
            AtomicInteger docsHit = new AtomicInteger(jsonArray.length());
            ArrayList<String[]> sites = new ArrayList<>();

            int i = 0;
            while (i < jsonArray.length()) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String siteId = jsonObject.getString(strings[4]);
                String siteTitle = jsonObject.optString(strings[5], "");
                sites.add(new String[]{siteId, siteTitle});
                ++i;
                if (sharedKey == null) return;
            }
            AlfrescoStore alfrescoStore = new AlfrescoStore();
            alfrescoStore.setSites(docsHit);
            AlfrescoSite alfrescoSite = new AlfrescoSite();
            masterActor = actorSystem.actorOf(Props.create(AlfrescoMasterActor.class, this.collection, urltoTask, alfrescoSite, alfrescoStore));

            for (String[] site : sites) {
                AlfrescoSite siteToScan = new AlfrescoSite();
                siteToScan.setId(site[0]);
                siteToScan.setTitle(site[1]);
                masterActor.tell(siteToScan, actorSystem.guardian());
                if (sharedKey == null) return;
            }
            try {
                Await.result(actorSystem.whenTerminated(), Duration.Inf());
            } catch (Exception e) {
                logger.error(strings[2], e);
            }
        } catch (Exception e) {
            logger.error(strings[3] , e);
        }
    }


    @Override
    public void kill() {
        masterActor.tell(Kill.getInstance(), ActorRef.noSender());
    }
}
