/*
 * Maps Spring Cloud Stream bindings to the per-topic idempotency settings in
 * IdempotencyAsyncConfig, which are keyed by destination topic name. getBindingProperties lists
 * the bindings that have a consumer group and whose destination topic is enabled. getConfig
 * resolves a channel name to its binding's destination and returns that topic's settings.
 */
package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msbase.idempotency.config.IdempotencyAsyncConfig;
import com.mellano.msbase.idempotency.config.IdempotencyAsyncConfig.IdempotencyTopicConfig;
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

@Deprecated(since = "7.2.0", forRemoval = true)
public class IdempotencyAsyncTopicsConfigProvider implements IIdempotencyAsyncConfigProvider {

  @Inject
  private BindingServiceProperties properties;

  @Inject
  private IdempotencyAsyncConfig idempotencyAsyncConfig;

  @Override
  public List<BindingProperties> getBindingProperties() {
    Set<String> topics = getEnabledTopics();

    // Bindings without a group are dropped; e.g. a binding with destination "orders" and group "g"
    // is kept only if "orders" is configured and enabled.
    return properties.getBindings().values().stream().filter(binding ->
      binding.getGroup() != null && topics.contains(binding.getDestination())
    ).collect(Collectors.toList());
  }

  @Override
  public IIdempotencyConfig getConfig(String channel) {
    BindingProperties bindingProperties = properties.getBindingProperties(channel);
    String topicName = bindingProperties.getDestination();
    Map<String, IdempotencyTopicConfig> topicConfigMap = idempotencyAsyncConfig.getTopics();

    // Returns null for topics absent from the map, which the aspect treats the same as a disabled
    // topic.
    return topicConfigMap.get(topicName);
  }

  private Set<String> getEnabledTopics() {
    Map<String, IdempotencyTopicConfig>  topicDetails = idempotencyAsyncConfig.getTopics();

    // Sized to the map because at most every configured topic can be enabled.
    Set<String> topics = new HashSet<>(topicDetails.size());

    for (Map.Entry<String, IdempotencyTopicConfig> topicConfigEntry : topicDetails.entrySet()) {
      if (topicConfigEntry.getValue().isEnabled()) {
        topics.add(topicConfigEntry.getKey());
      }
    }

    return topics;
  }
}
