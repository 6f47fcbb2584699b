package com.mellano.example.ms.events;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.messaging.SubscribableChannel;

/**
 * The input bindings of customer events; their topics and groups are set in the configuration.
 */
public interface CustomerChannels {

	/** Kafka idempotency keeper, point of no return "consuming". */
	String CUSTOMERS = "customersIn";
	/** Kafka idempotency keeper, point of no return "db_transaction": each event writes a customer. */
	String CUSTOMERS_DB = "customersDbIn";
	/** Legacy dedupe through the idempotency documents. */
	String CUSTOMERS_LEGACY = "customersLegacyIn";
	/** The old version of a migrated binding ... */
	String CUSTOMERS_V1 = "customersV1In";
	/** ... and the new one. */
	String CUSTOMERS_V2 = "customersV2In";

	@Input(CUSTOMERS)
	SubscribableChannel customers();

	@Input(CUSTOMERS_DB)
	SubscribableChannel customersDb();

	@Input(CUSTOMERS_LEGACY)
	SubscribableChannel customersLegacy();

	@Input(CUSTOMERS_V1)
	SubscribableChannel customersV1();

	@Input(CUSTOMERS_V2)
	SubscribableChannel customersV2();
}
