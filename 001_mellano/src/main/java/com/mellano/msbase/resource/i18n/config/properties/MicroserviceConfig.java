/*
 * Holds the identity of this microservice (name, version and deployment id), bound from the
 * microservice property prefix when the i18n module is enabled. The gateway services copy these
 * values in their constructors, so the values they use are the ones present when they are built.
 * Any property left unset leaves its field null.
 */
package com.mellano.msbase.resource.i18n.config.properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
@ConditionalOnProperty(value = "com.mellano.msbase.resource.i18n.enabled", havingValue = "true")
@ConfigurationProperties("com.mellano.msbase.resource.i18n.microservice")
public class MicroserviceConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(MicroserviceConfig.class);

	private String name;
	private String version;
	private String deploymentId;

	public void setName(final String name) {
		this.name = name;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	public void setDeploymentId(final String deploymentId) {
		this.deploymentId = deploymentId;
	}

	public String getName() {
		return this.name;
	}

	public String getVersion() {
		return this.version;
	}

	public String getDeploymentId() {
		return this.deploymentId;
	}

	/**
	 * Logs the bound values once binding is done; nothing is validated, so missing values appear
	 * as null in this line.
	 */
	@PostConstruct
	public void afterPropertiesSet() {
		LOGGER.debug("MicroserviceConfig - Microservice Name: {}, Version: {}, Deployment ID: {}", this.name,
				this.version, this.deploymentId);
	}
}
