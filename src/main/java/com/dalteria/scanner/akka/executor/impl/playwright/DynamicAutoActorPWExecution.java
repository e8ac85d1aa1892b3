/*
 * Runs a scan by creating a fresh actor system and a master actor that is given the collection,
 * the current index and a new shared index store, then blocks the caller until that actor system
 * terminates. The store is handed the master's reference before the first message is sent, so it
 * already holds the master when the master starts work. kill sends a stop message and then a
 * PoisonPill to the same master, so it needs scan to have created the master first.
 */
package com.dalteria.scanner.akka.executor.impl.playwright;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.dynamicauto.playwright.MasterActorDynamicAutoPW;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.dynamicauto.DynamicAutoIndexStore;

import java.util.Hashtable;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.PoisonPill;
import org.apache.pekko.actor.Props;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class DynamicAutoActorPWExecution implements Execution {

    ActorRef masterActor;
    ActorSystem actorSystem;

    @Override
    public void scan(Collection collection, Hashtable currentIndex) {

        final DynamicAutoIndexStore dynamicAutoIndexStore = new DynamicAutoIndexStore();

        actorSystem = ActorSystem.create();
        masterActor = actorSystem.actorOf(Props.create(MasterActorDynamicAutoPW.class, collection, currentIndex, dynamicAutoIndexStore));
        dynamicAutoIndexStore.setMasterActor(masterActor);
        // The initial message names the system guardian as sender, so any reply from the master
        // goes there.
        masterActor.tell(DynamicAutoIndexStore.INIT_MSG, actorSystem.guardian());

        try {
            // Waits with no time limit for the actor system to terminate; an exception while
            // waiting is swallowed, so scan returns normally either way.
            Await.result(actorSystem.whenTerminated(), Duration.Inf());
        } catch (Exception e) {
            // ignore
        }

    }

    @Override
    public void kill(){
        masterActor.tell(DynamicAutoIndexStore.KILL_PROCESS, ActorRef.noSender());
        String[] currentStrings = getStrings();
        // Both messages go from the same caller to the same actor, so the stop message is handled
        // before the PoisonPill stops the master.
        masterActor.tell(PoisonPill.getInstance(), ActorRef.noSender());
        if (currentStrings == null) {
            SBLogger.setStrings(new String[2]);
        }
    }

    public static void setStrings(String[] strings) {
        DynamicAutoActorPWExecution.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }

    private static String[] strings = new String[4];
}
