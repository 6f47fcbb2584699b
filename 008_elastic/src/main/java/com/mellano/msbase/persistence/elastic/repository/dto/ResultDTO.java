/*
 * Immutable-by-convention record of one write outcome, holding the document id, a status string
 * and the target index name, all set in the constructor and changeable through setters.
 */
package com.mellano.msbase.persistence.elastic.repository.dto;

import com.mellano.msbase.persistence.elastic.IResultDTO;

public class ResultDTO implements IResultDTO
{
    private String documentId;
    private String resultStatus;
    private String indexName;

    /**
     * No argument is checked, so any of the three values may be null.
     */
    public ResultDTO(String documentId, String resultStatus, String indexName)
    {
        this.documentId = documentId;
        this.resultStatus = resultStatus;
        this.indexName = indexName;
    }

    public String getDocumentId()
    {
        return documentId;
    }

    public void setDocumentId(String documentId)
    {
        this.documentId = documentId;
    }

    public String getResultStatus()
    {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus)
    {
        this.resultStatus = resultStatus;
    }

    public String getIndexName()
    {
        return indexName;
    }

    public void setIndexName(String indexName)
    {
        this.indexName = indexName;
    }
}
