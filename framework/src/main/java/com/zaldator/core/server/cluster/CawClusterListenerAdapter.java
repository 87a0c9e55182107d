package com.zaldator.core.server.cluster;

/**
 * A listener of a cluster event: run is called with the event's key on every node. The
 * listeners of each event are named in META-INF/cawCluster.properties (event=class, class ...).
 */
public class CawClusterListenerAdapter {

    public void run(String key) {
    }
}
