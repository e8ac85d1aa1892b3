/*
 * Releases ZooKeeperConnection's shared connected latch when a session event reports
 * SyncConnected, unblocking whatever waits on it; other states are ignored.
 */
package com.dalteria.index;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

class ConnectionWatcher implements Watcher {
    @Override
    public void process(WatchedEvent event) {
        Watcher.Event.KeeperState state = event.getState();

        if (state == Watcher.Event.KeeperState.SyncConnected) {
            ZooKeeperConnection.connectedLatch.countDown();
        }
    }
}
