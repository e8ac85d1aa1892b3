package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.api.web.ui.collection.configuration.SharePointServices;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.azuredevops.AzureDevOpsMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.azuredevops.AzureDevOpsURLToIndex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class AzureDevOpsActorExecution implements Execution {

    ActorSystem actorSystem;

    ActorRef masterActor;

    private  SBLogger errorLogger;

    private  SBLogger traceLogger;

    private Map<String, Object>  config;

    private static final String[] strings;

    // The string table is stored encoded in two parts, each with its own key.
    static {
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u000b';
        int key = 116;
        boolean secondPart = false;
        int[] mask = {62, 21, 14, 45, 112, 98, 91};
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
            chunkLength = '\u0006';
            key = 56;
            position = -1;
            secondPart = true;
        }
        strings = decoded;
    }

    public AzureDevOpsActorExecution() {
        this.errorLogger = LogManager.getLogger(strings[14]);
        this.traceLogger = LogManager.getLogger(strings[1]);
        String sharedKey = AEMActionExecution.getSharedKey();
        this.config = null;
        config = getConfig();
        if (SBLogger.getStrings() == null) {
            AEMActionExecution.setSharedKey("");
        }
    }

    public Map<String, Object> getConfig()  {
        String path = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath()+File.separator+strings[7];
        try {
            FileInputStream yamlstream = new FileInputStream(new File(path));
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            this.config = yaml.load(yamlstream);
        } catch (FileNotFoundException exception2) {
            errorLogger.errorWithClassInfo("", exception2, false, SharePointServices.class);
        }
        return this.config; }

    public String getEndpoint() {
        return this.config.getOrDefault(strings[13], strings[9]).toString();
    }

    public String getApiVersion() {
        return this.config.getOrDefault(strings[0], strings[8]).toString();
    }


    @Override
    public void scan(Collection collection, Hashtable mem) {
        AzureDevOpsURLToIndex azureDevOpsURLToIndex = new AzureDevOpsURLToIndex();
        try {
            this.actorSystem = ActorSystem.create();
            Properties browsePropertiesObject = collection.getScannerSettings();
            String azureDevOpsCollectionId = browsePropertiesObject.getProperty(strings[10]).replace(" ", strings[6]);
            String encryptedAzureDevOpsPatToken = browsePropertiesObject.getProperty(strings[12]);
            String azureDevOpsPatToken = CollectionManager.getInstance().getAESAlgorithm().decrypt2(encryptedAzureDevOpsPatToken, strings[5]);
            String azureDevOpsResourceId = browsePropertiesObject.getProperty(strings[4]).replace(" ", strings[15]);
            String azureDevOpsVersion = browsePropertiesObject.getProperty(strings[3]).replace(" ", strings[15]);
            String azureDevOpsApiUrl = getEndpoint();
            String azureDevOpsApiVersion = getApiVersion();
            String azureDevOpsApiString = String.format(azureDevOpsApiUrl + strings[2], azureDevOpsCollectionId, azureDevOpsResourceId, azureDevOpsVersion, azureDevOpsApiVersion);
            azureDevOpsURLToIndex.setApiURL(azureDevOpsApiString);
            String azureDevOpsPatTokenString = "" + azureDevOpsPatToken;
            azureDevOpsURLToIndex.setPat(Base64.getEncoder().encodeToString(azureDevOpsPatTokenString.getBytes()));
            this.masterActor = actorSystem.actorOf(Props.create(AzureDevOpsMasterActor.class, collection, mem));

        } catch (Exception e) {
            errorLogger.error(strings[11], e);
        }
        masterActor.tell(azureDevOpsURLToIndex, actorSystem.guardian());
        try {
            Await.result(actorSystem.whenTerminated(), Duration.Inf());
        } catch (Exception e) {
            // a failed wait for termination is ignored
        }
    }
    @Override
    public void kill() {
        masterActor.tell(Kill.getInstance(), ActorRef.noSender());
    }
}
