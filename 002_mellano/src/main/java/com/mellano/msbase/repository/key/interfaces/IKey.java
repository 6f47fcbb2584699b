package com.mellano.msbase.repository.key.interfaces;

import java.io.Serializable;

/**
 * Intref for implementing primary key.
 */
public interface IKey extends Serializable
{
	//  returns the primary key sequence for entity
	String getSequence();

	// return the primary key type for entity
	String getEntityType();

	//  set the primary key sequence for entity
	void setSequence(String value);

	//set the primary key type for entity
	void setEntityType(String value);

	// return the primary key as string
	String getKeyString();

	// set the primary key as string
	void setKeyString(String key);
}
