/*
 * Holds the properties bound under services.errormanagement-service: the base URL, the Feign
 * timeouts and per-operation retry settings keyed by API method name. After binding, a
 * @PostConstruct step gives every method of ErrormanagementServiceApi a RetryOperation. That step
 * forces at least one attempt, and exactly one when retry is disabled, and fills empty include
 * lists with network-exception defaults. RetryOperation.shouldRetry then decides from those
 * include and exclude lists whether a thrown exception is retryable.
 */
package com.mellano.fnd.errormanagement.ck.resources.config;

import com.mellano.fnd.errormanagement.ck.resources.interfaces.ErrormanagementServiceApi;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.classify.BinaryExceptionClassifier;

@ConfigurationProperties(prefix = "services.errormanagement-service")
public class ErrormanagementServiceApiConfiguration {
    String url = "https://errors.example/errorManagement/v1.0";

    int feignConnectTimeOutMillis = 10000;
    int feignReadTimeoutMillis = 60000;
    /**
     * Keys are method names; after the post-construct step, every interface method name has an
     * entry.
     */
    Map<String, RetryOperation> retry = new LinkedHashMap<String, RetryOperation>();

    public String getUrl() { 
        return url;
    }
    public void setUrl(String url) { 
        this.url = url; 
    }

    public int getFeignConnectTimeOutMillis() { return feignConnectTimeOutMillis; }
    public void setFeignConnectTimeOutMillis(int feignConnectTimeOutMillis) { this.feignConnectTimeOutMillis = feignConnectTimeOutMillis; }

    public int getFeignReadTimeoutMillis() { return feignReadTimeoutMillis; }
    public void setFeignReadTimeoutMillis(int feignReadTimeoutMillis) { this.feignReadTimeoutMillis = feignReadTimeoutMillis; }
    
    public Map<String, RetryOperation> getRetry() { return retry; }
    public void setRetry(Map<String, RetryOperation> retry) { this.retry = retry; }
    
    /**
     * Returns null for a name with no entry, which includes any name that is not an API method.
     */
    public RetryOperation getRetryConfig(String operation) {
        return retry.get(operation);
    }
    
    public static class RetryOperation {
    	boolean enabled = true;
    	int maxAttempts = 4;
    	RetryBackoff backoff = new RetryBackoff();
        List<Class<? extends Exception>> includeExceptions = new ArrayList<Class<? extends Exception>>();
        List<Class<? extends Exception>> excludeExceptions = new ArrayList<Class<? extends Exception>>();
        /**
         * A default of false means exceptions matching neither list are not retried.
         */
        BinaryExceptionClassifier exClassifier = new BinaryExceptionClassifier(false);

        {
            // Causes are inspected too, so a network exception wrapped inside another exception
            // still matches.
            exClassifier.setTraverseCauses(true);
        }

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public RetryBackoff getBackoff() { return backoff; }
        public void setBackoff(RetryBackoff backoff) { this.backoff = backoff; }
        
        public int getMaxAttempts() { return maxAttempts; }
        public void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }

        public List<Class<? extends Exception>> getIncludeExceptions() { return includeExceptions; }
        public void setIncludeExceptions(List<Class<? extends Exception>> incExps) { this.includeExceptions = incExps; }

        public List<Class<? extends Exception>> getExcludeExceptions() { return excludeExceptions; }
        public void setExcludeExceptions(List<Class<? extends Exception>> exExps) { this.excludeExceptions = exExps; }

        /**
         * The map is rebuilt on each call, and excludes are added after includes, so a class in
         * both lists maps to FALSE. A class listed twice in one list makes Collectors.toMap throw
         * IllegalStateException. Matching covers subclasses: with SocketException included, a
         * ConnectException classifies as true.
         */
        public boolean shouldRetry(Throwable t) {
            Map<Class<? extends Throwable>, Boolean> exMap = includeExceptions.stream()
                .collect(Collectors.toMap(item -> item, value -> Boolean.TRUE));
            exMap.putAll(excludeExceptions.stream()
                .collect(Collectors.toMap(item -> item, value -> Boolean.FALSE)));
            
            this.exClassifier.setTypeMap(exMap);
            return this.exClassifier.classify(t);
        }
    }
    
    /**
     * Defaults are a 100 ms start, a multiplier of 3 and a 3000 ms cap; multiplied out that gives
     * 100, 300, 900, 2700 and then 3000.
     */
    public static class RetryBackoff {
        long initial = 100L; 
        long maxDelay = 3000L;
        double multiplier = 3.0;
        
        public long getInitial() { return initial; }
        public void setInitial(long initial) { this.initial = initial; }
        public long getMaxDelay() { return maxDelay; }
        public void setMaxDelay(long maxDelay) { this.maxDelay = maxDelay; }
        public double getMultiplier() { return multiplier; }
        public void setMultiplier(double multiplier) { this.multiplier = multiplier; }
         
    }
    
    /**
     * Runs after property binding, so it adjusts user-supplied entries as well as adding the
     * missing ones.
     */
    @PostConstruct
    private void afterPropertySet() {
        Map<String, RetryOperation> defaultRetries = new HashMap<String, RetryOperation>();
        
        Method[] methods = ErrormanagementServiceApi.class.getMethods();
        // Raw list of the four network exceptions used when nothing else is configured.
        List defaultExceptions = Arrays.asList(new Class[] {ConnectException.class, SocketException.class, TimeoutException.class, SocketTimeoutException.class});
        for (Method m : methods) { 
        	// Lookup is by name only, so overloaded methods share one configuration entry.
        	RetryOperation operRetry = retry.get(m.getName());
        	if (operRetry == null) {
        		operRetry = new RetryOperation();
        		// New entries are collected separately and merged into retry after the loop.
        		defaultRetries.put(m.getName(),operRetry);
        	}
        	// A disabled operation still makes one attempt, so callers run the call exactly once.
        	if (!operRetry.isEnabled()) {
        		operRetry.setMaxAttempts(1);
        	}
        	// Zero or negative values are clamped; for example, maxAttempts 0 becomes 1.
        	if (operRetry.getMaxAttempts() < 1) {
        		operRetry.setMaxAttempts(1);
        	}
            List<Class<? extends Exception>> inExps = operRetry.getIncludeExceptions();
        	// An explicit include list is kept as given, and no defaults are added to it.
        	if (inExps.isEmpty()) {
                // With only excludes configured, the includes become the defaults minus the
                // excludes; excluding SocketTimeoutException leaves ConnectException,
                // SocketException and TimeoutException.
                if (!operRetry.getExcludeExceptions().isEmpty()) {
                    for (Object ex : defaultExceptions) {
                        if (!operRetry.getExcludeExceptions().contains(ex)) {
                            inExps.add((Class<? extends Exception>)ex);
                        }
                    }

                } else {
                    // nothing configured take the default
                    inExps.addAll(defaultExceptions);
                }
            }
        }

        // Adds the generated entries while leaving configured ones untouched.
        if (!defaultRetries.isEmpty()) {
            retry.putAll(defaultRetries);
        }
    }
}
