/*
 * Indexes every injected IPolicyExecution by the string its getPolicyControl returns, and answers
 * lookups from that map. The map is filled once in createPolicyExecutions after injection. Before
 * that runs, or for an unknown control, getPolicyExecution returns null.
 */
package com.mellano.msbase.resource.policy.execution;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyExecutionFactory implements IPolicyExecutionFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(PolicyExecutionFactory.class);
	
	private final Map<String, IPolicyExecution> policyExecutionMap = new HashMap<>();

	/**
	 * Optional lets the container start with no implementations; an absent or empty set leaves the
	 * map empty.
	 */
	@Inject private Optional<Set<IPolicyExecution>> policyExecutions;

	@Override
	public IPolicyExecution getPolicyExecution(String policyControl) {
		return this.policyExecutionMap.get(policyControl);
	}

	@PostConstruct
	private void createPolicyExecutions() {
		if (policyExecutions.isPresent() && !CollectionUtils.isEmpty(policyExecutions.get())) {
			for (IPolicyExecution exec : policyExecutions.get()) {
				LOGGER.debug("Found policy execution implementation \"{}\" for policy control \"{}\"", exec.getClass().getName(), exec.getPolicyControl());
				// Executions that report the same control overwrite each other, so the set's
				// iteration order decides which one is kept.
				this.policyExecutionMap.put(exec.getPolicyControl(), exec);
			}
		}
	}
}
