/*
 * Marker interface with no methods, extended by the handler interfaces here.
 */
package com.mellano.msbase.resource.datafencing.handler;

public interface IHandler {
}
