/*
 * Writes debug logs for Couchbase operations described by DBL objects. log checks the
 * configuration switch and the logger's debug level, maps the DBL's short code to a long
 * description through the map built in initMap, and asks DBLoggingConfiguration whether that
 * description is enabled. writeToLog picks a line with the query, with the key, or with neither.
 * Each line names the first caller outside the persistence.couchbase package, found by walking the
 * stack.
 */
package com.mellano.msbase.persistence.couchbase.utils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class LoggingUtil {
	/**
	 * Maps the short operation codes carried in DBL to the descriptions used as keys in the
	 * configuration's operation map.
	 */
	Map<String, String> map = new HashMap<String, String>();
	
	/**
	 * Bounds of the stack frames scanned by getMethod; frames below 3 belong to the stack walk and
	 * this class.
	 */
	public static final int METHOD_UPPER = 20;
	public static final int METHOD_LOWER = 3;
	
	private DBLoggingConfiguration dbLoggingConfiguration;
	
	public static final String COUCHBASE = "cb";
	
	public static final String PERSISTENCE_COUCHBASE = "com.mellano.msbase.persistence.couchbase";
	
	public static final String EMPTY_STRING = "";
	
    private static final Logger logger = LoggerFactory.getLogger(LoggingUtil.class);
    
	public LoggingUtil(DBLoggingConfiguration dbLoggingConfiguration) 
	{
		this.dbLoggingConfiguration = dbLoggingConfiguration;
		initMap();
	}
	
	private void initMap()
	{
		//CB
        map.put("b", "insert");
        map.put("d", "insert sub doc");
        map.put("f", "insert with parent key");
        map.put("i", "update");
        map.put("k", "delete");
        map.put("m", "upsert");
        map.put("o", "delete by key");
        map.put("aa", "flush");
        map.put("q", "get");
        map.put("w", "get by IKey");
        map.put("yy", "get by parent key");
        map.put("ha", "get locked");
        map.put("hb", "unlock");
        map.put("hc", "query");
        map.put("he", "mutate");
        map.put("hg", "query and get");
        map.put("hl", "get raw object");
        map.put("ups","upsert (low level)");
        map.put("upd","update (low level)");
        map.put("unl","unlock (low level)");
        map.put("ins","insert (low level)");
        map.put("getLocked","get locked (low level)");
        map.put("get","get (low level)");
        map.put("deleteByKey","delete by key (low level)");
        map.put("delete","delete (low level)");
	}
	
	public void setDbLoggingConfiguration(DBLoggingConfiguration dbLoggingConfiguration)
	{
		this.dbLoggingConfiguration = dbLoggingConfiguration;
	}
	
	public void log(DBL dblLogParameters) {
		if(!dbLoggingConfiguration.getCouchbaseEnabled()) return;
		
		if(logger.isDebugEnabled()) {
			if(isCBOperationEnabled(dblLogParameters)) {
				writeToLog(dblLogParameters);
			}
		}
	}
	
	protected void writeToLog(DBL dblLogParameters) {

		// A non-empty query wins over the key, so a DBL with both logs only the query.
		if(!StringUtils.isEmpty(dblLogParameters.getQuery())) {
			logger.debug("op:{} cnt:{} ln:{} m:{} b:{} qry:{} db:{} ",
					dblLogParameters.getOperation(),
					dblLogParameters.getCount(),
					dblLogParameters.getOperationLength(),
					getMethod(),
					dblLogParameters.getBucketName(),
					dblLogParameters.getQuery(),
					COUCHBASE
					);

		} else

		if(!StringUtils.isEmpty(dblLogParameters.getKey())) {
			logger.debug("op:{} cnt:{} ln:{} m:{} b:{} k:{} db:{} ",
					dblLogParameters.getOperation(),
					dblLogParameters.getCount(),
					dblLogParameters.getOperationLength(),
					getMethod(),
					dblLogParameters.getBucketName(),
					dblLogParameters.getKey(),
					COUCHBASE
					);

		}else
		{
			// Logged at info level, but reached only after log has seen debug enabled.
			logger.info("op:{} cnt:{} ln:{} m:{} b:{} db:{} ",
					dblLogParameters.getOperation(),
					dblLogParameters.getCount(),
					dblLogParameters.getOperationLength(),
					getMethod(),
					dblLogParameters.getBucketName(),
					COUCHBASE
					);
		}
	
}
	/**
	 * Skips log's own switch check, but isCBOperationEnabled repeats it, so a disabled
	 * configuration still logs nothing.
	 */
	public void logThread(DBL dblLogParameters) {
		if(logger.isDebugEnabled()) {
			if(isCBOperationEnabled(dblLogParameters)) {
				logger.info("threads op:{} cnt:{} m:{}",
						dblLogParameters.getOperation(),
						dblLogParameters.getCount(),
						getMethod()
						);
			}
		}
	}
	
	private boolean isCBOperationEnabled(DBL dblLogParameters) {
		String longTerm = getLongTermFromShortTerm(dblLogParameters.getOperation());
		if(dbLoggingConfiguration.getCouchbaseEnabled() && dbLoggingConfiguration.isOperationEnabled(longTerm)) {
			return true;
		}
		else
			return false;
	}
	
	private String getLongTermFromShortTerm(String shortTerm) {
		// Unknown codes map to the empty string, which is enabled only if the configuration's map
		// has an empty key set to true.
		return map.getOrDefault(shortTerm, "");			
	}
	
	private String getMethod() {
		final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		String method = EMPTY_STRING;
		
		// Keeps the last frame seen and stops at the first class outside the package, so a service
		// calling into persistence.couchbase is the one reported. If every frame up to index 19 is
		// inside the package, the deepest frame examined is returned.
		for(int i = METHOD_LOWER; i < METHOD_UPPER; i++) {
			if(stackTraceElements.length > i) {
				method = stackTraceElements[i].getClassName() + "."+ stackTraceElements[i].getMethodName();
				if(!stackTraceElements[i].getClassName().contains(PERSISTENCE_COUCHBASE)) {
					break;
				}
			}
		}
		
	    return method;
	}




}
