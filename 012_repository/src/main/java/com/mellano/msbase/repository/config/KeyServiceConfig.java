/*
 * Spring configuration that registers the key factory, the four key-setting services (simple,
 * versioned, complex, complex versioned) and the key JSON formatter, each built with new in its
 * own @Bean method. Because they are returned as beans, Spring still fills their annotated fields
 * afterwards: the factory gets its numeric-id flag from properties, and each service gets the
 * injected factory it needs before any setKey call.
 */
package com.mellano.msbase.repository.config;

import com.mellano.msbase.repository.key.IKeyFactory;
import com.mellano.msbase.repository.key.KeyFactory;
import com.mellano.msbase.repository.key.services.implementation.KeyJsonFormatter;
import com.mellano.msbase.repository.key.services.implementation.SetComplexKeyService;
import com.mellano.msbase.repository.key.services.implementation.SetComplexVersionedKeyService;
import com.mellano.msbase.repository.key.services.implementation.SetSimpleKeyService;
import com.mellano.msbase.repository.key.services.implementation.SetVersionedKeyService;
import com.mellano.msbase.repository.key.services.interfaces.IKeyJsonFormatter;
import com.mellano.msbase.repository.key.services.interfaces.ISetComplexKeyService;
import com.mellano.msbase.repository.key.services.interfaces.ISetComplexVersionedKeyService;
import com.mellano.msbase.repository.key.services.interfaces.ISetKeyService;
import com.mellano.msbase.repository.key.services.interfaces.ISetVersionedKeyService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KeyServiceConfig {

	/**
	 * The bean name comes from the method name, so this one is registered as getKeyFactory;
	 * lookups by the IKeyFactory type are unaffected.
	 */
	@Bean
	public IKeyFactory getKeyFactory() {
		return new KeyFactory();
	}
	
	@Bean
	public ISetKeyService setKeyService() {
		return new SetSimpleKeyService();
	}

	@Bean
	public ISetVersionedKeyService setVersionedKeyService() {
		return new SetVersionedKeyService();
	}

	@Bean
	public ISetComplexKeyService setComplexKeyService() {
		return new SetComplexKeyService();
	}
	
	@Bean
	public ISetComplexVersionedKeyService setComplexVersionedKeyService() {
		return new SetComplexVersionedKeyService();
	}

	@Bean
	public IKeyJsonFormatter keyJsonFormatter() {
		return new KeyJsonFormatter();
	}
}
