package com.mellano.msbase.repository.events.implementation;

import com.mellano.msbase.repository.dto.IControlFieldsDTO;
import com.mellano.msbase.repository.events.interfaces.IInitializeControlFields;

import java.util.Date;

/**
 * This class purpose is to initialize a new DTOs control fields.
 */
public class InitializeControlFields implements IInitializeControlFields {

    /**
     * Initializes a new DTO control fields
     * @param controlFields - the control fields to be set
     * @param userName - the user which created the control fields
     * @param modelVersion - the uService model version
     */
    @Override
    public void initializeControlFields(IControlFieldsDTO controlFields, String userName, String modelVersion) {
        // One Date feeds both timestamps, so createdOn equals lastModifiedOn on a new DTO.
        Date date = new Date();
        controlFields.setCreatedOn(date);
        // The same user is recorded as creator and last modifier. userName and modelVersion are
        // stored as given, including null.
        controlFields.setCreatedBy(userName);
        controlFields.setLastModifiedOn(date);
        controlFields.setLastModifiedBy(userName);
        controlFields.setModelVersion(modelVersion);
    }
}
