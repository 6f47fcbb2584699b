package com.mellano.msbase.persistence.couchbase.transaction;

/**
 * A transaction of the deprecated transaction handler.
 */
@Deprecated(forRemoval = true)
public class MSBTransaction {
}
