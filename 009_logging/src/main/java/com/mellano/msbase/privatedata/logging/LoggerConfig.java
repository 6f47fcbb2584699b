/*
 * Declares the Spring beans for this logging module. Each injected ILogger comes from
 * LoggerFactory under the name of the class that declares the injection point. The masker bean
 * exists only when the protected-data property is set.
 */
package com.mellano.msbase.privatedata.logging;

import com.mellano.msbase.privatedata.logging.helpers.PrivacyDataConfigLoader;
import com.mellano.msbase.privatedata.logging.helpers.ProtectedDataMasker;
import com.mellano.msbase.privatedata.logging.interfaces.ILogger;
import com.mellano.msbase.privatedata.logging.interfaces.IPrivacyDataConfigLoader;

import org.springframework.beans.factory.InjectionPoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class LoggerConfig {

    @Bean
    @Scope("prototype")
    ILogger logger(InjectionPoint injectionPoint) {
        // Prototype scope makes Spring call this method for every injection point. The factory's
        // cache still returns the same wrapper to every injection point within one class.
        return LoggerFactory.getLogger(injectionPoint.getMember().getDeclaringClass());
    }

    @Bean
    IPrivacyDataConfigLoader privacyDataConfigLoader() {
        return new PrivacyDataConfigLoader();
    }

    /**
     * The bean is created only if the property is present and not "false".
     */
    @Bean
    @ConditionalOnProperty(name = "com.mellano.msnext.protected-data.enabled")
    ProtectedDataMasker protectedDataMasker() {
        return ProtectedDataMasker.getInstance();
    }
}
