/*
 * Decides whether a message DTO belongs to this environment. In shared-buckets mode, read from
 * PLATFORM_COUCHBASE_SHARING_MODE, the DTO's Env-ID Kafka header must equal PLATFORM_ENV_ID; in
 * any other mode every DTO matches.
 */
package com.mellano.msbase.persistence.couchbase.utils;

import com.mellano.msbase.persistence.couchbase.dataconsistency.dto.IResourceMessageDtoContainer;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SharedBackingServicesUtility {
  private static final Logger LOGGER = LoggerFactory.getLogger(SharedBackingServicesUtility.class);

  public static final String PLATFORM_ENV_ID = "PLATFORM_ENV_ID";
  public static final String ENV_ID_HEADER = "Env-ID";
  public static final String PLATFORM_COUCHBASE_SHARING_MODE = "PLATFORM_COUCHBASE_SHARING_MODE";
  public static final String SHARED_BUCKETS_MODE = "shared-buckets";

  /**
   * Static-only helper that is not instantiated.
   */
  private SharedBackingServicesUtility() {}

  public static <T> boolean isPrefixHeaderMatching(T dto) {
    String couchbaseSharingMode = System.getenv(PLATFORM_COUCHBASE_SHARING_MODE);
    if (StringUtils.hasLength(couchbaseSharingMode)
        && couchbaseSharingMode.equals(SHARED_BUCKETS_MODE)) {
      String environmentId = System.getenv(PLATFORM_ENV_ID);
      // In shared mode the DTO must be an IResourceMessageDtoContainer, or this cast throws
      // ClassCastException.
      Map<String, Object> headers = ((IResourceMessageDtoContainer) dto).getKafkaHeaders();
      LOGGER.debug(
          "Platform Couchbase env sharing mode:'{}', env id:'{}'",
          couchbaseSharingMode,
          environmentId);

      // Missing headers, an empty environment id or a different header value all give false.
      if (null == headers) return false;
      else if (StringUtils.hasLength(environmentId)
          && environmentId.equals(headers.get(ENV_ID_HEADER))) return true;
    } else return true;
    return false;
  }
}
