/*
 * Marker interface that ties the generic DTO clone service to the Couchbase layer.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto.services.interfaces;

import com.mellano.msbase.repository.dto.services.interfaces.ICloneDtoService;

public interface ICloneCouchbaseDtoService extends ICloneDtoService {
}
