package com.mellano.msbase.persistence.elastic.utils;

/**
 * Unchecked failure of an Elasticsearch call, of parsing its answer or of loading a query template.
 */
public class ElasticSearchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ElasticSearchException(String message) {
        super(message);
    }

    public ElasticSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
