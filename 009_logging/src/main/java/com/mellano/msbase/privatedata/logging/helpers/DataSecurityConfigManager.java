/*
 * Holds one static map from field key to SecureDataConfig. loadConfiguration replaces the whole
 * map reference, and getMaskingConfiguration reads from it, returning null for an unknown key.
 */
package com.mellano.msbase.privatedata.logging.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * This class wraps the SecureDataConfig instances, keyed by field key.
 *
 */
public class DataSecurityConfigManager {

	private DataSecurityConfigManager() {
	}

	private static Map<String, SecureDataConfig> configMap = new HashMap<>();

	public static synchronized void loadConfiguration(Map<String, SecureDataConfig> configurationMap) {
		configMap = configurationMap;
	}

	public static SecureDataConfig getMaskingConfiguration(final String key) {
		SecureDataConfig config = null;
		// If loadConfiguration was given a null map, lookups return null here.
		if (null != configMap) {
			config = configMap.get(key);
		}
		return config;
	}
}
