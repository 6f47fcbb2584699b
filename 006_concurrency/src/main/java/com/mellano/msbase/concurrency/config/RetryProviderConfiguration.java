/*
 * Holds one retry provider's settings: backoff timings, attempt limit and the names of exception
 * classes to retry on. The names become a cached Throwable-class map on the first getErrorsMap
 * call, and isExponential and isFixedBackoff tell from which values are positive which backoff
 * style the settings describe.
 */
package com.mellano.msbase.concurrency.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Used to configure a single retry provider
 */
public class RetryProviderConfiguration {
	Logger LOGGER = LoggerFactory.getLogger(this.getClass());

	private long initialInterval;
	private long maxInterval;
	private long backoffPeriod;
	private double multiplier;
	private int maxAttempts;
	private boolean runningAlways;
	private List<String> errorList;
	/**
	 * Stays null until getErrorsMap builds it; a later setErrorList does not rebuild it.
	 */
	Map<Class<? extends Throwable>, Boolean> includeExceptions = null;

	public long getInitialInterval() {
		return initialInterval;
	}

	public void setInitialInterval(long initialInterval) {
		this.initialInterval = initialInterval;
	}

	public long getMaxInterval() {
		return maxInterval;
	}

	public void setMaxInterval(long maxInterval) {
		this.maxInterval = maxInterval;
	}

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public double getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}
	
	public List<String> getErrorList() {
		return errorList;
	}
	
	public boolean hasErrorList() {
		return errorList != null && errorList.size() > 0;
	}

	public Map<Class<? extends Throwable>,Boolean> getErrorsMap(){
		// Built once and only when a list is set; with no list the result stays null.
		if(this.includeExceptions == null && this.errorList != null) {
			try {
				this.includeExceptions = new HashMap<>();
				for(String error:this.errorList) {
					// Class.forName throws for an unknown name; the catch logs it and the map
					// keeps only the classes added before that name.
					includeExceptions.put((Class<? extends Throwable>) Class.forName(error), true);
				}
			}
			catch (Exception ex) {
				LOGGER.error("init error map failed", ex);
			}
		}
		return this.includeExceptions;
		
	}
	

	public void setErrorList(List<String> errorList) {
		this.errorList = errorList;
	}
	
	public boolean isExponential() {
		// Any one positive value counts, e.g. multiplier 2 with both intervals 0 is exponential.
		return multiplier > 0 || initialInterval > 0 || getMaxInterval() > 0;
	}

	public boolean isFixedBackoff() {
		return backoffPeriod > 0;
	}

	public boolean isRunningAlways() {
		return runningAlways;
	}

	public void setRunningAlways(boolean runningAlways) {
		this.runningAlways = runningAlways;
	}

	public long getBackoffPeriod() {
		return backoffPeriod;
	}

	public void setBackoffPeriod(long backoffPeriod) {
		this.backoffPeriod = backoffPeriod;
	}
}
