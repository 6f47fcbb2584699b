/*
 * Holds four on/off extension flags that Spring Boot binds under datafencing.extensions. Each flag
 * starts false, so every extension stays off unless its property is set.
 */
package com.mellano.msbase.resource.datafencing.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix="datafencing.extensions")
public class CustomizationProperties {

    /**
     * Getters return the wrapper value as stored, so a null passed to a setter comes back
     * unchanged from the getter.
     */
    private Boolean customValidators = false;

    /**
     * Each flag is independent; nothing here ties the hook flags to customValidators.
     */
    private Boolean customerValidatorHook = false;

    private Boolean anonymousValidatorHook = false;

    private Boolean assistedChannelValidatorHook = false;

    /**
     * The getters use the "is" prefix on a Boolean wrapper, while binding goes through the
     * setters, so keep each setter when renaming.
     */
    public Boolean isCustomValidators() {
        return customValidators;
    }

    public void setCustomValidators(Boolean customValidators) {
        this.customValidators = customValidators;
    }

    /**
     * Is custom customer validator hook
     * @return customerValidatorHook
     */
    public Boolean isCustomerValidatorHook() {
        return customerValidatorHook;
    }

    /**
     * Set customerValidatorHook
     * @param customerValidatorHook
     */
    public void setCustomerValidatorHook(Boolean customerValidatorHook) {
        this.customerValidatorHook = customerValidatorHook;
    }


    /**
     * Is custom anonymous validator hook
     * @return anonymousValidatorHook
     */
    public Boolean isAnonymousValidatorHook() {
        return anonymousValidatorHook;
    }

    /**
     * Set anonymousValidatorHook
     * @param anonymousValidatorHook
     */
    public void setAnonymousValidatorHook(Boolean anonymousValidatorHook) {
        this.anonymousValidatorHook = anonymousValidatorHook;
    }

    /**
     * Is custom assisted channel validator hook
     * @return assistedChannelValidatorHook
     */
    public Boolean isAssistedChannelValidatorHook() {
        return assistedChannelValidatorHook;
    }

    /**
     * Set assistedChannelValidatorHook
     * @param assistedChannelValidatorHook
     */
    public void setAssistedChannelValidatorHook(Boolean assistedChannelValidatorHook) {
        this.assistedChannelValidatorHook = assistedChannelValidatorHook;
    }
}
