package com.mellano.msbase.resource.patch.config;

import com.mellano.msbase.resource.patch.implementation.MapPatchElement;
import com.mellano.msbase.resource.patch.implementation.ObjectComparator;
import com.mellano.msbase.resource.patch.implementation.PatchCalculator;
import com.mellano.msbase.resource.patch.implementation.PatchResource;
import com.mellano.msbase.resource.patch.interfaces.IMapPatchElement;
import com.mellano.msbase.resource.patch.interfaces.IPatchCalculator;
import com.mellano.msbase.resource.patch.interfaces.IPatchResource;
import com.mellano.msbase.resource.patch.util.PatchUtil;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This class defines the beans required for resource patch implementation
 */
@Configuration
@EnableConfigurationProperties
public class MsbResourcePatchConfig {
	
	/**
	 * defines {@link PatchResource} bean
	 * 
	 * @return {@link IPatchResource}
	 */
	@Bean
	public IPatchResource dataPatchUtility() {
		// Field injection works only in container-managed beans, so this and the other beans must
		// stay here rather than be created with new.
		return new PatchResource();
	}
	
	/**
	 * defines {@link MapPatchElement} bean
	 * 
	 * @return {@link IMapPatchElement}
	 */
	@Bean
	public IMapPatchElement dataMapUtility() {
		return new MapPatchElement();
	}

	/**
	 * defines {@link PatchCalculator} bean
	 * 
	 * @return {@link IPatchCalculator}
	 */
	@Bean
	public IPatchCalculator patchCalculator() {
		return new PatchCalculator();
	}
	
	/**
	 * defines {@link PatchUtil} bean
	 * 
	 * @return {@link PatchUtil}
	 */
	@Bean
	public PatchUtil patchUtil() {
		// MapPatchElement and ObjectComparator receive this instance through their @Inject field;
		// outside Spring their patchUtil stays null.
		return new PatchUtil();
	}
	
	/**
	 * defines {@link ObjectComparator} bean
	 * 
	 * @return {@link ObjectComparator}
	 */
	@Bean
	public ObjectComparator objectComparator() {
		return new ObjectComparator();
	}

}
