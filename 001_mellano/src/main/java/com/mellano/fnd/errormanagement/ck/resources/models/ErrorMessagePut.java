/*
 * Bundles the content of an error message to create or update: microservice, locale, key, value,
 * override flag and version, with no id or timestamps, unlike ErrorMessage. Each field is a
 * null-initialised property bound to JSON by @JsonProperty and can be set through a setter or a
 * chainable method that returns this. equals and hashCode use all six fields, and toString is
 * handed to ToStringFactory.
 */
package com.mellano.fnd.errormanagement.ck.resources.models;

import com.mellano.msbase.privatedata.logging.codegen.ToStringFactory;
import com.mellano.msnext.protecteddata.api.ProtectedData;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Details of the error message to create or update 
 **/
@ApiModel(description = "Details of the error message to create or update ")
@ProtectedData(domain = "errorManagement", version = "1.0.0")
public class ErrorMessagePut {

    /**
     * Unset fields stay null; nothing in this class checks that any field is present or well
     * formed.
     */
    @JsonProperty("microservice")
    private String microservice = null;

    @JsonProperty("locale")
    private String locale = null;

    @JsonProperty("msgkey")
    private String msgkey = null;

    @JsonProperty("msgvalue")
    private String msgvalue = null;

    /**
     * Boxed Boolean, so a request can leave the flag out (null), which equals treats as different
     * from an explicit false.
     */
    @JsonProperty("override")
    private Boolean override = null;

    @JsonProperty("version")
    private String version = null;

    /**
     * Fluent twin of setMicroservice, returning this so a request body can be built in one chained
     * expression.
     */
    public ErrorMessagePut microservice(String microservice) {
        this.microservice = microservice;
        return this;
    }

    /**
     * The name of the microservice to which the message belongs
     * @return microservice
     **/
    @ApiModelProperty(example = "productconfigurator-ms", value = "The name of the microservice to which the message belongs ")
    public String getMicroservice() {
        return microservice;
    }

    public void setMicroservice(String microservice) {
        this.microservice = microservice;
    }

    public ErrorMessagePut locale(String locale) {
        this.locale = locale;
        return this;
    }

    /**
     * The locale of the message
     * @return locale
     **/
    @ApiModelProperty(example = "fr-FR", value = "The locale of the message ")
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public ErrorMessagePut msgkey(String msgkey) {
        this.msgkey = msgkey;
        return this;
    }

    /**
     * The key of the message
     * @return msgkey
     **/
    @ApiModelProperty(example = "100012014", value = "The key of the message ")
    public String getMsgkey() {
        return msgkey;
    }

    public void setMsgkey(String msgkey) {
        this.msgkey = msgkey;
    }

    public ErrorMessagePut msgvalue(String msgvalue) {
        this.msgvalue = msgvalue;
        return this;
    }

    /**
     * The message with its parameters
     * @return msgvalue
     **/
    @ApiModelProperty(example = "some message and param {} and another {}", value = "The message with its parameters ")
    public String getMsgvalue() {
        return msgvalue;
    }

    public void setMsgvalue(String msgvalue) {
        this.msgvalue = msgvalue;
    }

    public ErrorMessagePut override(Boolean override) {
        this.override = override;
        return this;
    }

    /**
     * Indicates whether the message can be modified
     * @return override
     **/
    @ApiModelProperty(example = "true", value = "Indicates whether the message can be modified ")
    public Boolean getOverride() {
        return override;
    }

    public void setOverride(Boolean override) {
        this.override = override;
    }

    public ErrorMessagePut version(String version) {
        this.version = version;
        return this;
    }

    /**
     * The version of the microservice
     * @return version
     **/
    @ApiModelProperty(example = "5.3.2", value = "The version of the microservice ")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    /**
     * Only objects of exactly this runtime class can be equal; all six fields are then compared
     * null-safely, so two requests that differ only in override (true versus null) are not equal.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ErrorMessagePut errorMessagePut = (ErrorMessagePut) o;
        return Objects.equals(this.microservice, errorMessagePut.microservice) &&
                Objects.equals(this.locale, errorMessagePut.locale) &&
                Objects.equals(this.msgkey, errorMessagePut.msgkey) &&
                Objects.equals(this.msgvalue, errorMessagePut.msgvalue) &&
                Objects.equals(this.override, errorMessagePut.override) &&
                Objects.equals(this.version, errorMessagePut.version);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, keeping the hashCode contract; mutating a field
        // while the object sits in a hash-based collection makes it unreachable there.
        return Objects.hash(microservice, locale, msgkey, msgvalue, override, version);
    }

    @Override
    public String toString() {
        // Text comes from the ToStringFactory entry for the runtime class, not from a hand-written
        // field list.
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
        // Indents continuation lines by four spaces: "x\ny" becomes "x\n    y"; null becomes
        // "null".
        return o.toString().replace("\n", "\n    ");
    }
}
