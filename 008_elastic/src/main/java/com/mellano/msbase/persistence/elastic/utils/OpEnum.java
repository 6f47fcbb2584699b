/*
 * Maps each Elasticsearch operation to the URL path segment it uses; INSERT and DELETE share
 * "_doc".
 */
package com.mellano.msbase.persistence.elastic.utils;

/**
 * Basic elastic search operations types.
 */
public enum OpEnum {
    INSERT("_doc"), UPDATE("_update"), SEARCH("_search"), DELETE("_doc");
    private String opType;

    private OpEnum(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }

}
