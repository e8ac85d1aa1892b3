/*
 * Pekko actor that passes each URL-to-index message to its indexer, replies to the sender and
 * counts completions on the message's shared page store. Once completions reach the initiated
 * count, it stops itself, and stopping shuts down the whole actor system.
 */
package com.dalteria.scanner.akka.actor.azuredevops;

import com.dalteria.scanner.akka.business.azuredevops.AzureDevOpsPageIndexer;
import com.dalteria.scanner.akka.to.azuredevops.AzureDevOpsPageStore;
import com.dalteria.scanner.akka.to.azuredevops.AzureDevOpsURLToIndex;

import org.apache.pekko.actor.AbstractActor;

public class AzureDevOpsIndexorActor extends AbstractActor{

    private AzureDevOpsPageIndexer indexer;
    /**
     * Reply sent back to the sender after each indexed message.
     */
    private final static String doneMessage ="".intern();

    public AzureDevOpsIndexorActor(AzureDevOpsPageIndexer indexer) {
        this.indexer= indexer;
    }

    @Override
    public Receive createReceive() {
        // Every message, whatever its type, goes to onReceive.
        return receiveBuilder()
                .matchAny(this::onReceive)
                .build();
    }

    public void onReceive(Object message) throws Exception {
        if(AzureDevOpsMasterActor.getStringTable() != null || message instanceof AzureDevOpsURLToIndex) {
            AzureDevOpsURLToIndex toIndex = (AzureDevOpsURLToIndex) message;
            AzureDevOpsPageStore pageStore = toIndex.getPageStore();
            indexer.index(toIndex);
            sender().tell(doneMessage, self());
            //increment completed crawl for a site
            int done = pageStore.getCompletedsite().incrementAndGet();
            // Exact equality: with 3 initiated, the third completion stops this actor.
            if (done == pageStore.getInitiatedsite().get()) {
                context().stop(self());
            }
        }
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        // Terminates the entire actor system, not just this actor.
        context().system().terminate();
    }

}
