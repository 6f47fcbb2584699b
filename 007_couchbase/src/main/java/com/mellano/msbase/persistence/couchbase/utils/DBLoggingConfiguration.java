/*
 * Holds the Couchbase logging switch and a map from long operation descriptions to string flags,
 * which LoggingUtil consults for each operation.
 */
package com.mellano.msbase.persistence.couchbase.utils;

import java.util.Map;

public class DBLoggingConfiguration
{
    private boolean couchbaseEnabled;
    private Map<String,String> couchbaseOperations;
    
	public DBLoggingConfiguration(boolean couchbaseEnabled, Map<String, String> couchbaseOperations)
    {
        this.couchbaseEnabled = couchbaseEnabled;
        this.couchbaseOperations = couchbaseOperations;
    
    }
	
	/**
	 * Leaves logging disabled and sets no operations map.
	 */
	public DBLoggingConfiguration() { couchbaseEnabled = false; }
	
	public boolean getCouchbaseEnabled()
	{
	    return this.couchbaseEnabled;
	}
	
	public boolean isOperationEnabled(String operation)
	{
	    if(operation == null)
	        return false;
	    if(couchbaseOperations.isEmpty())
            return false;

	    // An absent operation gives null, which Boolean.valueOf turns into false; only "true", in
	    // any letter case, enables an operation.
	    return isTrue(couchbaseOperations.get(operation));
		
	}
	
	public boolean isTrue(String value) {
		Boolean b = Boolean.valueOf(value);
		
		if (b == null)
			b = false;
		return b.booleanValue();
	}
	
	public Map<String,String> getCouchbaseOperations()
	{
	    return this.couchbaseOperations;
	}
}
