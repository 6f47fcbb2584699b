package com.mellano.msbase.persistence.elastic;

import com.mellano.msbase.repository.dto.IBaseElasticDTO;

/**
 * Contract for Elastic provider CRUD related methods.
 * Every implementor class may add more methods if needed.
 */
public interface IElasticCrud {

	public IResultDTO insert(IBaseElasticDTO base, String index);
    
    /**
     * Takes an IUpdate that sets or unsets properties, not a full replacement document.
     */
    public IResultDTO update(IUpdate update, String index, String documentId);

    public IResultDTO delete(String index, String documentId);
}
