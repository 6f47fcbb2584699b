/*
 * Wraps an injected ErrormanagementServiceApi client so that each of its six calls is retried by
 * Spring Retry. Every method delegates unchanged to the client and returns its result. The retry
 * policy is not fixed in code: SpEL expressions look up a bean named
 * errormanagementServiceConfiguration and read, from getRetryConfig, the entry named after each
 * method, which supplies the attempt count, the backoff and the exception filter. The annotations
 * take effect only when a call goes through a Spring proxy with retry enabled, so a call made from
 * inside this class bypasses them.
 */
package com.mellano.fnd.errormanagement.ck.resources;

import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApi;
import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApiWithRetry;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessages;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessagesPut;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessagesSync;
import com.mellano.fnd.errormanagement.ck.resources.models.SyncStatus;

import java.util.List;

import javax.inject.Inject;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;

public class ErrormanagementServiceApiWithRetryImpl implements ErrormanagementServiceApiWithRetry{

	/**
	 * Target of every delegated call. Any exception it throws is what the retry filter inspects,
	 * and once the attempts run out that exception reaches the caller.
	 */
	@Inject
	ErrormanagementServiceApi client;
	
	/**
	 * Attempts, first delay, delay cap and multiplier all come from the 'extractErrorMessages'
	 * entry. In exceptionExpression, #root is the thrown exception, and a retry happens only when
	 * shouldRetry returns true for it. Example: with initial 100 ms, multiplier 2, max delay 300
	 * ms and four attempts, the waits are 100, 200, then 300, because 400 exceeds the cap.
	 */
	@Override
	@Retryable(maxAttemptsExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('extractErrorMessages').getMaxAttempts()}", backoff = @Backoff(delayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('extractErrorMessages').getBackoff().getInitial()}",  maxDelayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('extractErrorMessages').getBackoff().getMaxDelay()}",  multiplierExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('extractErrorMessages').getBackoff().getMultiplier()}"), exceptionExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('extractErrorMessages').shouldRetry(#root)}")
	public Object extractErrorMessages(String microserviceName, String locale) {
		return client.extractErrorMessages(microserviceName, locale);
	}

	/**
	 * Same policy shape as above, read from the 'getErrorMessages' entry. The key string must
	 * match the entry name, so renaming or copying a method means editing all five expressions.
	 */
	@Override
	@Retryable(maxAttemptsExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('getErrorMessages').getMaxAttempts()}", backoff = @Backoff(delayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('getErrorMessages').getBackoff().getInitial()}",  maxDelayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('getErrorMessages').getBackoff().getMaxDelay()}",  multiplierExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('getErrorMessages').getBackoff().getMultiplier()}"), exceptionExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('getErrorMessages').shouldRetry(#root)}")
	public ErrorMessages getErrorMessages(String microserviceName, List<String> locale) {
		return client.getErrorMessages(microserviceName, locale);
	}

	/**
	 * Retry settings come from the 'getErrorMessagesSyncStatus' entry. If the filter returns false
	 * for an exception, that exception propagates on the first failure without any wait.
	 */
	@Override
	@Retryable(maxAttemptsExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('getErrorMessagesSyncStatus').getMaxAttempts()}", backoff = @Backoff(delayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('getErrorMessagesSyncStatus').getBackoff().getInitial()}",  maxDelayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('getErrorMessagesSyncStatus').getBackoff().getMaxDelay()}",  multiplierExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('getErrorMessagesSyncStatus').getBackoff().getMultiplier()}"), exceptionExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('getErrorMessagesSyncStatus').shouldRetry(#root)}")
	public SyncStatus getErrorMessagesSyncStatus(String deploymentId) {
		return client.getErrorMessagesSyncStatus(deploymentId);
	}

	/**
	 * Driven by the 'syncErrorMessages' entry. Each retry sends the same version and
	 * ErrorMessagesSync body to the client again.
	 */
	@Override
	@Retryable(maxAttemptsExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('syncErrorMessages').getMaxAttempts()}", backoff = @Backoff(delayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('syncErrorMessages').getBackoff().getInitial()}",  maxDelayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('syncErrorMessages').getBackoff().getMaxDelay()}",  multiplierExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('syncErrorMessages').getBackoff().getMultiplier()}"), exceptionExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('syncErrorMessages').shouldRetry(#root)}")
	public ErrorMessages syncErrorMessages(String microserviceName, String version, ErrorMessagesSync errorMessages) {
		return client.syncErrorMessages(microserviceName, version, errorMessages);
	}

	/**
	 * Driven by the 'updateErrorMessages' entry. The same ErrorMessagesPut object is passed again
	 * on every attempt.
	 */
	@Override
	@Retryable(maxAttemptsExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('updateErrorMessages').getMaxAttempts()}", backoff = @Backoff(delayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('updateErrorMessages').getBackoff().getInitial()}",  maxDelayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('updateErrorMessages').getBackoff().getMaxDelay()}",  multiplierExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('updateErrorMessages').getBackoff().getMultiplier()}"), exceptionExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('updateErrorMessages').shouldRetry(#root)}")
	public ErrorMessages updateErrorMessages(String specificCloneLocale, ErrorMessagesPut errorMessages) {
		return client.updateErrorMessages(specificCloneLocale, errorMessages);
	}

	/**
	 * Driven by the 'viewErrorMessages' entry. A maxAttempts of 1 means a single call and no
	 * retry, since the count includes the first attempt.
	 */
	@Override
	@Retryable(maxAttemptsExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('viewErrorMessages').getMaxAttempts()}", backoff = @Backoff(delayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('viewErrorMessages').getBackoff().getInitial()}",  maxDelayExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('viewErrorMessages').getBackoff().getMaxDelay()}",  multiplierExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('viewErrorMessages').getBackoff().getMultiplier()}"), exceptionExpression = "#{@errormanagementServiceConfiguration.getRetryConfig('viewErrorMessages').shouldRetry(#root)}")
	public ErrorMessages viewErrorMessages(String microserviceName,String locale) {
		return client.viewErrorMessages(microserviceName, locale);
	}
}
