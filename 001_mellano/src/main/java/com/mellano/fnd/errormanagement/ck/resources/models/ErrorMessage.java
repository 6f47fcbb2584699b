/*
 * Holds one error message record, with its identifier and timestamps, as a mutable bean that
 * Jackson binds to and from JSON under the names in its @JsonProperty annotations; Swagger
 * annotations describe each property. Every field starts as null and can be set either through a
 * plain setter or through a same-named fluent method that returns this, so calls can be chained.
 * equals and hashCode cover all nine fields, and toString is handed to ToStringFactory for the
 * runtime class.
 */
package com.mellano.fnd.errormanagement.ck.resources.models;

import com.mellano.msbase.privatedata.logging.codegen.ToStringFactory;
import com.mellano.msnext.protecteddata.api.ProtectedData;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * The error message object holding all the details of the message
 **/
@ApiModel(description = "The error message object holding all the details of the message ")
@ProtectedData(domain = "errorManagement", version = "1.0.0")
public class ErrorMessage {

    /**
     * Every field defaults to null, so with Jackson's default settings a message built without
     * setting a field serializes that field as null.
     */
    @JsonProperty("id")
    private String id = null;

    @JsonProperty("locale")
    private String locale = null;

    @JsonProperty("microservice")
    private String microservice = null;

    @JsonProperty("msgkey")
    private String msgkey = null;

    @JsonProperty("msgvalue")
    private String msgvalue = null;

    /**
     * Boxed Boolean rather than boolean, so the flag can also be absent; equals and hashCode treat
     * null as distinct from false.
     */
    @JsonProperty("override")
    private Boolean override = null;

    @JsonProperty("version")
    private String version = null;

    /**
     * OffsetDateTime keeps its zone offset, so the same moment written once with offset Z and once
     * with +01:00 is not equal under equals and changes the hash.
     */
    @JsonProperty("created")
    private OffsetDateTime created = null;

    @JsonProperty("updated")
    private OffsetDateTime updated = null;

    /**
     * Fluent twin of setId: assigns and returns this, so a message can be built in one chain such
     * as new ErrorMessage().id(...).locale(...).msgkey(...).
     */
    public ErrorMessage id(String id) {
        this.id = id;
        return this;
    }

    /**
     * The unique identifier of the error message
     *
     * @return id
     **/
    @ApiModelProperty(example = "184597", value = "The unique identifier of the error message ")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ErrorMessage locale(String locale) {
        this.locale = locale;
        return this;
    }

    /**
     * The locale of the message
     *
     * @return locale
     **/
    @ApiModelProperty(example = "fr-FR", value = "The locale of the message ")
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public ErrorMessage microservice(String microservice) {
        this.microservice = microservice;
        return this;
    }

    /**
     * The name of the microservice to which the message belongs
     *
     * @return microservice
     **/
    @ApiModelProperty(example = "productconfigurator-ms", value = "The name of the microservice to which the message belongs ")
    public String getMicroservice() {
        return microservice;
    }

    public void setMicroservice(String microservice) {
        this.microservice = microservice;
    }

    public ErrorMessage msgkey(String msgkey) {
        this.msgkey = msgkey;
        return this;
    }

    /**
     * The key of the message
     *
     * @return msgkey
     **/
    @ApiModelProperty(example = "100012014", value = "The key of the message ")
    public String getMsgkey() {
        return msgkey;
    }

    public void setMsgkey(String msgkey) {
        this.msgkey = msgkey;
    }

    public ErrorMessage msgvalue(String msgvalue) {
        this.msgvalue = msgvalue;
        return this;
    }

    /**
     * The message and its parameters
     *
     * @return msgvalue
     **/
    @ApiModelProperty(example = "hello world some parameter {} and another {}", value = "The message and its parameters ")
    public String getMsgvalue() {
        return msgvalue;
    }

    public void setMsgvalue(String msgvalue) {
        this.msgvalue = msgvalue;
    }

    public ErrorMessage override(Boolean override) {
        this.override = override;
        return this;
    }

    /**
     * Indicates whether the message can be modified
     *
     * @return override
     **/
    @ApiModelProperty(example = "true", value = "Indicates whether the message can be modified ")
    public Boolean getOverride() {
        return override;
    }

    public void setOverride(Boolean override) {
        this.override = override;
    }

    public ErrorMessage version(String version) {
        this.version = version;
        return this;
    }

    /**
     * The version of the microservice
     *
     * @return version
     **/
    @ApiModelProperty(example = "5.3.2", value = "The version of the microservice ")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ErrorMessage created(OffsetDateTime created) {
        this.created = created;
        return this;
    }

    /**
     * The message creation date and time, generated by the Error Management microservice
     *
     * @return created
     **/
    @ApiModelProperty(example = "2021-01-30T08:30:00Z", value = "The message creation date and time, generated by the Error Management microservice ")
    public OffsetDateTime getCreated() {
        return created;
    }

    public void setCreated(OffsetDateTime created) {
        this.created = created;
    }

    public ErrorMessage updated(OffsetDateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * The message update date time. This value is updated each time the \"updateErrorMessages\" operation is invoked by the Error Management microservice
     *
     * @return updated
     **/
    @ApiModelProperty(example = "2021-01-30T08:30:00Z", value = "The message update date time. This value is updated each time the \"updateErrorMessages\" operation is invoked by the Error Management microservice ")
    public OffsetDateTime getUpdated() {
        return updated;
    }

    public void setUpdated(OffsetDateTime updated) {
        this.updated = updated;
    }


    /**
     * Requires the exact same runtime class, so a subclass instance never equals an ErrorMessage;
     * every field is compared with Objects.equals, so two fields that are both null count as
     * equal.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ErrorMessage errorMessage = (ErrorMessage) o;
        return Objects.equals(this.id, errorMessage.id) &&
                Objects.equals(this.locale, errorMessage.locale) &&
                Objects.equals(this.microservice, errorMessage.microservice) &&
                Objects.equals(this.msgkey, errorMessage.msgkey) &&
                Objects.equals(this.msgvalue, errorMessage.msgvalue) &&
                Objects.equals(this.override, errorMessage.override) &&
                Objects.equals(this.version, errorMessage.version) &&
                Objects.equals(this.created, errorMessage.created) &&
                Objects.equals(this.updated, errorMessage.updated);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal objects share a hash code;
        // changing any field after using the object as a HashMap key or HashSet element changes
        // its hash and the lookup no longer finds it.
        return Objects.hash(id, locale, microservice, msgkey, msgvalue, override, version, created, updated);
    }

    @Override
    public String toString() {
        // Builds the text through the ToStringFactory entry looked up for the runtime class,
        // rather than listing fields here.
        return ToStringFactory.INSTANCE.get(getClass()).toString(this);
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        // Shifts every line after the first by four spaces, so "a\nb" becomes "a\n    b"; a null
        // argument yields the text "null".
        return o.toString().replace("\n", "\n    ");
    }
}
