/*
 * Contract for JSON helpers used in policy enforcement: JsonPath parsing and lookup, splitting
 * PATCH bodies into contexts, patch path handling and removing restricted paths from responses.
 */
package com.mellano.msbase.resource.policy.util;

import com.jayway.jsonpath.DocumentContext;

import java.util.List;
import java.util.Map;

/**
 * The {@link IJsonHelper} is a helper class for {@link JsonHelper} implementation.
 */
public interface IJsonHelper {

   DocumentContext parse(String jsonString);

   List<Object> getMatchedJsonPathInContext(DocumentContext documentContext, String path);

   /**
    * JsonHelper returns one context per PATCH entry and one context for the whole body otherwise;
    * a blank body gives an empty list.
    */
   List<DocumentContext> getJsonContextForRequest(String requestBody, String requestHttpMethod);

   String normalizePatchPath(String patchPath, boolean ignoreQueryParams);

   Map<String, String> getPatchPathQueryParameters(String patchPath);

   DocumentContext getPatchContextForPatch(Map<String, Object> patchRequest);

   Object deletePathsInObject(Object responseObject, List<String> restrictedJsonPaths);

   boolean isDeepScanPath(String jsonPath, boolean logError);

   boolean isJsonArrayPathSegment(String pathSegment);
}
