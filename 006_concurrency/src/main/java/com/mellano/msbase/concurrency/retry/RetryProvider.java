package com.mellano.msbase.concurrency.retry;

import com.mellano.msbase.concurrency.config.IRetriesConfigurationBundle;
import com.mellano.msbase.concurrency.config.RetryProviderConfiguration;
import com.mellano.msbase.concurrency.retry.interfaces.IRetryProvider;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * the base class for the interface based RetryProviders
 */
public class RetryProvider implements IRetryProvider, InitializingBean {

	/**
	 * the logger uses the runtime class, so subclasses log under their own name.
	 */
	Logger LOGGER = LoggerFactory.getLogger(this.getClass());
	
	/**
     * the name that cover the provider configuration
     */
    private String providerName;

    /**
     * the IRetryProvider internal configuration
     */
    private RetryProviderConfiguration conf;

    /**
     * the configuration bundle
     */
    @Inject
    private IRetriesConfigurationBundle  configurationBundle;

	public RetryProvider(String name) {
		providerName = name;
	}
	
    /***
     * after the RetryProvider has been populated by the spring context we perform the initialization by set the 
     * internal configuration of the RetryProvider to the one in the configuration bundle by the providerName;
     * failures are logged and leave the configuration unset
     */
    public void afterPropertiesSet(){
    	try {
			// a missing bundle or a failing lookup is caught here, so bean creation still succeeds
			// and conf stays null.
			conf = getConfigurationBundle().getProviderConfiguration(providerName);
		} catch (Exception ex) {
			LOGGER.error("afterPropertiesSet", ex);
		}
		
    }

	public IRetriesConfigurationBundle getConfigurationBundle() {
		return configurationBundle;
	}
	
	@Override
	public RetryProviderConfiguration getConf() {
		// null before afterPropertiesSet runs or when its lookup failed.
		return conf;
	}

	public String getProviderName() {
		return providerName;
	}
}
