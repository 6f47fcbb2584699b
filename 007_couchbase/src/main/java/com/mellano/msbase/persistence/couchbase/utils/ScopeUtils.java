/*
 * Resolves the Couchbase collection to use for a pair of scope and collection names, either sync
 * or async, from a client or a bucket. Each getter returns the named collection when either name
 * differs from "_default", and the bucket's default collection when both are "_default".
 */
package com.mellano.msbase.persistence.couchbase.utils;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.CouchbaseClient;
import com.couchbase.client.java.AsyncCollection;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Collection;

public class ScopeUtils 
{
	public static AsyncCollection getAsyncCol(CouchbaseClient client, String scope, String collection)
	{
		if (isUsingScopeAndCollection(scope, collection))
		{
			return client.getBucket().async().scope(scope).collection(collection);
		}
		return client.getBucket().async().defaultCollection();
	}

	public static Collection getCol(Bucket bucket, String scope, String collection)
	{
		if (isUsingScopeAndCollection(scope, collection))
		{
			return bucket.scope(scope).collection(collection);
		}
		return bucket.defaultCollection();
	}

	public static Collection getSyncCol(CouchbaseClient client, String scope, String collection)
	{
		if (isUsingScopeAndCollection(scope, collection))
		{
			return client.getBucket().scope(scope).collection(collection);
		}
		return client.getBucket().defaultCollection();
	}

	public static Collection getSyncCol(Bucket bucket, String scope, String collection)
	{
		if (isUsingScopeAndCollection(scope, collection))
		{
			return bucket.scope(scope).collection(collection);
		}
		return bucket.defaultCollection();
	}
	
	public static boolean isUsingScopeAndCollection(String scope, String collection)
	{
		// Both arguments are dereferenced, so neither may be null here; for example, scope
		// "_default" with collection "orders" still counts as using scope and collection.
		return (!scope.equals("_default") || !collection.equals("_default"));
	}

    public static void validateScopeAndCollection(String scope, String collection) 
    {
        // Names longer than 30 characters are rejected, while null names pass this check.
        if(scope != null && scope.length() > 30)
            throw new CouchbaseAggregateException("scope can not be set to higher then 30 characters");
        if(collection != null && collection.length() > 30)
            throw new CouchbaseAggregateException("collection can not be set to higher then 30 characters");
    }

}
