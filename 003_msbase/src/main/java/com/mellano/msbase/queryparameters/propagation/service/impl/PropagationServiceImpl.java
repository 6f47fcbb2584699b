/*
 * Keeps request parameters in the trace context as one string under the configured key, and reads
 * them back as a map. propagate merges new values over the stored ones, writes the result as an
 * extra propagation field and tags the current span with it. getAll and getValue decode that
 * string through the helper.
 */
package com.mellano.msbase.queryparameters.propagation.service.impl;

import brave.Span;
import brave.Tracer;
import brave.propagation.ExtraFieldPropagation;

import com.mellano.msb.resources.interfaces.propagation.IPropagationService;
import com.mellano.msbase.queryparameters.propagation.filter.helper.IPropagationFilterHelper;
import com.mellano.msbase.queryparameters.propagation.properties.IQueryParamsPropagationConfiguration;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class PropagationServiceImpl implements IPropagationService {

	@Inject
	private IPropagationFilterHelper propagationFilterHelper;

	@Inject
	private IQueryParamsPropagationConfiguration queryParamsPropagationConfiguration;

	@Inject
	private Tracer tracer;

	public String getValue(String key) {
		Map<String, String> propagationMap = getAll();
		// Returns null both when nothing has been propagated and when the name is not among the
		// stored parameters.
		return CollectionUtils.isEmpty(propagationMap) ? null : propagationMap.get(key);
	}

	public Map<String, String> getAll() {
		final String paramsStr = ExtraFieldPropagation.get(queryParamsPropagationConfiguration.getKey());
		return StringUtils.isEmpty(paramsStr) ? null : propagationFilterHelper.convert(paramsStr);
	}

	@Override
	public void propagate(Map<String, String> params) {
		Span span = tracer.currentSpan();
		final String sleuthKey = queryParamsPropagationConfiguration.getKey();
		// Without a configured key there is no field to write, so the call does nothing.
		if (StringUtils.isEmpty(sleuthKey)) {
			return;
		}

		final String propagationValue = ExtraFieldPropagation
				.get(sleuthKey);
		Map<String, String> propagationValueMap = null;

		if (!StringUtils.isEmpty(propagationValue)) {

			propagationValueMap = propagationFilterHelper.convert(propagationValue);
			// New values replace stored ones of the same name. For example, stored {a=1, b=2} plus
			// {b=3} gives {a=1, b=3}.
			propagationValueMap.putAll(params);

		} else {
			propagationValueMap = params;
		}

		final String propagationValueStr = propagationFilterHelper.convert(propagationValueMap);
		ExtraFieldPropagation.set(sleuthKey, propagationValueStr);
		span.tag(sleuthKey, propagationValueStr);
	}
}
