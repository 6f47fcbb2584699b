package com.mellano.stubs.servers;

import com.mellano.stubs.servers.elasticsearch.ElasticsearchStandIn;

/**
 * Stand-in: starts the outside servers the example talks to, each on its localhost port.
 * One server class per outside server; the process runs until it is stopped.
 */
public class StubServers {

    public static void main(String[] args) throws Exception {
        new ElasticsearchStandIn().start(Integer.getInteger("stubs.elasticsearch.port", ElasticsearchStandIn.DEFAULT_PORT));
    }
}
