/*
 * Lazily creates one process-wide CouchbaseSequentialIdGenerator and hands the same instance to
 * every caller.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.utils.CouchbaseSequentialIdGenerator;

/**
 * Creates and returns IdGenerator
 */
public class IdGeneratorFactory {

  private static CouchbaseSequentialIdGenerator sequentialIdGenerator = null;

  public static CouchbaseSequentialIdGenerator initGenerator(
      CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {

    // The lock makes sure only one generator is created under concurrent first calls. Only the
    // first caller's operation fields are used, and later arguments are ignored.
    synchronized (CouchbaseSequentialIdGenerator.class) {
      if (sequentialIdGenerator == null) {
        sequentialIdGenerator = new CouchbaseSequentialIdGenerator(couchbaseAsyncOperationFields);
      }
    }

    return sequentialIdGenerator;
  }
}
