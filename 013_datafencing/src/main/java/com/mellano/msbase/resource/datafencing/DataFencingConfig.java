/*
 * Spring configuration that registers the data-fencing beans: the AspectJ aspect that wraps
 * execute calls, plus validators, verifications, helpers, property holders, a customer-retriever
 * map and a placeholder configurer. Every bean except the aspect and the configurer is a plain new
 * instance, and its dependencies are left to injection inside its own class. Bean names come from
 * the name attribute or else the method name, and some are matched elsewhere by qualifier, so
 * renaming either can break injection. @EnableConfigurationProperties turns on property binding
 * for any of these classes annotated to receive it.
 */
package com.mellano.msbase.resource.datafencing;

import com.mellano.msbase.resource.datafencing.detectcsr.CsrManagement;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomer;
import com.mellano.msbase.resource.datafencing.helper.AnonymousInformation;
import com.mellano.msbase.resource.datafencing.helper.IAnonymousInformation;
import com.mellano.msbase.resource.datafencing.properties.AnonymousProperties;
import com.mellano.msbase.resource.datafencing.properties.CommonProperties;
import com.mellano.msbase.resource.datafencing.properties.CsrRolesProperties;
import com.mellano.msbase.resource.datafencing.properties.CustomizationProperties;
import com.mellano.msbase.resource.datafencing.properties.SalesChannelProperties;
import com.mellano.msbase.resource.datafencing.validation.IAnonymousValidator;
import com.mellano.msbase.resource.datafencing.validation.IAssistedChannelValidator;
import com.mellano.msbase.resource.datafencing.validation.ICsrVerification;
import com.mellano.msbase.resource.datafencing.validation.ICustomerValidator;
import com.mellano.msbase.resource.datafencing.validation.IDataFencing;
import com.mellano.msbase.resource.datafencing.validation.IInternalVerification;
import com.mellano.msbase.resource.datafencing.validation.IRetrieveCustomerInformation;
import com.mellano.msbase.resource.datafencing.validation.impl.AnonymousValidator;
import com.mellano.msbase.resource.datafencing.validation.impl.AssistedChannelValidator;
import com.mellano.msbase.resource.datafencing.validation.impl.CsrVerification;
import com.mellano.msbase.resource.datafencing.validation.impl.CustomerValidator;
import com.mellano.msbase.resource.datafencing.validation.impl.CustomerValidatorHelper;
import com.mellano.msbase.resource.datafencing.validation.impl.DataFencing;
import com.mellano.msbase.resource.datafencing.validation.impl.InternalVerification;
import com.mellano.msbase.resource.datafencing.validation.impl.RetrieveCustomerInformation;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.Aspects;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * This class represents the Data Fencing Configuration.
 *
 */
@Configuration
@EnableConfigurationProperties
public class DataFencingConfig {

	/**
	 * Data fencing aspect.
	 *
	 * @return DataFencingAspect
	 */
	@Bean
	public DataFencingAspect dataFencingAspect() {
		// AspectJ creates the aspect when the code is woven, and aspectOf returns that singleton.
		// Spring therefore registers and injects the same instance that intercepts calls, which
		// fills its DataFencingList field. Without weaving, aspectOf throws NoAspectBoundException
		// and context startup fails.
		return Aspects.aspectOf(DataFencingAspect.class);
	}

	/**
	 * Customer validator.
	 *
	 * @return CustomerValidator
	 */
	@Bean(name = "CustomerIDValidator")
	public ICustomerValidator customerValidator() {
		// The bean is named CustomerIDValidator, not customerValidator, and the same applies to
		// every bean given a name attribute.
		return new CustomerValidator();
	}

	/**
	 * Anonymous validator.
	 *
	 * @return AnonymousValidator
	 */
	@Bean(name = "AnonymousValidator")
	public IAnonymousValidator anonymousValidator() {
		return new AnonymousValidator();
	}

