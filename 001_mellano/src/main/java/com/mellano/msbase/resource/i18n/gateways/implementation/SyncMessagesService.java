/*
 * Pushes a list of messages, tagged with this microservice's name and version, to the
 * error-management service. A non-empty list is sorted in place, mapped to the sync request model,
 * and sent. An empty or null list sends nothing. Client, Feign and Hystrix failures are logged and
 * swallowed, so the caller gets no signal that the sync failed.
 */
package com.mellano.msbase.resource.i18n.gateways.implementation;

import com.mellano.fnd.errormanagement.ck.resources.ErrormanagementServiceExternalClientException;
import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApi;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessagesSync;
import com.mellano.msbase.resource.i18n.config.properties.MicroserviceConfig;
import com.mellano.msbase.resource.i18n.gateways.interfaces.ISyncMessagesService;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapIMessagesToErrorMessagesSync;
import com.mellano.msbase.resource.i18n.message.IMessage;
import com.netflix.hystrix.exception.HystrixRuntimeException;

import feign.FeignException;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class SyncMessagesService implements ISyncMessagesService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SyncMessagesService.class);

	private final String microserviceName;
	private final String microserviceVersion;
	private final ErrormanagementServiceApi errorManagementServiceApi;
	private final IMapIMessagesToErrorMessagesSync mapIMessagesToErrorMessagesSync;

	public SyncMessagesService(final MicroserviceConfig microserviceConfig,
			final ErrormanagementServiceApi errorManagementServiceApi,
			final IMapIMessagesToErrorMessagesSync mapIMessagesToErrorMessagesSync) {
		// Name and version are copied once at construction and sent with every sync.
		this.microserviceName = microserviceConfig.getName();
		this.microserviceVersion = microserviceConfig.getVersion();
		this.errorManagementServiceApi = errorManagementServiceApi;
		this.mapIMessagesToErrorMessagesSync = mapIMessagesToErrorMessagesSync;
	}

	@Override
	public void syncMessages(final List<IMessage> messages) {
		try {
			// Skipping empty input avoids sending a request with no messages.
			if (!CollectionUtils.isEmpty(messages)) {
				// Sorts the caller's own list by IMessage's natural order. The list must therefore
				// be modifiable, the caller sees the new order afterward, and the request order
				// does not depend on input order.
				Collections.sort(messages);
				final ErrorMessagesSync errorMessagesSync = this.mapIMessagesToErrorMessagesSync.map(messages);

				this.errorManagementServiceApi.syncErrorMessages(this.microserviceName, this.microserviceVersion,
						errorMessagesSync);
			}
		} catch (ErrormanagementServiceExternalClientException | FeignException | HystrixRuntimeException e) {
			LOGGER.error("Messages Sync failed with exception", e);
		}
	}
}
