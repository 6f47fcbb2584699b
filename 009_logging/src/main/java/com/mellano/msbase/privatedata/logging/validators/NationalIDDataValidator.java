/*
 * Builds a NationalIDDataMasker from a list of name/value entries for configuration entries whose
 * algorithm is "NationalIDDataMasker". Only maskingMode and maskWithCharacter are read, without
 * regard to case; other names are ignored.
 */
package com.mellano.msbase.privatedata.logging.validators;

import com.mellano.msbase.privatedata.logging.maskers.BaseMasker;
import com.mellano.msbase.privatedata.logging.maskers.NationalIDDataMasker;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

/**
 * This class populates the NationalIDDataMasker
 * 
 *
 */
public class NationalIDDataValidator {
	
	public BaseMasker validate(JsonNode idConf) {
		NationalIDDataMasker masker = new NationalIDDataMasker();
		
		if(null != idConf) {
            for (final Iterator<JsonNode> iterator = idConf.elements(); iterator.hasNext();) {
                final JsonNode currentNode = iterator.next();
                // Quote characters from the JSON text are stripped, so "*" becomes *. An entry
                // missing name or value throws NullPointerException.
                final String confName = currentNode.get("name").toString().replaceAll("\"", "");
                final String confValue = currentNode.get("value").toString().replaceAll("\"", "");

                if("maskingMode".equalsIgnoreCase(confName)) {
                	masker.setMaskingMode(confValue);
                } else if("maskWithCharacter".equalsIgnoreCase(confName)) {
                	// An empty value makes charAt(0) throw; only the first character is kept, so
                	// "**" gives *.
                	masker.setMaskWithCharacter(confValue.charAt(0));
                }
                
            }
        }
		
		return masker;
	}

}
