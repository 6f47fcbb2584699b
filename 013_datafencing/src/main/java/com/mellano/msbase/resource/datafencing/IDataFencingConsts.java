package com.mellano.msbase.resource.datafencing;

/**
 * This class represents the Data Fencing Constants.
 *
 */
public interface IDataFencingConsts {
	
	/**
	 * Bean name of the retriever map in DataFencingConfig; inject by this name.
	 */
	String RETRIEVE_CUSTOMER_MAP_BEAN_NAME = "retrieveCustomerMap";
}
