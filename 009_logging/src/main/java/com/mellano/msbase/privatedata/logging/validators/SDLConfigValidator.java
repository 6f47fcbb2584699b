package com.mellano.msbase.privatedata.logging.validators;

import com.mellano.msbase.privatedata.logging.helpers.SecureDataConfig;
import com.mellano.msbase.privatedata.logging.maskers.BaseMasker;
import com.mellano.msbase.privatedata.logging.maskers.DefaultMasker;
import com.mellano.msbase.privatedata.logging.maskers.HashValueMasker;
import com.mellano.msbase.privatedata.logging.maskers.NoMasker;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class validates the secure data configuration file, and creates a mapping.
 * 
 *
 */
public class SDLConfigValidator  implements ISDLConfigValidator {
	
	//member
	Map<String, SecureDataConfig> configMap = new HashMap<>();
	
	//key final
	public static final String KEY_CONFIGURATION = "configuration";
	public static final String KEY_ID = "id";
	public static final String KEY_MASKING_ALGORITHM = "maskingAlgorithm";
	public static final String KEY_CHILDREN = "children";
	
	//masking algorithm final
	public static final String PII = "PII";
    public static final String PCI = "PCI";
    public static final String NPI = "NPI";
    public static final String SPI = "SPI";

    //masker final
    public static final String NO_MASKING_STR = "NoMasking";
    public static final String EMAIL_ADDRESS_MASKER_STR = "EmailAddressDataMasker";
    public static final String NATIONAL_ID_MASKER_STR = "NationalIDDataMasker";
    public static final String CREDIT_CARD_MASKER_NUMBER_STR = "CreditCardNumberMasker";
    public static final String FRONT_DATA_MASKER_STR = "FrontDataMasker";
    public static final String BACK_DATA_MASKER_STR = "BackDataMasker";
    public static final String HASH_VALUE_MASKER_STR = "HashValueMasker";
	
	/**
	 * This method reads the secure data configuration file according to the rules of the validator.
	 * 
	 * @param json - json node of the configuration file
	 * @return mapping of the configuration file
	 */	
	@Override
	public Map<String, SecureDataConfig> validateAndParse(JsonNode json) {
		// Results build up in configMap across calls on the same instance. A null node returns
		// whatever the map already holds.
		if(null != json) {
			convertToMap(json, "");
		}
		return configMap;
	}
	
	/**
	 * This method parse recursively the configuration file and populate the configuration object as a configuration
	 * file and store in a map object for easy access
	 * 
	 * @param json - recursive json configuration node
	 * @param key - unique key of the configuration element. every element id separates with ":"
	 */
	private void convertToMap(JsonNode json, String key) {
		// Keys are ids joined by ":". For example, child "email" under "customer" is stored as
		// "customer:email", and its grandchildren as "customer:email:x".
		if(!"".equals(key)){
			key += ":";
		}
		
		for(Iterator<JsonNode> iterator = json.elements(); iterator.hasNext();) {
			//current json node
			JsonNode conf = iterator.next();
			
			// BUilD SecureDataConfig
			SecureDataConfig sdConf =
					new SecureDataConfig
					(conf.get(KEY_ID).toString().replace("\"",""));
			
			// validate masking Algorithm field
			String maskAlg = validateMaskingAlgorithm(conf.get(KEY_MASKING_ALGORITHM), key.replace("\"",""));
			// Stored as the node's JSON text with its quotes, for example "\"FrontDataMasker\"".
			// getMaskingRule strips the quotes before matching.
			sdConf.setMaskingAlgorithm(maskAlg);
			// get BaseMasker according to the configuration element (json node structure)
			sdConf.setRule(getMaskingRule(maskAlg, conf.get(KEY_CONFIGURATION)));
			sdConf.setLogging(true);
			
			// maps keys inside children to unique keys
			String id = (key + conf.get(KEY_ID).toString()).replace("\"", "");
			// A repeated full id overwrites the earlier entry.
			configMap.put(id, sdConf);
			
			
			//check if there is further children, if yes, recursively call the method again with the node children.
			if(null != conf.get(KEY_CHILDREN)) {
				// The parent is stored before recursing, so children that have no maskingAlgorithm
				// can inherit the parent's. The key passed down still contains quotes, which are
				// removed wherever it is used.
				convertToMap(conf.get(KEY_CHILDREN), key + conf.get(KEY_ID).toString());
			}
		}
	}
	
	/**
	 * This method populate the right exact configuration object (hard coded).
	 * 
	 * @param maskAlg - string name of the configuration class
	 * @param algConf - json configuration of the masking algorithm, may be null
	 * @return maskingAlgorithm
	 */
	private BaseMasker getMaskingRule(String maskAlg, JsonNode algConf) {
		if(isEmpty(maskAlg)) {
			return new DefaultMasker();
		}
		
		// Names are compared case-insensitively. Anything unrecognised, including the text "null",
		// gets a DefaultMasker.
		maskAlg = maskAlg.replace("\"","");
		
		//hard coded masking configuration
		if(FRONT_DATA_MASKER_STR.equalsIgnoreCase(maskAlg)) {
			return new FrontDataValidator().validate(algConf);
		} else if(BACK_DATA_MASKER_STR.equalsIgnoreCase(maskAlg)) {
			return new BackDataValidator().validate(algConf);
		} else if(CREDIT_CARD_MASKER_NUMBER_STR.equalsIgnoreCase(maskAlg)) {
			return new CreditCardNumberValidator().validate(algConf);
		} else if(NATIONAL_ID_MASKER_STR.equalsIgnoreCase(maskAlg)) {
			return new NationalIDDataValidator().validate(algConf);
		} else if(EMAIL_ADDRESS_MASKER_STR.equalsIgnoreCase(maskAlg)) {
			return new EmailAddressValidator().validate(algConf);
		} else if(NO_MASKING_STR.equalsIgnoreCase(maskAlg)) {
			return new NoMasker();
		} else if(HASH_VALUE_MASKER_STR.equalsIgnoreCase(maskAlg)) {
		    return new HashValueMasker();
		}
		
		//if non of the above given, set a default to be replaced by entire value.
		return new DefaultMasker();
	}	
    
	/**
	 * This method verifies if the masking algorithm is present in the json node. 
	 * If the json node is not present, it takes the name of the masking configuration from 
	 * the parent. If there is no parent, the string "null" is returned.
	 * 
	 * @param maskingAlgorithm - json node of the masking algorithm
	 * @param key - the unique key of the current config element (it is a unique id)
	 * @return name of the masking algorithm
	 */
	private String validateMaskingAlgorithm(JsonNode maskingAlgorithm, String key) {
		// Drops the trailing ":" to find the parent entry, which the caller has already stored.
		// For example, key "customer:" looks up "customer".
		if(null == maskingAlgorithm && !isEmpty(key))
			return configMap.get(key.substring(0, key.length() -1)).getMaskingAlgorithm();
		
		// When the node is missing at the top level, this returns the text "null". Otherwise it
		// returns the node's JSON text, quotes included.
		return String.valueOf(maskingAlgorithm);
	}

	private boolean isEmpty(String str) {
		return null == str || "".equals(str);
	}
}
