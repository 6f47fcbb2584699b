package com.mellano.msbase.repository.events.interfaces;

import com.mellano.msbase.repository.dto.IControlFieldsDTO;

/**
 * An entity event handler interface for updating the system control fields of a new create request.
 *
 */
public interface IInitializeControlFields {
    /**
     * Update the control fields of the given current DTO.
     *
     * @param newDto              the current dto of the operation.
     * @param currentUser         the current user which we have here
     * @param entityCustomVersion the current entityCustomVersion
     */
    void initializeControlFields(IControlFieldsDTO newDto,
                                 String currentUser,
                                 String entityCustomVersion);
}
