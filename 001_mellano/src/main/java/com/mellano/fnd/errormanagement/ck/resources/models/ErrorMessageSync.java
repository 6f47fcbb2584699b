/*
 * Carries only the locale, key and value of an error message, the minimal triple described as used
 * for synchronization, as a mutable Jackson-bound bean with plain and chainable setters. equals
 * and hashCode compare just these three fields, so two entries with the same locale and key but
 * different text are unequal.
 */
package com.mellano.fnd.errormanagement.ck.resources.models;

import com.mellano.msbase.privatedata.logging.codegen.ToStringFactory;
import com.mellano.msnext.protecteddata.api.ProtectedData;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Details of an error message used for synchronization
 **/
@ApiModel(description = "Details of an error message used for synchronization ")
@ProtectedData(domain = "errorManagement", version = "1.0.0")
public class ErrorMessageSync {

    /**
     * All three fields start as null and stay so until set; nothing here requires them.
     */
    @JsonProperty("locale")
    private String locale = null;

    @JsonProperty("msgkey")
    private String msgkey = null;

    @JsonProperty("msgvalue")
    private String msgvalue = null;

    /**
     * Returns this so locale, key and value can be set in one chain.
     */
    public ErrorMessageSync locale(String locale) {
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

    public ErrorMessageSync msgkey(String msgkey) {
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

    public ErrorMessageSync msgvalue(String msgvalue) {
        this.msgvalue = msgvalue;
        return this;
    }

    /**
     * The message with its parameters
     *
     * @return msgvalue
     **/
    @ApiModelProperty(example = "some message and param{} and another {}", value = "The message with its parameters ")
    public String getMsgvalue() {
        return msgvalue;
    }

    public void setMsgvalue(String msgvalue) {
        this.msgvalue = msgvalue;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ErrorMessageSync errorMessageSync = (ErrorMessageSync) o;
        // Compares the three fields with Objects.equals after an exact-class check, so both-null
        // fields match and a subclass never equals this class.
        return Objects.equals(this.locale, errorMessageSync.locale) &&
                Objects.equals(this.msgkey, errorMessageSync.msgkey) &&
                Objects.equals(this.msgvalue, errorMessageSync.msgvalue);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals uses, so equal entries collide as required.
        return Objects.hash(locale, msgkey, msgvalue);
    }

    @Override
    public String toString() {
        // Delegates formatting to ToStringFactory for this runtime class.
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
        // Prefixes each line after the first with four spaces; null gives "null".
        return o.toString().replace("\n", "\n    ");
    }
}
