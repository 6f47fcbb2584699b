/*
 * Registers the control-field helpers as Spring beans, exposed through their interfaces for
 * injection.
 */
package com.mellano.msbase.repository.config;

import com.mellano.msbase.repository.events.implementation.InitializeControlFields;
import com.mellano.msbase.repository.events.implementation.UpdateControlFields;
import com.mellano.msbase.repository.events.interfaces.IInitializeControlFields;
import com.mellano.msbase.repository.events.interfaces.IUpdateControlFields;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ControlFieldsConfig {

    @Bean
    public IInitializeControlFields initializeControlFields() {
        return new InitializeControlFields();
    }

    /**
     * The update helper keeps the old creator data and reuses the old model version when the given
     * one is null.
     */
    @Bean
    public IUpdateControlFields updateControlFields() {return new UpdateControlFields();}

}
