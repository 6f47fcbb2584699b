/*
 * Generic marker handler type that adds nothing to IHandler.
 */
package com.mellano.msbase.resource.datafencing.handler;

import com.mellano.msbase.queryparameters.Parameters;

public interface ISalesChannelDFHandler<T extends Parameters> extends IHandler {
}
