package com.mellano.msbase.repository.events.implementation;

import com.mellano.msbase.repository.dto.IControlFieldsDTO;
import com.mellano.msbase.repository.events.interfaces.IUpdateControlFields;

import java.util.Date;

/**
 * Stamps an updated DTO so creation data survives and only modification data changes.
 */
public class UpdateControlFields implements IUpdateControlFields {

    /**
     * Updates a DTO's control fields
     * @param newControlFields - the new control fields to be used
     * @param oldControlFields - old control fields to be used
     * @param userName - the control fields creator
     * @param modelVersion - the uService model version
     */
    @Override
    public void updateControlFields(IControlFieldsDTO newControlFields, IControlFieldsDTO oldControlFields
            , String userName, String modelVersion) {
        Date date = new Date();
        // Creation fields always come from the old DTO, so an update can never change who created
        // the record or when.
        newControlFields.setCreatedBy(oldControlFields.getCreatedBy());
        newControlFields.setCreatedOn(oldControlFields.getCreatedOn());
        newControlFields.setLastModifiedOn(date);
        newControlFields.setLastModifiedBy(userName);
        // A null modelVersion keeps the old version rather than clearing it.
        if (modelVersion != null)
            newControlFields.setModelVersion(modelVersion);
        else
            newControlFields.setModelVersion(oldControlFields.getModelVersion());
    }

}
