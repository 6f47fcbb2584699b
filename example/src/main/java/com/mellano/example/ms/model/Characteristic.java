package com.mellano.example.ms.model;

import java.io.Serializable;

/**
 * A named value of a customer; the policy restricts characteristics by name.
 */
public class Characteristic implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
