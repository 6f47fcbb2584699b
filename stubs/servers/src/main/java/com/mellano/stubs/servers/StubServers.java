// Stand-in launcher: starts the outside servers' stand-ins on localhost.
package com.mellano.stubs.servers;

import com.mellano.stubs.servers.couchbase.CouchbaseMockServer;
import com.mellano.stubs.servers.elasticsearch.ElasticsearchStandIn;
import com.mellano.stubs.servers.kafka.EmbeddedKafkaServer;

/**
 * Starts each outside-server stand-in on localhost and keeps running until the process is
 * stopped. Each server's port can be changed with its system property.
 */
public final class StubServers {

    private StubServers() {
    }

    public static void main(String[] args) throws Exception {
        new ErrorManagementServer(Integer.getInteger("stubs.errormanagement.port", ErrorManagementServer.DEFAULT_PORT)).start();
        new ElasticsearchStandIn().start(Integer.getInteger("stubs.elasticsearch.port", ElasticsearchStandIn.DEFAULT_PORT));
        new CouchbaseMockServer(System.getProperty("stubs.couchbase.bucket", CouchbaseMockServer.DEFAULT_BUCKET),
                System.getProperty("stubs.couchbase.password", CouchbaseMockServer.DEFAULT_PASSWORD),
                Integer.getInteger("stubs.couchbase.port", CouchbaseMockServer.DEFAULT_PORT)).start();
        new EmbeddedKafkaServer(Integer.getInteger("stubs.kafka.port", EmbeddedKafkaServer.DEFAULT_PORT),
                Integer.getInteger("stubs.kafka.partitions", EmbeddedKafkaServer.DEFAULT_PARTITIONS)).start();
    }
}
