/*
 * Provides one shared IMaskingProvider that finds the masking rule for a colon-separated key,
 * falling back to shorter parent keys. It applies the rule it finds, or DefaultMasker's default
 * when no key matches.
 */
package com.mellano.msbase.privatedata.logging.helpers;

import com.mellano.msbase.privatedata.logging.maskers.DefaultMasker;
import com.mellano.msbase.privatedata.logging.maskers.exceptions.MaskingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Masking factory
 *
 */
public class SDLMaskingFactory  implements IMaskingCatagory {

	private static final Logger LOGGER = LoggerFactory.getLogger(SDLMaskingFactory.class);

	private static final SDLMaskingFactory INST = new SDLMaskingFactory();

	/**
	 * Get SDLMaskingFactory instance
	 *
	 * @return SDLMaskingFactory
	 */
	public static SDLMaskingFactory getInstance() {
		return INST;
	}

	private IMaskingProvider provider = new IMaskingProvider() {
		@Override
		public String mask(String key, final Object value) {
			String returnVal = "";
			SecureDataConfig maskingConfiguration = null;
			try {
				// Look up the key, then its parent keys by dropping the last ':' segment
				do {
					maskingConfiguration = DataSecurityConfigManager.getMaskingConfiguration(key);
					if (null != maskingConfiguration) {
						returnVal = maskingConfiguration.getRule().mask(value);
						break;
					} else {
						// Example: 'a:b:c' is tried, then 'a:b'. The loop then stops because 'a'
						// has no colon, so 'a' itself is not looked up. A key with no colon is
						// tried once.
						int separatorIndex = key.lastIndexOf(':');
						if (separatorIndex < 0) {
							break;
						}
						key = key.substring(0, separatorIndex);
					}
				} while (key.contains(":"));
			} catch (MaskingException e) {
				// After a failed rule, returnVal stays empty and a config is set, so the method
				// returns an empty string rather than the default.
				LOGGER.info(String.format("Exception has been occurred while masking : %s", e));
			}
			// The default is used only when no config was found. An empty result from a found rule
			// is returned as it is.
			if ("".equals(returnVal) && null == maskingConfiguration) {
				return defaultMasker.getDefault(value);
			} else {
				return returnVal;
			}
		}
	};

	@Override
	public IMaskingProvider get() {
		return provider;
	}

	private DefaultMasker defaultMasker = new DefaultMasker();


}
