package com.mellano.msbase.queryparameters;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URL-decodes query parameter values, the counterpart of the UTF-8 encoding done by
 * FilterParameterBuilder.
 */
public final class DecoderUtils {

	private DecoderUtils() {
	}

	/**
	 * Decodes a UTF-8 URL-encoded value, e.g. "John+Smith" or "John%20Smith" gives "John Smith".
	 */
	public static String decode(String value) {
		try {
			return URLDecoder.decode(value, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported; rethrown unchecked as the builder does.
			throw new IllegalStateException(e);
		}
	}

}
