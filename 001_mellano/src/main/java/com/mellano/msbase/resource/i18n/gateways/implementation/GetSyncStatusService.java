/*
 * Decides whether this microservice's messages must be pushed to the error-management service, by
 * asking for the sync status of its deployment id. Any status other than SYNCED counts as needing
 * a sync. So do a missing deployment id and any exception during the call, so every failure leads
 * to a sync rather than a skip.
 */
package com.mellano.msbase.resource.i18n.gateways.implementation;

import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApi;
import com.mellano.fnd.errormanagement.ck.resources.models.SyncStatus;
import com.mellano.msbase.resource.i18n.config.properties.MicroserviceConfig;
import com.mellano.msbase.resource.i18n.gateways.interfaces.IGetSyncStatusService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class GetSyncStatusService implements IGetSyncStatusService {

	private static final Logger LOGGER = LoggerFactory.getLogger(GetSyncStatusService.class);

	private final String deploymentId;
	private final ErrormanagementServiceApi errorManagementServiceApi;

	public GetSyncStatusService(final MicroserviceConfig microserviceConfig,
			final ErrormanagementServiceApi errorManagementServiceApi) {
		this.deploymentId = microserviceConfig.getDeploymentId();
		this.errorManagementServiceApi = errorManagementServiceApi;
	}

	@Override
	public boolean isSyncRequired() {
		final SyncStatus.StatusEnum syncStatus = getSyncStatus();
		LOGGER.debug("Sync Status is: {}", syncStatus);
		// A null status from the service also differs from SYNCED and so counts as needing a sync.
		return syncStatus != SyncStatus.StatusEnum.SYNCED;
	}

	private SyncStatus.StatusEnum getSyncStatus() {
		// A null or empty deployment id skips the remote call entirely.
		if (!StringUtils.hasLength(this.deploymentId)) {
			return SyncStatus.StatusEnum.SYNC_REQUIRED;
		}

		try {
			return this.errorManagementServiceApi.getErrorMessagesSyncStatus(this.deploymentId).getStatus();
		} catch (final Exception e) {
			LOGGER.error(
					"An error occurred while retrieving the Microservice's Messages Sync Status, Sync will be required.",
					e);
			return SyncStatus.StatusEnum.SYNC_REQUIRED;
		}
	}
}
