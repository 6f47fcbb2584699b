package com.mellano.msb.resources.interfaces.propagation;

import java.util.Map;

/**
 * Propagates request values to downstream calls through the trace baggage.
 */
public interface IPropagationService {

	/**
	 * Merges the given parameters into the propagated values; a given parameter replaces an
	 * existing one of the same name.
	 */
	void propagate(Map<String, String> params);

	/**
	 * All propagated parameters, or null when none are propagated.
	 */
	Map<String, String> getAll();

}
