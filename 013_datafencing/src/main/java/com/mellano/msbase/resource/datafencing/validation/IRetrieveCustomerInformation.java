package com.mellano.msbase.resource.datafencing.validation;

import java.util.Map;

/**
 * Interface that could be implemented to retrieve customer information.
 */
public interface IRetrieveCustomerInformation {

    /**
     * Get sales channel
     * @return sales channel
     */
    String getSalesChannel();

    /**
     * Get the customer id
     * @return customer id
     */
    String getCustomerId();

    /**
     * Get if the customer is assisted
     * @return true if assisted user
     */
    Boolean isAssistedUser();


    /**
     * Get all token claims
     * @return all token claims
     */
    Map<String, Object> getCustomerInformation();

}
