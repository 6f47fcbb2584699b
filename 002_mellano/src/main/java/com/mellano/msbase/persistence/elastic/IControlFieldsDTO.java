package com.mellano.msbase.persistence.elastic;

import java.util.Date;

/**
 * Used by any DTO that might be searched via an Elastic Provider.
 * Inclusion of this interface on any DTO will enable searched to make better formed and targeted queries using the control fields, 
 * such as "return all campaigns created after some date & time and last modified by X"
 */
public interface IControlFieldsDTO {
    
    String getModelVersion();
    String getCreatedBy();
    /**
     * java.util.Date is mutable, so a returned date can be shared and changed unless the
     * implementation copies it.
     */
    Date getCreatedOn();
    String getLastModifiedBy();
    Date getLastModifiedOn();
    
    void setModelVersion(String modelVersion);
    void setCreatedBy(String createdBy);
    void setCreatedOn(Date createdOn);
    void setLastModifiedBy(String lastModifiedBy);
    void setLastModifiedOn(Date lastModifiedOn);
}
