package com.mellano.fnd.errormanagement.ck.resources.models;

import com.mellano.msbase.privatedata.logging.codegen.ToStringFactory;
import com.mellano.msnext.protecteddata.api.ProtectedData;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The status of the synchronization of a microservice deployment's error messages
 **/
@ApiModel(description = "The status of the synchronization of a microservice deployment's error messages ")
@ProtectedData(domain = "errorManagement", version = "1.0.0")
public class SyncStatus {

    /**
     * SYNCED once the deployment's messages are synchronized; SYNC_REQUIRED otherwise.
     */
    public enum StatusEnum {
        SYNCED,
        SYNC_REQUIRED
    }

    @JsonProperty("status")
    private StatusEnum status = null;

    public SyncStatus status(StatusEnum status) {
        this.status = status;
        return this;
    }

    /**
     * The synchronization status
     *
     * @return status
     **/
    @ApiModelProperty(example = "SYNCED", value = "The synchronization status ")
    public StatusEnum getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return ToStringFactory.INSTANCE.get(getClass()).toString(this);
    }
}
