package com.mellano.msbase.queryparameters.propagation.filter.helper.impl;

import com.mellano.msbase.queryparameters.DecoderUtils;
import com.mellano.msbase.queryparameters.propagation.filter.helper.IPropagationFilterHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

/**
 * Writes the propagated parameters as a query string, {@code k1=v1&k2=v2}, with names and values
 * URL-encoded, and reads them back in the same order.
 */
public class PropagationFilterHelper implements IPropagationFilterHelper {

	private static final String PAIR_SEPARATOR = "&";
	private static final String VALUE_SEPARATOR = "=";

	@Override
	public String convert(Map<String, String> allParameters) {
		return allParameters.entrySet().stream()
				.map(entry -> encode(entry.getKey()) + VALUE_SEPARATOR + encode(entry.getValue()))
				.collect(Collectors.joining(PAIR_SEPARATOR));
	}

	/**
	 * The returned map is mutable and keeps the order of the string; a pair without "=" gets an
	 * empty value.
	 */
	@Override
	public Map<String, String> convert(String propagatedParameters) {
		Map<String, String> parameters = new LinkedHashMap<>();
		if (!StringUtils.hasText(propagatedParameters)) {
			return parameters;
		}
		for (String pair : propagatedParameters.split(PAIR_SEPARATOR)) {
			if (pair.isEmpty()) {
				continue;
			}
			int separator = pair.indexOf(VALUE_SEPARATOR);
			if (separator < 0) {
				parameters.put(DecoderUtils.decode(pair), "");
			} else {
				parameters.put(DecoderUtils.decode(pair.substring(0, separator)), DecoderUtils.decode(pair.substring(separator + 1)));
			}
		}
		return parameters;
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
