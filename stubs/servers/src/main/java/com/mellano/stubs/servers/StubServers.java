// Stand-in launcher: starts the outside servers' stand-ins on localhost.
package com.mellano.stubs.servers;

import com.mellano.stubs.servers.couchbase.CouchbaseMockServer;
import com.mellano.stubs.servers.elasticsearch.ElasticsearchStandIn;
import com.mellano.stubs.servers.kafka.EmbeddedKafkaServer;

/**
 * Starts each outside-server stand-in on localhost and keeps running until the process is
 * stopped. The error management, Elasticsearch and Kafka ports can be changed with their system
 * properties; Couchbase keeps its usual ports and the example's bucket.
 */
public final class StubServers {

    private StubServers() {
    }

    public static void main(String[] args) throws Exception {
        new ErrorManagementServer(Integer.getInteger("stubs.errormanagement.port", ErrorManagementServer.DEFAULT_PORT)).start();
        new ElasticsearchStandIn().start(Integer.getInteger("stubs.elasticsearch.port", ElasticsearchStandIn.DEFAULT_PORT));
        new CouchbaseMockServer(CouchbaseMockServer.DEFAULT_BUCKET, CouchbaseMockServer.DEFAULT_PASSWORD,
                CouchbaseMockServer.DEFAULT_PORT).start();
        new EmbeddedKafkaServer(Integer.getInteger("stubs.kafka.port", EmbeddedKafkaServer.DEFAULT_PORT),
                EmbeddedKafkaServer.DEFAULT_PARTITIONS).start();
    }
}
