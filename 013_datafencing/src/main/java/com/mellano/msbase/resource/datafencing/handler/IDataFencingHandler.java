/*
 * Defines the data fencing handler contract: a handler turns request parameters into a customer
 * input context and asks an IRetrieveCustomer for the customer id, with defaults that implementers
 * can override.
 */
package com.mellano.msbase.resource.datafencing.handler;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomer;

import java.util.Collections;
import java.util.List;

public interface IDataFencingHandler<T extends Parameters> extends IHandler {

    default String getCustomerIdFromParams(T params, IRetrieveCustomer customer)
    {
        // With the default null retriever this returns null, so no customer lookup runs.
        return customer != null ? customer.execute(getCustomerInputContext(params)) : null;
    }

    default IRetrieveCustomer getRetrieveCustomer()
    {
        return null;
    }

    IRetrieveCustomer.ICustomerInputContext getCustomerInputContext(T params);

    default Boolean executeBeforeDelegate()
    {
        return true;
    }

    default List<IHandler> getAdditionalHandlers()
    {
        return Collections.emptyList();
    }

    default boolean failOnEmptyCustomer() { return true; }

}
