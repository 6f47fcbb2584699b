/*
 * Narrows the shared optimistic-lock base to Spring HttpHeaders and declares no members of its
 * own.
 */
package com.mellano.msbase.resource.lock.interfaces;

import com.mellano.msb.resources.interfaces.dataconsistency.IOptimisticLocksBase;

import org.springframework.http.HttpHeaders;

public interface IOptimisticLocksForResponse extends IOptimisticLocksBase<HttpHeaders> {

}
