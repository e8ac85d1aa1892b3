package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.cmis.CmisMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.cmis.CmisStore;

import java.util.Hashtable;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class CmisActionExecution implements Execution  {

    private ActorSystem actorSystem;
    private ActorRef masterActor;
    private final SBLogger logger = LogManager.getLogger(strings[0]);
    private static final String[] strings;

    // The string table is stored encoded.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0006';
        int key = 37;
        int[] mask = {8, 55, 35, 43, 5, 67, 4};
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
            break;
        }
        strings = decoded;
    }

    @Override
    public void scan(Collection collection, Hashtable mem) {
        try {
            this.actorSystem = ActorSystem.create();
            CmisStore cmisStore = new CmisStore();
            this.masterActor = actorSystem.actorOf(Props.create(CmisMasterActor.class, collection, mem, cmisStore));
            masterActor.tell(CmisStore.START_MSG, actorSystem.guardian());
            try {
                Await.result(actorSystem.whenTerminated(), Duration.Inf());
            } catch (Exception e) {
                logger.error(strings[2], e);
            }
        } catch (Exception e) {
            logger.error(strings[1], e);
        }
    }

    @Override
    public void kill(){
    	String sharedKey = AEMActionExecution.getSharedKey();
    	ActorRef actor = this.masterActor;
        if (sharedKey != null) {
        	if (actor == null)
    	          return; 
        	masterActor.tell(Kill.getInstance(), ActorRef.noSender());
        } else {
        	masterActor.tell(Kill.getInstance(), ActorRef.noSender());
        }
    }
}
