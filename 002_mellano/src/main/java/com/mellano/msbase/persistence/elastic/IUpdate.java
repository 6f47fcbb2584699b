package com.mellano.msbase.persistence.elastic;

import java.util.Map;

/**
 * for results that updates document on elastic DB.
 * contains a param holder which can hold scripts or any other extra param for
 * the update operation.
 */
public interface IUpdate {

	Map<String, Object> getParams();
	/**
	 * set and unset return the IUpdate, so calls can be chained.
	 */
	IUpdate set(String property, Object value);
	IUpdate unset(String property);
}
