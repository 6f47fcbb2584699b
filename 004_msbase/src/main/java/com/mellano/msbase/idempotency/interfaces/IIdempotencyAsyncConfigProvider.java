/*
 * Supplies Spring Cloud Stream binding properties and finds an idempotency configuration by
 * function name.
 */
package com.mellano.msbase.idempotency.interfaces;

import java.util.List;

import org.springframework.cloud.stream.config.BindingProperties;

public interface IIdempotencyAsyncConfigProvider {

    List<BindingProperties> getBindingProperties();

    IIdempotencyConfig getConfig(String functionName);
}
