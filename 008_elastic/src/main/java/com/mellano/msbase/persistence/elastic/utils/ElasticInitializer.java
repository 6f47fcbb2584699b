/*
 * Builds a low-level Elasticsearch RestClient from Spring-injected settings: server address,
 * basic-auth credentials and an optional TLS trust store. createClientAndConnect picks http or
 * https from sslEnabled and registers the credentials for any auth scope. When SSL is on, it
 * replaces the HTTP client callback with one that also sets an SSLContext loaded from the trust
 * store. The three-argument overload overwrites the server, user and password fields before
 * delegating, so later no-argument calls on the same instance reuse those values.
 */
package com.mellano.msbase.persistence.elastic.utils;

import com.mellano.msbase.persistence.elastic.interfaces.IElasticInitializer;

import java.net.URL;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * @description Obtains Rest Client with Low Level support
 */
public class ElasticInitializer implements IElasticInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticInitializer.class);
    /**
     * Prefix that turns truststoreLocation into a file URL, so the location must be a filesystem
     * path.
     */
    private static final String PATH_FILE = "file://";
    @Value("${elasticsearchConfig.server}")
    protected String server;
    @Value("${elasticsearchConfig.user}")
    protected String user;
    @Value("${elasticsearchConfig.password}")
    protected String password;
    /**
     * Defaults to false when the property is absent, giving a plain http connection.
     */
    @Value("${elasticsearchConfig.sslEnabled:false}")
    private boolean sslEnabled;
    @Value("${elasticsearchConfig.truststoreLocation}")
    private String truststoreLocation;
    @Value("${elasticsearchConfig.truststorePassword}")
    private String truststorePassword;

    @Override
    public RestClient createClientAndConnect() {
        try {
            BasicCredentialsProvider provider = new BasicCredentialsProvider();
            String schema = sslEnabled ? "https" : "http";
            provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
            RestClientBuilder builder = RestClient.builder(HttpHost.create(String.format("%s://%s", schema, server)))
                    .setHttpClientConfigCallback(
                            httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(provider));
            if (sslEnabled) {
                // This sets a new callback in place of the one above, so the SSL callback must
                // register the credentials provider again.
                addSslEnhancements(provider, builder);
            }
            return builder.build();
        } catch (Exception e) {
            LOGGER.error("createClientAndConnect", e);
            throw new IllegalStateException("createClientAndConnect", e);
        }
    }

    private void addSslEnhancements(CredentialsProvider credentialsProvider, RestClientBuilder builder) {
        try {
            String keyStoreFile = truststoreLocation;
            char[] keyStorePass = truststorePassword.toCharArray();
            SSLContext sslContext = new SSLContextBuilder()
                    .loadTrustMaterial(new URL(PATH_FILE + keyStoreFile), keyStorePass).build();

            builder.setHttpClientConfigCallback(httpClientBuilder -> {
                        HttpAsyncClientBuilder httpAsyncClientBuilder = httpClientBuilder.setSSLContext(sslContext)
                                .setDefaultCredentialsProvider(credentialsProvider);
                        return httpAsyncClientBuilder;
                    }
            );
        } catch (Exception e) {
            LOGGER.error("addSslEnhancements", e);
        }
    }

    @Override
    public RestClient createClientAndConnect(String extServer, String extUser, String extSecret) {
        server = extServer;
        user = extUser;
        password = extSecret;
        return createClientAndConnect();
    }

}
