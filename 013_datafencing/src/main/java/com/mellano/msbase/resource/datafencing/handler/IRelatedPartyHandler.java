/*
 * Handler that takes the customer id straight from the parameters: getCustomerIdFromParams ignores
 * the retriever it is given and returns getCustomerId(params), so a null retriever still yields an
 * id.
 */
package com.mellano.msbase.resource.datafencing.handler;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.fetching.CustomerDtoInputContext;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomer;

public interface IRelatedPartyHandler<T extends Parameters> extends IDataFencingHandler<T> {
    default String getCustomerIdFromParams(T params, IRetrieveCustomer customer)
    {
        return getCustomerId(params);
    }

    CustomerDtoInputContext getCustomerInputContext(T params);

    String getCustomerId(T params);

    Boolean isLogin(T params);
}
