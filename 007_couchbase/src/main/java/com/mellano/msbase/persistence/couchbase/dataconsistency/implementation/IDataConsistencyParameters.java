/*
 * Carries the settings a data-consistency provider receives: the consistency mode, headers and
 * forwarded headers, plus three accessors that are deprecated for removal.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msb.repository.interfaces.dataconsistency.DataConsistencyMode;

import java.util.Map;

interface IDataConsistencyParameters {

  DataConsistencyMode getMode();

  Map<String, Object> getHeaders();

  Map<String, String> getForwardedHeaders();

  @Deprecated(since = "6.11.0", forRemoval = true)
  String getSecurityToken();

  @Deprecated(since = "6.11.0", forRemoval = true)
  boolean isMinimal();

  @Deprecated(since = "6.11.0", forRemoval = true)
  boolean removeEvents();
}
