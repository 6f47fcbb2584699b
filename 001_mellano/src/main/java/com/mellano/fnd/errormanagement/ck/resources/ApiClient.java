package com.mellano.fnd.errormanagement.ck.resources;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import feign.Feign;

/**
 * Holds what a Feign client of the error management service is built from: the base path, the
 * ObjectMapper of its (de)coders and the Feign builder.
 */
public class ApiClient {

    /**
     * Marker of the Feign interfaces this client builds.
     */
    public interface Api {
    }

    private String basePath = "https://errors.example/errorManagement/v1.0";

    /**
     * Reads and writes the models' OffsetDateTime fields as ISO text and ignores unknown
     * properties, so fields added by the service do not break the client.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private Feign.Builder feignBuilder = Feign.builder();

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public void setFeignBuilder(Feign.Builder feignBuilder) {
        this.feignBuilder = feignBuilder;
    }

    /**
     * Creates the client with the builder as it is configured at this moment.
     */
    public <T extends Api> T buildClient(Class<T> clientClass) {
        return feignBuilder.target(clientClass, basePath);
    }
}
