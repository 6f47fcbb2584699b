package com.mellano.msbase.repository.interfaces;

/**
 * 
 * Abstract repository factory object that holds provider which contains provisioning to different DBs.
 */
public interface IRepository
{
	/**
	 * Returns the provider through which this repository reaches its databases.
	 */
	IProvider getProvider();
}
