package com.mellano.msbase.persistence.elastic.utils;

import org.springframework.beans.factory.annotation.Value;

/**
 * Currently supported operations by the crud API -> ./index/_doc/<id>
 */
public class PathBuilder {

    @Value("${elasticsearchConfig.pathDelimiter}")
    protected String pathDelimiter;

    /**
     * Build the basic identifier url that fits elastic search API
     * @param indexName index name
     * @param op operation whose type becomes the path segment after the index
     * @param documentId document id appended at the end, or null for none
     * @return path fitting the basic api of elastic. i.e. /index/operation/id
     */
    public String buildBasicOpPath(String indexName, OpEnum op, String documentId) {
        // With delimiter "/", index "users", SEARCH and a null id this gives "/users/_search/".
        String opPath = pathDelimiter + indexName + pathDelimiter + op.getOpType() + pathDelimiter;
        // A null id leaves the trailing delimiter in place; an empty id gives the same path.
        if (documentId != null)
            opPath += documentId;
        return opPath;
    }

}
