package com.mellano.msbase.privatedata.logging.validators;

import com.mellano.msbase.privatedata.logging.helpers.SecureDataConfig;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * This interface handles the secure data configuration file.
 * To create your own custom validator, please implement this interface in your custom class
 * 
 *
 */
public interface ISDLConfigValidator {
	/**
	 * This method reads the secure data configuration file according to the custom rules of the validator.
	 * 
	 * @param json - json node of the secure data configuration file
	 * @return mapping of the configuration file
	 */
	public Map<String, SecureDataConfig> validateAndParse(JsonNode json);
}
