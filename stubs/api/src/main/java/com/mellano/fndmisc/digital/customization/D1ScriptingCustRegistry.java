// Stand-in: the customization library's scripting registry, which no registry serves (scripts run by Nashorn).
package com.mellano.fndmisc.digital.customization;

import com.mellano.fndmisc.digital.customization.spi.D1ScriptingCustProviderAPI;
import com.mellano.msnextlcust.ProviderRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * STAND-IN for the customization library's scripting registry, which no registry serves.
 * <p>
 * Runs the customization scripts of a {@link ProviderRegistry}:
 * <ul>
 * <li>{@code map(script, source, target, policy)}: the function {@code script(source, target)} returns an
 * object of property values; each is written to the target bean where its property is null;</li>
 * <li>{@code validate(script, entity)}: the function {@code script(entity)} returns the error reasons (an
 * array).</li>
 * </ul>
 * A script that is not defined maps nothing and finds no errors.
 */
public class D1ScriptingCustRegistry {

	/**
	 * How mapped values are written to the target.
	 */
	public enum MappingPolicy {
		/** A value is written only where the target's property is null */
		COPY_IF_ABSENT
	}

	private final ProviderRegistry providerRegistry;

	private D1ScriptingCustRegistry(ProviderRegistry providerRegistry) {
		this.providerRegistry = providerRegistry;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * @return the target, with the script's values written in
	 */
	@SuppressWarnings("unchecked")
	public Object map(String script, Object source, Object target, MappingPolicy policy) {
		Object values = providerRegistry.invoke(script, source, target);
		if (!(values instanceof Map) || target == null) {
			return target;
		}
		BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(target);
		for (Map.Entry<String, Object> value : ((Map<String, Object>) values).entrySet()) {
			if (bean.isWritableProperty(value.getKey()) && bean.getPropertyValue(value.getKey()) == null) {
				bean.setPropertyValue(value.getKey(), value.getValue());
			}
		}
		return target;
	}

	public D1ScriptingCustProviderAPI.Validation.ValidateResponse validate(String script, Object entity) {
		Object result = providerRegistry.invoke(script, entity);
		List<String> errors = new ArrayList<>();
		if (result instanceof ScriptObjectMirror && ((ScriptObjectMirror) result).isArray()) {
			((ScriptObjectMirror) result).values().forEach(error -> errors.add(String.valueOf(error)));
		}
		return new D1ScriptingCustProviderAPI.Validation.ValidateResponse(errors);
	}

	public static class Builder {

		private ProviderRegistry providerRegistry;

		public Builder withProviderRegistry(ProviderRegistry providerRegistry) {
			this.providerRegistry = providerRegistry;
			return this;
		}

		public D1ScriptingCustRegistry build() {
			return new D1ScriptingCustRegistry(providerRegistry);
		}
	}
}
