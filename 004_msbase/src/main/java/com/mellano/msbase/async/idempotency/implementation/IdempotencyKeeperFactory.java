/*
 * Creates and holds one IdempotencyKeeper per Kafka topic, for the bindings that the injected
 * config provider returns, and gives each keeper a supplier that opens a byte-array KafkaConsumer
 * with auto-commit turned off. initializeConsumers runs after construction, and
 * getIdempotencyKeeper runs it again whenever the map has been cleared. Each run closes any
 * existing keepers, marks bindings with comma-separated destinations as multiplexed, and then
 * rebuilds the map. Consumer settings come from the binder's broker and SSL properties, and only
 * non-empty values are added. extractMessageKey reads a record's key from its headers, unpacking
 * embedded headers first, and falls back to the JSON payload.
 */
package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msbase.async.idempotency.model.IdempotencyKeeper;
import com.mellano.msbase.idempotency.config.IdempotencyAsyncConfig;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyAsyncConfigProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.EmbeddedHeaderUtils;
import org.springframework.cloud.stream.binder.MessageValues;
import org.springframework.cloud.stream.config.BindingProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.util.StringUtils;

public class IdempotencyKeeperFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdempotencyKeeperFactory.class);

    /**
     * Standard Kafka consumer configuration keys, filled from the binder settings injected below.
     */
    private static final String BOOTSTRAP_SERVER = "bootstrap.servers";
    private static final String ENABLE_AUTO_COMMIT = "enable.auto.commit";
    private static final String KEY_DESERIALIZER = "key.deserializer";
    private static final String VALUE_DESERIALIZER = "value.deserializer";
    private static final String GROUP_ID = "group.id";
    private static final String SECURITY_PROTOCOL = "security.protocol";
    private static final String SSL_KEYSTORE_LOCATION = "ssl.keystore.location";
    private static final String SSL_KEYSTORE_TYPE = "ssl.keystore.type";
    private static final String SSL_KEYSTORE_PASS ="ssl.keystore.password";
    private static final String SSL_TRUSTSTORE_LOCATION = "ssl.truststore.location";
    private static final String SSL_TRUSTSTORE_TYPE = "ssl.truststore.type";
    private static final String SSL_TRUSTSTORE_PASS ="ssl.truststore.password";
    private static final String SSL_KEY_PASS ="ssl.key.password";

    @Inject
    private BindingServiceProperties bindingServiceProperties;

    @Inject
    private IdempotencyAsyncConfig idempotencyAsyncConfig;

    @Inject
    private IIdempotencyAsyncConfigProvider idempotencyAsyncConfigProvider;

    /**
     * Has no default, so the brokers property must be set for injection to succeed.
     */
    @Value("${spring.cloud.stream.kafka.binder.brokers}")
    private String bootstrapServer;

    /**
     * The protocol defaults to PLAINTEXT. The SSL settings below default to empty, and
     * setSSLProperties then leaves them out of the consumer configuration.
     */
    @Value("${spring.cloud.stream.kafka.binder.configuration.security.protocol:PLAINTEXT}")
    private String securityProtocol;

    @Value("${spring.cloud.stream.kafka.binder.configuration.ssl.keystore.location:}")
    private String keystoreLocation;

    @Value("${spring.cloud.stream.kafka.binder.configuration.ssl.keystore.type:}")
    private String keystoreType;

    @Value("${spring.cloud.stream.kafka.binder.configuration.ssl.keystore.password:}")
    private String keystorePass;

    @Value("${spring.cloud.stream.kafka.binder.configuration.ssl.truststore.location:}")
    private String truststoreLocation;

    @Value("${spring.cloud.stream.kafka.binder.configuration.ssl.truststore.type:}")
    private String truststoreType;

    @Value("${spring.cloud.stream.kafka.binder.configuration.ssl.truststore.password:}")
    private String truststorePass;

    @Value("${spring.cloud.stream.kafka.binder.configuration.ssl.key.password:}")
    private String keyPass;

    /**
     * Keyed by trimmed topic name. It is null before initialisation and after closeConsumers, and
     * getIdempotencyKeeper treats null as the signal to rebuild.
     */
    private Map<String, IdempotencyKeeper> idempotencyKeeperMap;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Returns empty for any topic that has no keeper, so callers can skip topics without
     * idempotency.
     */
    public Optional<IdempotencyKeeper> getIdempotencyKeeper(String topicName) {
        if (idempotencyKeeperMap == null) {
            initializeConsumers();
        }

        return Optional.ofNullable(idempotencyKeeperMap.get(topicName));
    }

    /**
     * Synchronized so that two rebuilds cannot interleave. Old keepers are closed first, so their
     * consumers are released before replacements are created.
     */
    @PostConstruct
    protected synchronized void initializeConsumers() {
        if (idempotencyKeeperMap != null) {
            closeConsumers();
        }

        // Runs before any keeper exists, so multiplexed bindings are configured before consumers
        // are built from them.
        initMultiTopicBindings();

        // The fresh map must be assigned before the loop, because addIdempotencyKeeper(topic,
        // keeper) puts entries straight into this field.
        idempotencyKeeperMap = new HashMap<>();

        final var enabledBindings = getEnabledBindings();
        for (final var binding : enabledBindings) {
            addIdempotencyKeeper(binding);
        }
    }

    /**
     * Sets multiplex on the consumer properties of each binding whose destination lists several
     * topics, for example "orders,payments". Bindings with a single destination or a null
     * destination are left as they are.
     */
    protected void initMultiTopicBindings() {
        final var bindings = bindingServiceProperties.getBindings();
        for (var bindingEntry : bindings.entrySet()) {
            final var name = bindingEntry.getKey();
            final var bindingProperties = bindingEntry.getValue();
            final var destination = bindingProperties.getDestination();
            if (destination != null && destination.contains(",")) {
                LOGGER.info("Setting multiplex to true for {} because it has multiple topics", name);
                var consumerProperties = bindingServiceProperties.getConsumerProperties(name);
                consumerProperties.setMultiplex(true);
            }
        }
    }

    /**
     * Also called from initializeConsumers. A KafkaException from one keeper is only logged, so
     * the remaining keepers still get closed.
     */
    @PreDestroy
    protected void closeConsumers() {
        for (var idempotencyKeeper : idempotencyKeeperMap.values()) {
            try {
                idempotencyKeeper.close();
            } catch (KafkaException ex) {
                LOGGER.warn("Kafka Exception occured while closing Idempotency keeper", ex);
            }
        }

        idempotencyKeeperMap = null;
    }

    /**
     * Splits the destination on commas, trims each part and skips empty parts. For example, group
     * "billing" with destination "orders, ,payments" yields keepers for "orders" and "payments",
     * with group ids billing_orders_IK and billing_payments_IK.
     */
    public void addIdempotencyKeeper(BindingProperties binding) {
        final var group = binding.getGroup();
        final var destination = binding.getDestination();


        final var topics = destination.split(",");

        for (String topic : topics) {
            topic = topic.trim();
            if (topic.isEmpty()) {
                continue;
            }
            // each topic gets its own keeper consumer group
            final var idempotencyKeeperConsumerGroupId = group + "_" + topic + "_IK";
            final var properties = createConsumerProperties(idempotencyKeeperConsumerGroupId);
            // Every keeper shares the same cache size and TTL from the async idempotency config.
            final var idempotencyKeeper = new IdempotencyKeeper(topic,
                    group,
                    idempotencyAsyncConfig.getCacheSize(),
                    idempotencyAsyncConfig.getTtl(),
                    () -> new KafkaConsumer<>(properties));
            // If the same topic comes up again, the later keeper replaces the earlier one in the
            // map.
            addIdempotencyKeeper(topic, idempotencyKeeper);
        }
    }

    /**
     * Uses the same broker and SSL settings as the keepers, but with the group the caller
     * supplies. The caller owns the returned consumer.
     */
    public KafkaConsumer<byte[], byte[]> openKafkaConsumer(String group) {
        final var properties = createConsumerProperties(group);
        return new KafkaConsumer<>(properties);
    }

    /**
     * Never throws. Any failure is logged together with the record details and turned into an
     * empty result.
     */
    public Optional<String> extractMessageKey(ConsumerRecord<byte[], byte[]> record) {
        try {
            // The payload is Base64-encoded through fromBytes because it may be binary.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Extracting the message key for the record with offset {}, headers {} and payload {}", record.offset(), record.headers(), fromBytes(record.value()));
            }

            Headers headers = record.headers();
            byte[] payload = record.value();

            // For payloads in the embedded-header format, both the headers and the payload are
            // replaced by those unpacked from the bytes. The key lookup below then sees the inner
            // message.
            if (EmbeddedHeaderUtils.mayHaveEmbeddedHeaders(payload)) {
                MessageValues messageValues = EmbeddedHeaderUtils.extractHeaders(payload);
                headers = toRecordHeaders(messageValues.getHeaders());
                payload = (byte[]) messageValues.getPayload();
            }

            Optional<String> messageKey = AsyncIdempotencyUtils.messageKeyOf(headers);

            // fall back to the JSON payload when the headers carry no key
            if (messageKey.isEmpty()) {
                // The payload is expected to be JSON. A parse error is caught below and gives an
                // empty key.
                JsonNode messageJson = objectMapper.readTree(payload);
                messageKey = AsyncIdempotencyUtils.messageKeyOf(messageJson);
            }

            return messageKey;
        } catch (Exception e) {
            LOGGER.error(String.format("Failed to extract the message key for the record with offset %d, headers %s, and payload %s", record.offset(), record.headers(), fromBytes(record.value())), e);
            return Optional.empty();
        }
    }

    /**
     * Auto-commit is off because keeper offsets are committed explicitly through
     * IdempotencyKeeper.updateOffset. Keys and values stay as raw bytes.
     */
    protected Properties createConsumerProperties(String group) {
        var properties = new Properties();
        properties.put(BOOTSTRAP_SERVER, bootstrapServer);
        properties.put(ENABLE_AUTO_COMMIT, "false");
        properties.put(KEY_DESERIALIZER, ByteArrayDeserializer.class.getName());
        properties.put(VALUE_DESERIALIZER, ByteArrayDeserializer.class.getName());
        properties.put(GROUP_ID, group);
        setSSLProperties(properties);

        // Logs a copy in which every key ending in ".password" is masked. For example,
        // ssl.keystore.password shows as ******, while the returned properties keep the real
        // values.
        if (LOGGER.isDebugEnabled()) {
            var loggedProperties = new Properties();
            loggedProperties.putAll(properties);
            loggedProperties.replaceAll((key, value) -> key.toString().endsWith(".password") ? "******" : value);
            LOGGER.debug("Creating kafka consumer with the properties={}", loggedProperties);
        }

        return properties;
    }

    protected void setSSLProperties(final Properties properties) {
        putIfNotEmpty(properties, SECURITY_PROTOCOL, securityProtocol);
        putIfNotEmpty(properties, SSL_KEYSTORE_LOCATION, keystoreLocation);
        putIfNotEmpty(properties, SSL_KEYSTORE_TYPE, keystoreType);
        putIfNotEmpty(properties, SSL_KEYSTORE_PASS, keystorePass);
        putIfNotEmpty(properties, SSL_TRUSTSTORE_LOCATION, truststoreLocation);
        putIfNotEmpty(properties, SSL_TRUSTSTORE_TYPE, truststoreType);
        putIfNotEmpty(properties, SSL_TRUSTSTORE_PASS, truststorePass);
        putIfNotEmpty(properties, SSL_KEY_PASS, keyPass);
    }

    /**
     * hasLength is false for both null and "", so unset settings never reach the consumer
     * configuration.
     */
    protected void putIfNotEmpty(final Properties properties, final String key, final String value) {
        if (StringUtils.hasLength(value)) {
            properties.put(key, value);
        }
    }

    /**
     * Rebuilds Kafka headers from the embedded-header map. Each value is turned into bytes by
     * toBytes.
     */
    protected RecordHeaders toRecordHeaders(Map<String, Object> headersMap) {
        final var headers = headersMap.entrySet().stream()
                .map(e -> new RecordHeader(e.getKey(), toBytes(e.getValue())))
                .toArray(Header[]::new);
        return new RecordHeaders(headers);
    }

    protected void addIdempotencyKeeper(String topic, IdempotencyKeeper idempotencyKeeper) {
        idempotencyKeeperMap.put(topic, idempotencyKeeper);
    }

    /**
     * The list of bindings that get keepers comes from the config provider. Subclasses can
     * override it.
     */
    protected List<BindingProperties> getEnabledBindings() {
        return idempotencyAsyncConfigProvider.getBindingProperties();
    }

    /**
     * Collects the names of topics whose config entry is marked enabled.
     */
    @Deprecated(since = "7.2.0", forRemoval = true)
    protected Set<String> getEnabledTopics() {
        Map<String, IdempotencyAsyncConfig.IdempotencyTopicConfig> topicDetails = idempotencyAsyncConfig.getTopics();
        Set<String> topics = new HashSet<>(topicDetails.size());
        for (var topicConfigEntry : topicDetails.entrySet()) {
            if (topicConfigEntry.getValue().isEnabled()) {
                topics.add(topicConfigEntry.getKey());
            }
        }
        return topics;
    }

    /**
     * These setters replace injected SSL values. They only affect consumers whose properties are
     * created afterwards.
     */
    protected void setSecurityProtocol(final String securityProtocol) {
        this.securityProtocol = securityProtocol;
    }

    protected void setKeystoreLocation(final String keystoreLocation) {
        this.keystoreLocation = keystoreLocation;
    }

    protected void setKeystoreType(final String keystoreType) {
        this.keystoreType = keystoreType;
    }

    protected void setKeystorePass(final String keystorePass) {
        this.keystorePass = keystorePass;
    }

    public void setTruststoreLocation(final String truststoreLocation) {
        this.truststoreLocation = truststoreLocation;
    }

    public void setTruststoreType(final String truststoreType) {
        this.truststoreType = truststoreType;
    }

    public void setTruststorePass(final String truststorePass) {
        this.truststorePass = truststorePass;
    }

    /**
     * Byte arrays pass through unchanged. Anything else becomes the UTF-8 bytes of its toString,
     * for example Integer 5 becomes "5".
     */
    protected byte[] toBytes(Object value) {
        if (value instanceof byte[]) {
            return (byte[]) value;
        } else {
            return value.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Base64 keeps binary payloads readable in log lines. A null value stays null.
     */
    protected String fromBytes(byte[] value) {
        return value == null ? null : Base64.getEncoder().encodeToString(value);
    }
}
