package com.mellano.msbase.persistence.couchbase.transaction;

/**
 * One element of a deprecated transaction mutation.
 */
@Deprecated(forRemoval = true)
public class MSBMutationElement {
}
