/*
 * Carries one Couchbase operation's logging data to LoggingUtil: the short operation code looked
 * up in its map, a count, a length, the bucket, and an optional key or query that picks the log
 * line format.
 */
package com.mellano.msbase.persistence.couchbase.utils;

public class DBL {
	private String shortTerm;
	private int count;
	private long operationLength;
	private String bucketName;
	private String key;
	private String query;

	/**
	 * Returns the short code, not its long description.
	 */
	public String getOperation() {
		return this.shortTerm;
	}

	public int getCount() {
		return this.count;
	}

	public long getOperationLength() {
		return this.operationLength;
	}

	public String getBucketName() {
		return this.bucketName;
	}

	public String getKey() {
		return this.key;
	}
	
	 public String getQuery()
	    {
	        return this.query;
	    }

	public DBL(String shortTerm, int count, long operationLength, String bucketName, String key, String query) {
		this.shortTerm = shortTerm;
		this.count = count;
		this.operationLength = operationLength;
		this.bucketName = bucketName;
		this.key = key;
		this.query = query;
	}
}
