package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msbase.idempotency.config.IdempotencyAsyncConfig;
import com.mellano.msbase.idempotency.config.IdempotencyAsyncConfig.IdempotencyBindingConfig;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyAsyncConfigProvider;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.cloud.stream.config.BindingProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;

/**
 * Maps Spring Cloud Stream bindings to per-binding idempotency settings, keyed by the binding
 * name (idempotency.async.bindings.&lt;bindingName&gt;).
 */
public class IdempotencyAsyncBindingsConfigProvider implements IIdempotencyAsyncConfigProvider {

  @Inject
  private BindingServiceProperties properties;

  @Inject
  private IdempotencyAsyncConfig idempotencyAsyncConfig;

  @Override
  public List<BindingProperties> getBindingProperties() {
    Set<String> bindingNames = getEnabledBindings();

    // Bindings without a consumer group or a destination are dropped, as are those missing or
    // disabled in the bindings map.
    return properties.getBindings().entrySet().stream().filter(binding ->
      bindingNames.contains(binding.getKey())
        && binding.getValue().getGroup() != null
        && binding.getValue().getDestination() != null
    ).map(Map.Entry::getValue).collect(Collectors.toList());
  }

  @Override
  public IIdempotencyConfig getConfig(String bindingName) {
    // Returns the binding config even when it is disabled, so callers must check isEnabled; an
    // unknown binding gives null.
    return idempotencyAsyncConfig.getBindings().get(bindingName);
  }

  private Set<String> getEnabledBindings() {
    Map<String, IdempotencyBindingConfig> bindingDetails = idempotencyAsyncConfig.getBindings();

    Set<String> bindingNames = new HashSet<>(bindingDetails.size());

    for (Map.Entry<String, IdempotencyBindingConfig> bindingConfigEntry : bindingDetails.entrySet()) {
      if (bindingConfigEntry.getValue().isEnabled()) {
        bindingNames.add(bindingConfigEntry.getKey());
      }
    }

    return bindingNames;
  }
}
