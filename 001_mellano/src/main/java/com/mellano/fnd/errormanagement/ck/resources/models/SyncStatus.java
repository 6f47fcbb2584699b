package com.mellano.fnd.errormanagement.ck.resources.models;

import com.mellano.msbase.privatedata.logging.codegen.ToStringFactory;
import com.mellano.msnext.protecteddata.api.ProtectedData;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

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

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SyncStatus syncStatus = (SyncStatus) o;
        return Objects.equals(this.status, syncStatus.status);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status);
    }

    @Override
    public String toString() {
        return ToStringFactory.INSTANCE.get(getClass()).toString(this);
    }
}
