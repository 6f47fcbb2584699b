// Stand-in: the customization provider registry, which no registry serves.
package com.mellano.msnextlcust;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * STAND-IN for the customization library's provider registry, which no registry serves.
 * <p>
 * Loads every script found at {@link ProviderRegistryConfig#getLocation()} into one Nashorn engine; each
 * customization script is a JavaScript function named after the script. Calling a script that no file
 * defines does nothing and gives null.
 */
public class ProviderRegistry {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProviderRegistry.class);

	private final ScriptEngine engine;

	private ProviderRegistry(ScriptEngine engine) {
		this.engine = engine;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Runs the function named {@code script} with the given arguments.
	 *
	 * @return the function's result, or null when no loaded script defines the function
	 */
	public synchronized Object invoke(String script, Object... args) {
		try {
			return ((Invocable) engine).invokeFunction(script, args);
		} catch (NoSuchMethodException e) {
			LOGGER.debug("ProviderRegistry: no customization script {}", script);
			return null;
		} catch (ScriptException e) {
			throw new IllegalStateException("Customization script " + script + " failed: " + e.getMessage(), e);
		}
	}

	public static class Builder {

		private ProviderRegistryConfig configuration = new ProviderRegistryConfig();

		public Builder withConfiguration(ProviderRegistryConfig configuration) {
			this.configuration = configuration;
			return this;
		}

		public ProviderRegistry build() {
			ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
			try {
				for (Resource resource : new PathMatchingResourcePatternResolver().getResources(configuration.getLocation())) {
					try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
						engine.eval(reader);
						LOGGER.info("ProviderRegistry: loaded customization scripts from {}", resource);
					}
				}
			} catch (IOException | ScriptException e) {
				throw new IllegalStateException("Cannot load customization scripts from " + configuration.getLocation(), e);
			}
			return new ProviderRegistry(engine);
		}
	}
}
