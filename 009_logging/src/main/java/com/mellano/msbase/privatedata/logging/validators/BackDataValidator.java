/*
 * Builds a BackDataMasker from a list of name/value entries. SDLConfigValidator calls it for
 * entries whose algorithm is "BackDataMasker" and passes their configuration node. Only
 * startPosition and maskWithCharacter are read, matched without regard to case; other names are
 * ignored.
 */
package com.mellano.msbase.privatedata.logging.validators;

import com.mellano.msbase.privatedata.logging.maskers.BackDataMasker;
import com.mellano.msbase.privatedata.logging.maskers.BaseMasker;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

/**
 * This class populates the BackDataMasker
 * 
 *
 */
public class BackDataValidator {
	
	public BaseMasker validate(JsonNode ccConf) {
		BackDataMasker masker = new BackDataMasker();
		
		if(null != ccConf) {
            for (final Iterator<JsonNode> iterator = ccConf.elements(); iterator.hasNext();) {
                final JsonNode currentNode = iterator.next();
                // toString gives JSON text, so quotes are stripped: "*" becomes *, and the number
                // 4 becomes "4". A missing name or value throws NullPointerException.
                final String confName = currentNode.get("name").toString().replaceAll("\"", "");
                final String confValue = currentNode.get("value").toString().replaceAll("\"", "");

                if("startPosition".equalsIgnoreCase(confName)) {
                	// A non-numeric value throws NumberFormatException. If a name repeats, the
                	// last entry wins.
                	masker.setStartPosition(Integer.parseInt(confValue));
                } else if("maskWithCharacter".equalsIgnoreCase(confName)) {
                	masker.setMaskWithCharacter(confValue.charAt(0));
                }
                
            }
        }
		
		return masker;
	}

}
