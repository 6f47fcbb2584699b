package com.mellano.msbase.resource.datafencing.validation.impl;

import com.mellano.msb.wrapper.IABAC;
import com.mellano.msbase.resource.datafencing.detectcsr.CsrManagement;
import com.mellano.msbase.resource.datafencing.properties.CsrRolesProperties;
import com.mellano.msbase.resource.datafencing.properties.SalesChannelProperties;
import com.mellano.msbase.resource.datafencing.validation.ICsrVerification;
import com.mellano.msbase.resource.datafencing.validation.IRetrieveCustomerInformation;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class CsrVerification implements ICsrVerification {
	private static final Logger LOGGER = LoggerFactory.getLogger(CsrVerification.class);
	@Inject
	public IRetrieveCustomerInformation customerInformation;
	@Inject
	public SalesChannelProperties salesChannelProperties;
	private static final String ROLES = "roles";
	@Inject
	public CsrRolesProperties csrRolesProperties;
	@Inject
	public CsrManagement detectCsr;
	@Inject
	private Optional<IABAC> abac;

	/**
	 * This method checks if the user is CSR or not. If CSR roles are configured, the user's roles are checked against them.
	 * If not, the user's sales channel is checked against the configured assisted channels.
	 */
	@Override
	public Boolean isCsr() {
		// Configured CSR roles take priority over sales channels. The channel check is used only
		// when the role list is null or empty.
		if (isCsrRolesConfigured()) {
			// When the ABAC wrapper is present, roles are checked through it instead of through
			// the roles entry of the customer information.
			if(abac.isPresent()) {
				LOGGER.debug("Checking from Cache if user is CSR");
				return abac.get().isInRole(csrRolesProperties.getCsrRoles());
			}
			else {
				// The roles entry is cast unchecked to a list of strings.
				List<String> roles = (List<String>) customerInformation.getCustomerInformation().get(ROLES);
				return detectCsr.isAssistanceChannel(csrRolesProperties.getCsrRoles(), roles);
			}
		} else {
			return checkSalesChannel();
		}
	}


	@Override
	public Boolean isAssistedUser(){
		return customerInformation.isAssistedUser();
	}


	/**
	 * This method checks if the user's sales channel is one of the configured assisted channels
	 */
	private boolean checkSalesChannel() {
		// With no assisted channels configured, nobody counts as a CSR by channel.
		if (CollectionUtils.isEmpty(salesChannelProperties.getAssistedChannels())) {
			return false;
		}
		// Matching ignores case. A null channel entry or a missing user sales channel never
		// matches.
		return salesChannelProperties.getAssistedChannels().stream().anyMatch(assistedChannel -> assistedChannel != null
				&& customerInformation != null && customerInformation.getSalesChannel() != null
				&& StringUtils.equalsIgnoreCase(assistedChannel, customerInformation.getSalesChannel()));
	}

	/**
	 * This method checks if the roles are configured in property file
	 */
	private boolean isCsrRolesConfigured() {
		return!CollectionUtils.isEmpty(csrRolesProperties.getCsrRoles());
	}
}
