/*
 * HTTP verbs; ElasticProvider uses the name of GET for its connection check.
 */
package com.mellano.msbase.persistence.elastic.enums;

public enum RequestMethod {
	GET,
	HEAD,
	POST,
	PUT,
	PATCH,
	DELETE,
	OPTIONS,
	TRACE
	
}
