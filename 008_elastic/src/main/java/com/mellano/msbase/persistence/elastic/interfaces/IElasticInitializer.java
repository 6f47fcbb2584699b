package com.mellano.msbase.persistence.elastic.interfaces;

import org.elasticsearch.client.RestClient;

public interface IElasticInitializer {

    /**
     * initialize a Client and connecting to the cluster
     *
     * @return the connected RestClient
     */
    RestClient createClientAndConnect();

    /**
     * Variant that takes host, port and scheme explicitly; port is a string.
     */
    RestClient createClientAndConnect(String hostName, String port, String scheme );
}
