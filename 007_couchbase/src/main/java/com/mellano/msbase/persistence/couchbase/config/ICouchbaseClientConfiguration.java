/*
 * Lets the implementation choose whether the reactive Couchbase client is used.
 */
package com.mellano.msbase.persistence.couchbase.config;

public interface ICouchbaseClientConfiguration
{
    boolean shouldUseReactiveClient();
}
