package com.mellano.msbase.repository.dto;

/**
 * The lock value is held as a String, not a numeric version counter.
 */
public interface IOptimisticLocking {

	/**
	 * Set the optimistic locking key of the DTO object.
	 *            The key to be set.
	 */
	void setOptimisticLockingValue(String oltimisticLockingValue);

	/**
	 * Returns the evaluated value that determines whether the entity was changed externally by another transaction.
	 * 
	 */
	String getOptimisticLockingValue();
}
