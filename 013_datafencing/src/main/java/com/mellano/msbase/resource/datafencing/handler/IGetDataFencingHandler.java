/*
 * Extends the fencing handler for reads. It adds extraction of customer ids from a list of
 * returned resources, narrows the input context type and sets executeBeforeDelegate to false by
 * default.
 */
package com.mellano.msbase.resource.datafencing.handler;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.fetching.CustomerDtoInputContext;
import com.mellano.msbase.resource.datafencing.fetching.CustomerResourceInputContext;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.StringUtils;

public interface IGetDataFencingHandler<T extends Parameters> extends IDataFencingHandler<T>
{
    /**
     * Calls the retriever once per resource and keeps only distinct non-empty ids. An empty list
     * returns an empty set without using the retriever; otherwise the retriever must be non-null.
     */
    default Set<String> getCustomerIds(List resourceList, IRetrieveCustomer customer)
    {
        Set<String> customerIds = new HashSet();
        resourceList.forEach(resource -> {
            String customerId = customer.execute(new CustomerResourceInputContext<>(resource));
            if(!StringUtils.isEmpty(customerId))
                customerIds.add(customerId);
        });
        return customerIds;
    }


    CustomerDtoInputContext getCustomerInputContext(T params);

    default Boolean executeBeforeDelegate()
    {
        return false;
    }

    default Boolean onInvalidCustomerThrowException() { return true; }
}
