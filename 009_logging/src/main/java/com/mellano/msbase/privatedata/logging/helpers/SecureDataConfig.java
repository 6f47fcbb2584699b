/*
 * Holds one key's masking settings: the rule object that SDLMaskingFactory applies, a masking
 * algorithm name, and a logging flag that starts true.
 */
package com.mellano.msbase.privatedata.logging.helpers;

import com.mellano.msbase.privatedata.logging.maskers.BaseMasker;
import com.mellano.msbase.privatedata.logging.maskers.DefaultMasker;

/**
 * @brief This class is for getting configuration data includes how to mask and
 *        log every field
 * 
 */
public class SecureDataConfig {

    private String key;

    private boolean logging = true;

    private BaseMasker rule = null;
    
    private String maskingAlgorithm;

    public String getMaskingAlgorithm() {
		return maskingAlgorithm;
	}

	public void setMaskingAlgorithm(String maskingAlgorithm) {
		this.maskingAlgorithm = maskingAlgorithm;
	}

	public SecureDataConfig(final String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // String.valueOf prints an unset rule as null, and each string ends with a newline.
        return "[key=" + key + ", maskingAlgorithm=" + maskingAlgorithm
                + ", rule=" + String.valueOf(rule) + " ]\n";
    }

    public String getKey() {
        return key;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /**
     * Installs a DefaultMasker when no rule is set, so this never returns null and later calls
     * return that same instance.
     */
    public BaseMasker getRule() {
        if (rule == null) {
            rule = new DefaultMasker();
        }
        return rule;
    }

    public void setRule(BaseMasker rule) {
        this.rule = rule;
    }

    public boolean isLogging() {
        return logging;
    }

}