	/**
	 * Assisted channel validator.
	 *
	 * @return AssistedChannelValidator
	 */
	@Bean(name = "AssistedChannelValidator")
	public IAssistedChannelValidator assistedChannelValidator() {
		return new AssistedChannelValidator();
	}

	@Bean(name = "DataFencingList")
	public IDataFencing dataFencing(){
		return new DataFencing();
	}


	/**
	 * With no name attribute, the bean is called dataFencingHelper after the method, not after the
	 * CustomerValidatorHelper class.
	 */
	@Bean
	public CustomerValidatorHelper dataFencingHelper(){
		return new CustomerValidatorHelper();
	}

	/**
	 * Anonymous information.
	 *
	 * @return AnonymousInformation
	 */
	@Bean
	public IAnonymousInformation anonymousInformation() {
		return new AnonymousInformation();
	}

	/**
	 * Csr verification.
	 *
	 * @return CsrVerification
	 */
	@Bean
	public ICsrVerification csrVerification() {
		return new CsrVerification();
	}

	/**
	 * Internal verification.
	 *
	 * @return InternalVerification
	 */
	@Bean
	public IInternalVerification internalVerification() {
		return new InternalVerification();
	}


	/**
	 * Data Fencing Properties.
	 *
	 * @return SalesChannelProperties
	 */
	@Bean
	public SalesChannelProperties dataFencingProperties() {
		// Registered as dataFencingProperties although its type is SalesChannelProperties, so
		// lookups by name must use the method name.
		return new SalesChannelProperties();
	}

	/**
	 * detect csr.
	 *
	 * @return CsrManagement
	 */
	@Bean
	public CsrManagement detectCsr() {
		// The bean is named detectCsr, and CsrManagement holds no state: it matches CSR roles
		// against customer roles on each call.
		return new CsrManagement();
	}


	/**
	 * Csr roles properties.
	 *
	 * @return CsrRolesProperties
	 */
	@Bean
	public CsrRolesProperties csrRolesProperties() {
		return new CsrRolesProperties();
	}

	/**
	 * Customization properties.
	 *
	 * @return CustomizationProperties
	 */
	@Bean
	public CustomizationProperties customizationProperties() {
		return new CustomizationProperties();
	}

	/**
	 * Common properties.
	 *
	 * @return CommonProperties
	 */
	@Bean
	public CommonProperties commonProperties() {
		return new CommonProperties();
	}

	/**
	 * Anonymous properties.
	 *
	 * @return anonymousProperties
	 */
	@Bean
	public AnonymousProperties anonymousProperties() {
		return new AnonymousProperties();
	}

	@Bean
	public IRetrieveCustomerInformation retrieveCustomerInformation() {
		return new RetrieveCustomerInformation();
	}

	/**
	 * Empty map of customer retrievers keyed by entity class.
	 * 
	 * @return Map<Class, IRetrieveCustomer>
	 */
	@Bean(name = IDataFencingConsts.RETRIEVE_CUSTOMER_MAP_BEAN_NAME)
	public Map<Class, IRetrieveCustomer> retrieveCustomerMap() {
		// Starts empty and mutable, so any retrievers are put into it after creation. Its name is
		// taken from IDataFencingConsts, so lookups by that constant resolve to this instance.
		return new HashMap<>();
	}


	/**
	 * Placeholder configurer that ignores unresolvable placeholders.
	 * 
	 * @return PropertySourcesPlaceholderConfigurer
	 */
	@Bean
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {

		// Static so that Spring can create this BeanFactoryPostProcessor early, before the
		// configuration class itself is instantiated and without forcing early creation of the
		// other beans here.
		final PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer = new PropertySourcesPlaceholderConfigurer();
		// An unresolved ${...} placeholder is left as literal text instead of aborting context
		// startup.
		propertySourcesPlaceholderConfigurer.setIgnoreUnresolvablePlaceholders(true);
		return propertySourcesPlaceholderConfigurer;
	}

}
