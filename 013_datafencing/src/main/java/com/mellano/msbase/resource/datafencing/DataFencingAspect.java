package com.mellano.msbase.resource.datafencing;

import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.resource.datafencing.handler.IDataFencingHandler;
import com.mellano.msbase.resource.datafencing.validation.IDataFencing;
import com.mellano.msbase.resource.datafencing.validation.IValidation;
import com.mellano.msbase.resource.datafencing.validation.exception.DataFencingInvalidCustomerException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The implementation of {@code DataFencing Aspect}.
 *
 *
 */
@Aspect
public class DataFencingAspect {
	// Logger
	private final static Logger LOGGER = LoggerFactory.getLogger(DataFencingAspect.class);

	// IDataFencing
	@Inject
	@Named("DataFencingList")
	private IDataFencing dataFencingList;

	/**
	 * Around execute.
	 *
	 * @param proceedingJoinPoint the proceeding join point
	 * @param parameters          the parameters
	 * @return the object
	 * @throws Throwable the throwable
	 */
	@Around(value = "execution(* com.mellano..ms..resources..*.execute(..)) && target(com.mellano.msbase.resource.datafencing.handler.IDataFencingHandler) && args(parameters)")
	public Object handleAroundExecuteDelegate(ProceedingJoinPoint proceedingJoinPoint, Parameters parameters)
			throws Throwable {

		// A handler that implements IDataFencing supplies its own validators; any other handler
		// falls back to the injected shared DataFencingList.
		IDataFencing dataFencing = getDataFencing(proceedingJoinPoint);

		// The cast holds because the pointcut's target() clause only matches IDataFencingHandler
		// instances.
		IDataFencingHandler dataFencingHandler = ((IDataFencingHandler) proceedingJoinPoint.getThis());

		// partition validations based on where they should run : before, after or none
		Map<Boolean, List<IValidation>> partitionedValidators = dataFencing.getValidators().stream()
				.filter(validator -> validator.shouldValidate(parameters, dataFencingHandler))
				.collect(Collectors.partitioningBy(i -> i.beforeExecution(parameters, dataFencingHandler)));

		// partitioningBy always yields both true and false keys, so get never returns null.
		// Validators rejected by shouldValidate run in neither phase, and before-validators
		// receive a null response.
		try {
			// run before
			partitionedValidators.get(true).forEach(i -> i.validate(parameters, dataFencingHandler, null));

			// execute end to end

			ResponseEntity<?> outputToCheck = (ResponseEntity<?>) proceedingJoinPoint.proceed();

			// run after
			for (IValidation validator : partitionedValidators.get(false)) {
				// Each after-validator gets the previous one's result, so validator order matters
				// and any of them can replace the response. The handler's execute must return a
				// ResponseEntity or the cast above fails.
				outputToCheck = validator.validate(parameters, dataFencingHandler, outputToCheck);
			}

			return outputToCheck;

		} catch (DataFencingInvalidCustomerException e) {
			// Only DataFencingInvalidCustomerException becomes an empty-body 403. Any other
			// exception, including one from proceed, propagates.
			LOGGER.error("Data Fencing Error.", e);
			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}

	}

	/**
	 * Gets the data fencing.
	 *
	 * @param proceedingJoinPoint the proceeding join point
	 * @return the data fencing
	 */
	private IDataFencing getDataFencing(ProceedingJoinPoint proceedingJoinPoint) {
		if (proceedingJoinPoint.getThis() instanceof IDataFencing)
			return (IDataFencing) proceedingJoinPoint.getThis();

		return dataFencingList;
	}

}
