/*
 * Holds two fixed flags that AnonymousValidator reads to pick the customer ID for comparison:
 * whether the caller is anonymous, and whether its anonymous ID comes from the request header.
 */
package com.mellano.msbase.resource.datafencing.validation.impl;

import com.mellano.msbase.resource.datafencing.validation.IAnonymousContext;

/**
 * Basic implementation of anonymous context
 *
 */
public class AnonymousContext implements IAnonymousContext{

	private final Boolean isAnonymous;
	private final Boolean fromHeader;

	public AnonymousContext(Boolean isAnonymous, Boolean fromHeader){
		this.isAnonymous = isAnonymous;
		this.fromHeader = fromHeader;
	}

	/**
	 * This form sets fromHeader to false, so the regular anonymous ID is used rather than the
	 * header one.
	 */
	public AnonymousContext(Boolean isAnonymous){
		this.isAnonymous = isAnonymous;
		this.fromHeader = false;
	}

	@Override
	public Boolean getAnonymous() {
		return isAnonymous;
	}

	@Override
	public Boolean getFromHeader() {
		return fromHeader;
	}
}
