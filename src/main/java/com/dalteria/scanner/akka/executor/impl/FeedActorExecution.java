/*
 * Runs one feed scan on a fresh Akka actor system: a MasterActor is built from the collection and
 * its analytics, and it receives one FeedToIndex message per root URL. The call then blocks until
 * the actor system terminates. When the scanner settings hold an authentication value, every
 * message is marked authenticatable with that value as its authentication URL. scan must run
 * before kill, because kill uses the master reference that scan sets.
 */
package com.dalteria.scanner.akka.executor.impl;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Kill;
import akka.actor.Props;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.actor.feed.MasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;

import java.util.Hashtable;

public class FeedActorExecution implements Execution {
    ActorSystem actorSystem;
    ActorRef masterRef;

    private static final String authPropertyKey = ""
            .intern();


    @Override
    public void scan(Collection collection,Hashtable collectionAnalytics) {

        actorSystem = ActorSystem.create();
        // Both fields are replaced on every scan, so kill reaches only the master of the latest
        // scan.
        masterRef = actorSystem.actorOf(Props.create(MasterActor.class, collection,collectionAnalytics));

        String authentication = collection.getScannerSettings().getProperty(authPropertyKey);

        for (String feedUrl : collection.getRootURLs()) {
            FeedToIndex feedToIndex = new FeedToIndex(feedUrl,null);

            // Authentication is switched on per feed only when the settings value differs from the
            // empty literal.
            if(!authentication.equals("")){
                feedToIndex.setAuthenticationURL(authentication);
                feedToIndex.setAuthenticatable(true);
            }

            // The guardian is given as sender, so any reply from the master goes to the system
            // guardian and not to this object.
            masterRef.tell(feedToIndex, actorSystem.guardian());
        }

        try {
            // scan returns only after something else terminates the actor system. An exception
            // from the wait is ignored, and scan then returns normally.
            scala.concurrent.Await.result(actorSystem.whenTerminated(), scala.concurrent.duration.Duration.Inf());
        } catch (Exception ignored) {
        }


    }

    @Override
    public void kill() {
        // Kill makes the master actor throw ActorKilledException, and its supervisor decides what
        // happens next.
        masterRef.tell(Kill.getInstance(), ActorRef.noSender());
    }
}
