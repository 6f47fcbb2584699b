package com.mellano.msbase.persistence.elastic;

/**
 * for results that do not return an Object body.
 * Should not be returned from the search method.
 * But can be used for other queries like checkIfExist, updatePartial, delete etc...
 */
public interface IResultDTO {
    
    String getDocumentId();
    /**
     * The status is a free-form String, with no fixed set of values defined here.
     */
    String getResultStatus();
    String getIndexName();
    void setDocumentId(String documentId);
    void setResultStatus(String resultStatus);
    void setIndexName(String indexName);
}
