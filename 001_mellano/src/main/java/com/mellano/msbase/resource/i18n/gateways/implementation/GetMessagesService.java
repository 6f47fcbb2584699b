/*
 * Fetches this microservice's messages for a set of locales from the error-management service and
 * maps them into IMessage objects. The locales become language tags and are sent with the
 * microservice name, and the response goes through the injected mapper. Client, Feign and Hystrix
 * failures are logged and not rethrown; in those cases the mapper is handed null and its result is
 * returned.
 */
package com.mellano.msbase.resource.i18n.gateways.implementation;

import com.mellano.fnd.errormanagement.ck.resources.ErrormanagementServiceExternalClientException;
import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApi;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessages;
import com.mellano.msbase.resource.i18n.config.properties.MicroserviceConfig;
import com.mellano.msbase.resource.i18n.gateways.interfaces.IGetMessagesService;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapErrorMessagesToIMessages;
import com.mellano.msbase.resource.i18n.message.IMessage;
import com.mellano.msbase.resource.i18n.utils.Utils;
import com.netflix.hystrix.exception.HystrixRuntimeException;

import feign.FeignException;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetMessagesService implements IGetMessagesService {

	private static final Logger LOGGER = LoggerFactory.getLogger(GetMessagesService.class);

	private final String microserviceName;
	private final ErrormanagementServiceApi errorManagementServiceApi;
	private final IMapErrorMessagesToIMessages mapErrorMessagesToIMessages;

	public GetMessagesService(final MicroserviceConfig microserviceConfig,
			final ErrormanagementServiceApi errorManagementServiceApi,
			final IMapErrorMessagesToIMessages mapErrorMessagesToIMessages) {
		// The name is copied once at construction; later changes to the config object are not seen
		// here.
		this.microserviceName = microserviceConfig.getName();
		this.errorManagementServiceApi = errorManagementServiceApi;
		this.mapErrorMessagesToIMessages = mapErrorMessagesToIMessages;
	}

	@Override
	public List<IMessage> getMessages(final Set<Locale> locales) {
		// Starts null so that the mapper call below still runs when the remote call throws.
		ErrorMessages messages = null;
		try {
			// Each locale becomes one tag string, in the set's iteration order.
			final List<String> fetchLocales = locales.stream().map(Utils::toLanguageTag).collect(Collectors.toList());

			messages = this.errorManagementServiceApi.getErrorMessages(this.microserviceName, fetchLocales);
		} catch (final ErrormanagementServiceExternalClientException e) {
			// Client errors carry a status and external message text, which are logged without the
			// stack trace.
			LOGGER.error("Get Messages failed with status: {}. Error: {}", e.getStatus(), e.getExternalMessageText());
		} catch (final FeignException | HystrixRuntimeException e) {
			LOGGER.error("Get Messages failed with exception", e);
		}
		// Reached on both the success and the caught-failure paths, so the mapper alone decides
		// what a null response yields.
		return this.mapErrorMessagesToIMessages.map(messages);
	}
}
