/*
 * Wires the gateway beans that call the error management service API: a service that gets
 * messages, one that syncs messages and one that reads sync status. Each service is built from the
 * MicroserviceConfig and ErrormanagementServiceApi beans. The get and sync services each receive a
 * collection mapper, which is itself built around a single-item mapper bean. This gives two
 * chains: GetMessagesService to MapErrorMessagesToIMessages to MapErrorMessageToIMessage, and
 * SyncMessagesService to MapIMessagesToErrorMessagesSync to MapIMessageToErrorMessageSync. Spring
 * derives the creation order from the method parameters, so the order of the methods here does not
 * matter.
 */
package com.mellano.msbase.resource.i18n.config;

import com.mellano.fnd.errormanagement.ck.resources.config.ErrormanagementServiceApiConfig;
import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApi;
import com.mellano.msbase.resource.i18n.config.properties.MicroserviceConfig;
import com.mellano.msbase.resource.i18n.gateways.implementation.GetMessagesService;
import com.mellano.msbase.resource.i18n.gateways.implementation.GetSyncStatusService;
import com.mellano.msbase.resource.i18n.gateways.implementation.SyncMessagesService;
import com.mellano.msbase.resource.i18n.gateways.implementation.mappers.MapErrorMessageToIMessage;
import com.mellano.msbase.resource.i18n.gateways.implementation.mappers.MapErrorMessagesToIMessages;
import com.mellano.msbase.resource.i18n.gateways.implementation.mappers.MapIMessageToErrorMessageSync;
import com.mellano.msbase.resource.i18n.gateways.implementation.mappers.MapIMessagesToErrorMessagesSync;
import com.mellano.msbase.resource.i18n.gateways.interfaces.IGetMessagesService;
import com.mellano.msbase.resource.i18n.gateways.interfaces.IGetSyncStatusService;
import com.mellano.msbase.resource.i18n.gateways.interfaces.ISyncMessagesService;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapErrorMessageToIMessage;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapErrorMessagesToIMessages;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapIMessageToErrorMessageSync;
import com.mellano.msbase.resource.i18n.gateways.interfaces.mappers.IMapIMessagesToErrorMessagesSync;
import com.mellano.msbase.resource.i18n.message.IMessage;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Active only when com.mellano.msbase.resource.i18n.enabled is exactly "true". The imported configs
 * supply the MicroserviceConfig and ErrormanagementServiceApi beans injected below.
 */
@Configuration
@Import({MicroserviceConfig.class, ErrormanagementServiceApiConfig.class})
@ConditionalOnProperty(value = "com.mellano.msbase.resource.i18n.enabled", havingValue = "true")
public class GatewayConfig {

    // This bean takes the collection mapper, not the single-message one. Because that mapper is a
    // parameter here, Spring creates mapIMessagesToErrorMessagesSync first.
    @Bean
    public ISyncMessagesService syncMessagesService(final MicroserviceConfig microserviceConfig,
                                                    final ErrormanagementServiceApi errorManagementServiceApi,
                                                    final IMapIMessagesToErrorMessagesSync mapMessagesToErrorMessages){
        return new SyncMessagesService(microserviceConfig, errorManagementServiceApi, mapMessagesToErrorMessages);
    }

    // The single-message mapper passed in is the singleton bean defined below, so the whole
    // context shares one instance.
    @Bean
    public IMapIMessagesToErrorMessagesSync mapIMessagesToErrorMessagesSync(final IMapIMessageToErrorMessageSync mapMessageToErrorMessage){
        return new MapIMessagesToErrorMessagesSync(mapMessageToErrorMessage);
    }

    @Bean
    public IMapIMessageToErrorMessageSync mapIMessageToErrorMessageSync(){
        return new MapIMessageToErrorMessageSync();
    }

    @Bean
    public IGetMessagesService getMessagesService(final MicroserviceConfig microserviceConfig,
                                                  final ErrormanagementServiceApi errorManagementServiceApi,
                                                  final IMapErrorMessagesToIMessages mapErrorMessagesToMessages){
        return new GetMessagesService(microserviceConfig, errorManagementServiceApi, mapErrorMessagesToMessages);
    }

    @Bean
    public IMapErrorMessagesToIMessages mapErrorMessagesToIMessages(final IMapErrorMessageToIMessage mapErrorMessageToMessage){
        return new MapErrorMessagesToIMessages(mapErrorMessageToMessage);
    }

    // The ObjectProvider is passed on unresolved, so IMessage instances can be fetched later, as
    // many as needed, rather than one being fixed at startup. Those instances come from the
    // prototype-scoped message bean in InternationalizationConfig.
    @Bean
    public IMapErrorMessageToIMessage mapErrorMessageToIMessage(final ObjectProvider<IMessage> messageProvider){
        return new MapErrorMessageToIMessage(messageProvider);
    }


    // Unlike the other two gateways, this one takes no mapper.
    @Bean
    public IGetSyncStatusService syncStatusService(final MicroserviceConfig microserviceConfig, final ErrormanagementServiceApi errorManagementServiceApi){
        return new GetSyncStatusService(microserviceConfig, errorManagementServiceApi);
    }

}
