/*
 * Starts a filesystem MasterActor in a new actor system, sends it each root URL string from the
 * collection as a message, then blocks until the system terminates. A null shared key from
 * AEMActionExecution stops dispatch after the first root and returns without waiting.
 */
package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.actor.filesystem.MasterActor;
import com.dalteria.scanner.akka.executor.Execution;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class FilesystemActorExecution implements Execution {

    @Override
    public void scan(Collection collection, Hashtable currentIndex) {
        try {
            String sharedKey = AEMActionExecution.getSharedKey();
            this.actorSystem = ActorSystem.create();
            this.masterActor = this.actorSystem.actorOf(Props.create(MasterActor.class, new Object[]{collection, currentIndex}));

            for (String rootUrl : (ArrayList<String>) collection.getRootURLs()) {
                try {
                    // Each root goes as a plain String with the guardian as sender; with a key the
                    // loop continues.
                    this.masterActor.tell(rootUrl, this.actorSystem.guardian());
                    if (sharedKey == null) {
                        return;
                    }

                    if (sharedKey != null) {
                        continue;
                    }
                } catch (Exception e) {
                    throw toException(e);
                }
                break;
            }

            try {
                Await.result(this.actorSystem.whenTerminated(), Duration.Inf());
            } catch (Exception e) {
            }
        } catch (Throwable thrown) {
            // The unchecked generic cast lets any Throwable, checked ones included, leave scan
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void kill() {
        // masterActor is null until scan creates it.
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
}
