/*
 * Serializable event record holding a message id, two optimistic locking values, a type, a date,
 * source and destination keys, headers and a cbkc string.
 */
package com.mellano.msb.repository.interfaces.dataconsistency;

import java.io.Serializable;
import java.util.Map;

/**
 * Resource Event Log Documents saved on the repository
 */
public interface IResourceMessageDTO extends Serializable {
    String getDeserializationType();

    void setDeserializationType(String type);

    String getOptimisticLockingValue();

    void setOptimisticLockingValue(String optimisticLockingValue);

    String getMessageId();

    void setMessageId(String key);

    String getMessageOptimisticLockingValue();

    void setMessageOptimisticLockingValue(String messageOptimisticLockingValue);

	void setType(String type);

	/**
	 * The date is a plain long; its unit and epoch are left to implementers.
	 */
	long getDate();

	void setDate(long date);

	String getType();

	/**
	 * Source and destination use the raw IAbstractDTO type, so their key type is not checked at
	 * compile time.
	 */
	IAbstractDTO getSource();

	void setSource(IAbstractDTO source);

	IAbstractDTO getDestination();

	void setDestination(IAbstractDTO destination);

	Map<String,String> getHeaders();
	
	void setHeaders(Map<String,String> headers);

	String getCbkc();

	void setCbkc(String cbkc);
}
