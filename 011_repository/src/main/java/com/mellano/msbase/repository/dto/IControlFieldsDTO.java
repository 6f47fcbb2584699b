package com.mellano.msbase.repository.dto;

import java.util.Date;

/**
 * Part of the DTO interface that specifies the requirements from the system control fields.
 *
 */
public interface IControlFieldsDTO {
    /**
     * Getter for the model version of the object.
     *
     * @return the model version of the object
     */
    String getModelVersion();

    /**
     * Getter for the ID of the user that created the object.
     *
     * @return the ID of the user that created the object.
     */
    String getCreatedBy();

    /**
     * Getter for the date and time of the object creation.
     *
     * @return the date and time of the object creation.
     */
    Date getCreatedOn();

    /**
     * Getter for the ID of the last modifying user.
     *
     * @return the ID of the last modifying user.
     */
    String getLastModifiedBy();

    /**
     * Getter for the date and time of the last modified object.
     *
     * @return the date and time of the last modified object.
     */
    Date getLastModifiedOn();

    /**
     * Setter for the model version.
     *
     * @param modelVersion new model version of this object
     */
    void setModelVersion(String modelVersion);

    /**
     * Setter for the creating user ID value.
     *
     * @param createdBy new creating user ID
     */
    void setCreatedBy(String createdBy);

    /**
     * Setter for the creation date and time of this object.
     *
     * @param createdOn the creation date and time of this object.
     */
    void setCreatedOn(Date createdOn);

    /**
     * Setter for the last modifying user ID of this object.
     *
     * @param lastModifiedBy last modifying user ID of this object.
     */
    void setLastModifiedBy(String lastModifiedBy);

    /**
     * Setter for the date and time of the last modification of this object.
     *
     * @param lastModifiedOn the date and time of the last modification of this object.
     */
    void setLastModifiedOn(Date lastModifiedOn);
}
