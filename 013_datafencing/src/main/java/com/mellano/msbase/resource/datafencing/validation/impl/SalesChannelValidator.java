/*
 * A validator that applies only when the data fencing handler carries an additional handler of the
 * sales channel type. shouldValidate reports whether getHandler finds such a handler.
 * beforeExecution always lets the call proceed.
 */
package com.mellano.msbase.resource.datafencing.validation.impl;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.handler.IDataFencingHandler;
import com.mellano.msbase.resource.datafencing.handler.ISalesChannelDFHandler;
import com.mellano.msbase.resource.datafencing.validation.IValidation;

import org.springframework.http.ResponseEntity;

/**
 * Sales Channel Validator
 */
public class SalesChannelValidator implements IValidation {

	/**
	 * @inheritDoc
	 */
	@Override
	public Boolean shouldValidate(Parameters parameters,
			IDataFencingHandler dataFencingHandler) {
		// The result is false when the handler is null, when its additional handler list is null,
		// or when that list has no sales channel handler.
		if (getHandler(dataFencingHandler) != null) {
			return true;
		}

		return false;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public ResponseEntity validate(Parameters parameters,
			IDataFencingHandler dataFencingHandler, ResponseEntity responseEntity) {
		return null;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Boolean beforeExecution(Parameters parameters,
			IDataFencingHandler dataFencingHandler) {
		// Returns true regardless of the parameters or the handler.
		return true;
	}

	/**
	 * Finds the right implementation of {@link ISalesChannelDFHandler} to execute based on the
	 * incoming data fencing handler
	 * @param dataFencingHandler
	 * @return ISalesChannelDFHandler instance to use to execute
	 */
	protected ISalesChannelDFHandler getHandler(IDataFencingHandler<?> dataFencingHandler) {

		// Guards against a null handler and a null list. An empty list passes this guard, but then
		// findFirst finds nothing and null is returned.
		if (dataFencingHandler != null && dataFencingHandler
				.getAdditionalHandlers() != null) {
			// The first sales channel handler in list order wins, and any later ones are ignored.
			return dataFencingHandler.getAdditionalHandlers().stream()
					.filter(handler -> handler instanceof ISalesChannelDFHandler)
					.map(handler -> ((ISalesChannelDFHandler) handler))
					.findFirst()
					.orElse(null);
		}

		return null;

	}

}
