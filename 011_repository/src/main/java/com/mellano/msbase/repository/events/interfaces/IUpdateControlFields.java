package com.mellano.msbase.repository.events.interfaces;

import com.mellano.msbase.repository.dto.IControlFieldsDTO;

/**
 * An entity event handler interface for adding business logic in an update operation.
 *
 */
public interface IUpdateControlFields {
    /**
     * Update the control fields of the given current DTO.
     *
     * @param newDto             the current dto of the operation.
     * @param oldDto             the old dto, used to compare with the current DTO.
     * @param currentUser        the current user which we have here.
     * @param entityCustomVersion the current entityCustomVersion
     */
    void updateControlFields(IControlFieldsDTO newDto,
                             IControlFieldsDTO oldDto,
                             String currentUser,
                             String entityCustomVersion);

}
