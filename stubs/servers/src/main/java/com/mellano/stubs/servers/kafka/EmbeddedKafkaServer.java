// Stand-in for the Kafka cluster: spring-kafka-test's embedded broker (with its ZooKeeper) on a
// fixed localhost port.
package com.mellano.stubs.servers.kafka;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Starts one in-process Kafka broker on localhost. Topics are created on first use, with the
 * given number of partitions.
 */
public class EmbeddedKafkaServer {

    public static final int DEFAULT_PORT = 9092;
    public static final int DEFAULT_PARTITIONS = 1;

    private final int port;
    private final int partitions;
    private EmbeddedKafkaBroker broker;

    public EmbeddedKafkaServer(int port, int partitions) {
        this.port = port;
        this.partitions = partitions;
    }

    public void start() {
        broker = new EmbeddedKafkaBroker(1, true, partitions)
                .kafkaPorts(port)
                .brokerProperty("auto.create.topics.enable", "true")
                .brokerProperty("num.partitions", String.valueOf(partitions));
        broker.afterPropertiesSet();
        System.out.println("Kafka stand-in: broker on " + getBrokersAsString());
    }

    public String getBrokersAsString() {
        return broker.getBrokersAsString();
    }
}
