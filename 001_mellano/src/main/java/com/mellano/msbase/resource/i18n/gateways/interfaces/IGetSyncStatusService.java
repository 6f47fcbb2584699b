/*
 * Contract for asking whether messages need to be synchronized.
 */
package com.mellano.msbase.resource.i18n.gateways.interfaces;

public interface IGetSyncStatusService {

    boolean isSyncRequired();
}
