/*
 * Starts a Pekko actor system for one scan and creates a MasterActor over the collection and the
 * shared currentIndex. It sends each root URL to that actor and then blocks until the actor system
 * terminates. kill sends the Pekko Kill message to the master actor, so scan must have run first.
 */
package com.dalteria.scanner.akka.executor;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.actor.filesystem.MasterActor;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.apache.pekko.actor.Terminated;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class FilesystemActorExecution implements Execution {

    ActorSystem actorSystem;
    ActorRef masterActor;

    @Override
    public void scan(Collection collection, Hashtable currentIndex) {
        // When the flag is unset, only the first root URL is sent, and the method returns without
        // waiting for termination.
        boolean _akka_isUninitialized = Executor.isUninitialized();
            actorSystem = ActorSystem.create();
            masterActor = actorSystem.actorOf(Props.create(MasterActor.class,collection,currentIndex));

            ArrayList<String> urls = collection.getRootURLs();

            for (String url : urls) {
                // The guardian is passed as sender so that replies from the master actor go to the
                // system's guardian.
                masterActor.tell(url, actorSystem.guardian());
                if (_akka_isUninitialized) {
                    return;
                }
            }

            try {
                final Future<Terminated> whenTermination = actorSystem.whenTerminated();
                // This waits with no time limit. Interruption or other failures are swallowed, and
                // scan then returns normally.
                Await.result(whenTermination,Duration.Inf());
            } catch (Exception ignored) {
            }
    }

    @Override
    public void kill(){
        // Kill makes the master actor fail, and its supervisor then handles it. No sender is
        // attached.
        masterActor.tell(Kill.getInstance(),ActorRef.noSender());
    }
}
