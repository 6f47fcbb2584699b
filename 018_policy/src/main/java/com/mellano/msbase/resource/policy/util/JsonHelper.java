package com.mellano.msbase.resource.policy.util;

import com.mellano.msbase.resource.policy.exceptions.PolicyEnforcementWrapperException;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

/**
 * The {@link JsonHelper} provides handy methods for JSON parsers manipulations.
 */
public class JsonHelper implements IJsonHelper {

    /**
     * Selects every element of a root-level array.
     */
    public static final String JSON_ROOT_ARRAY_PREFIX = "$[*]";

    public static final String PATCH_PATH_PREFIX = "/";

    public static final String PATCH_PATH = "path";

    public static final String PATCH_QUERY_PREFIX = "?";

    private static final String JSON_ROOT = "$";

    private static final String JSON_PATH_SEPERATOR = ".";

    private static final String JSON_DEEP_SCAN = "..";

    private static final String JSON_ADD_TO_END_OF_ARRAY = "-";

    private static final String PATCH_VALUE = "value";

    private static final String PATCH_PATH_BACKSLASH = "\\";

    private static final String PATCH_PATH_QUERY_PARAM_DELIMITER = "&";

    private static final String PATCH_PATH_QUERY_PARAM_VALUE_DELIMITER = "=";

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonHelper.class);

    /**
     * Reads always return a list, even for a definite path, so results can be treated as List.
     */
    private static final Configuration jsonPathConfiguration = Configuration.builder()
            .options(Option.ALWAYS_RETURN_LIST).build();

    @Inject
    private ObjectMapper objectMapper;

    /**
     * Gets the paths from a json document context and return a list of match
     * the specified jsonPath or an empty list if the jsonPath not found in context.
     * If no paths matched the jsonPath an empty list will be returned.
     *
     * @param documentContext The document context to look for the path
     * @param path            The path to look for
     * @return A list of match path or an empty list if not found
     */
    @Override
    public List<Object> getMatchedJsonPathInContext(DocumentContext documentContext, String path) {
        // This list is immutable, so callers must not add to the result when nothing matched.
        List<Object> restrictedField = Collections.emptyList();

        if (documentContext != null) {
            try {
                restrictedField = documentContext.read(path);
            } catch (PathNotFoundException pathNotFoundException) {
                LOGGER.debug("JSON path: {} not found in context", path);
            }
        }

        return restrictedField;
    }

    /**
     * Returns {@link DocumentContext} for each request.
     * In case of request above json object will be returned.
     * In case of patch a patch request {@link DocumentContext} will be created for each patch.
     *
     * @param requestBody       The request json
     * @param requestHttpMethod The http method for the request
     * @return The document context for the request/patch.
     */
    @Override
    public List<DocumentContext> getJsonContextForRequest(String requestBody, String requestHttpMethod) {
        List<DocumentContext> documentContext = new ArrayList<>();

        // A blank or null body gives an empty list, not a context holding null.
        if (StringUtils.isBlank(requestBody)) {
            return  documentContext;
        }

        DocumentContext reqDocCtx = parse(requestBody);

        // A PATCH body is read as a root array of patch operations; each element must be a Map
        // holding "path" and "value".
        if (HttpMethod.PATCH.matches(requestHttpMethod)) {
            List<?> allPatches = getMatchedJsonPathInContext(reqDocCtx, JSON_ROOT_ARRAY_PREFIX);
            for (Object patchObj : allPatches) {
                // Null contexts are skipped, so the list may be shorter than the number of
                // patches.
                CollectionUtils.addIgnoreNull(documentContext, getPatchContextForPatch((Map)patchObj));
            }
        } else {
            documentContext.add(reqDocCtx);
        }

        return documentContext;
    }

    /**
     * Parses a JSON String and returns a DocumentContext.
     * Performing a JSON path read on a returned DocumentContext
     * will always return a list.
     *
     * @param jsonString The JSON string
     * @return A new DocumentContext
     */
    @Override
    public DocumentContext parse(String jsonString) {
        return JsonPath.using(jsonPathConfiguration).parse(jsonString);
    }

    /**
     * Create and returns a {@link DocumentContext} for a single patch and returns it.
     *
     * @param patchRequest The patch which context should be created
     * @return A context for the specific patch request
     */
    @Override
    public DocumentContext getPatchContextForPatch(Map<String, Object> patchRequest) {
        DocumentContext patchContext = null;
        // Query parameters are dropped before the path is used as a JSON pointer, e.g.
        // "/subscribers/1?x=y" becomes "/subscribers/1".
        String patchPath = normalizePatchPath((String)patchRequest.get(PATCH_PATH), true);
        ObjectNode node = objectMapper.createObjectNode();

        try {
            // Rebuilds the patch as a document, e.g. path "/subscriber/name" with value "x" gives
            // {"subscriber":{"name":"x"}}.
            setJsonPatchValue(node, JsonPointer.compile(patchPath), objectMapper.valueToTree(patchRequest.get(PATCH_VALUE)));
            patchContext = parse(objectMapper.writeValueAsString(node));
        } catch (PolicyEnforcementWrapperException e) {
            LOGGER.error("Failed parsing patch request.", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Failed parsing patch request.", e);
            throw new PolicyEnforcementWrapperException("Unable to parse the PATCH request for the path: " + patchPath, null);
        }

        return patchContext;
    }

    /**
     * Set a value into JSONPatch node.
     *
     * @param node  The object to updated
     * @param pointer   The patch path which with the location of the data
     * @param value The data to set into JSONPatch
     */
    private void setJsonPatchValue(ObjectNode node, JsonPointer pointer, JsonNode value) {
        // head() of a single-segment pointer is the empty pointer, and node.at() of that is the
        // root, which is never missing; this ends the recursion.
        JsonPointer parentPointer = pointer.head();
        // The location of the parent which the value to be set on.
        JsonNode targetNode = node.at(parentPointer);
        // The node property name which the value should be set.
        String fieldName = pointer.last().getMatchingProperty();

        // The created parent is the same instance attached to the tree, so setting the value on it
        // below updates the root. For "/items/0" on an empty root, "items" becomes an array
        // because "0" is an index segment.
        if (targetNode.isMissingNode()) {
            // The parent node does not exist, so create a parent node.
            targetNode = isJsonArrayPathSegment(fieldName) ? objectMapper.createArrayNode() : objectMapper.createObjectNode();
            // Add the new generated parent to the root node.
            setJsonPatchValue(node, parentPointer, targetNode);
        }

        if (targetNode.isArray()) {
            ArrayNode arrayNode = (ArrayNode)targetNode;
            // The value is appended to the array, whatever index the path segment names.
            arrayNode.add(value);
        } else if (targetNode.isObject()) {
            ((ObjectNode)targetNode).set(fieldName, value);
        } else {
            throw new PolicyEnforcementWrapperException("Unable to parse the PATCH request for the JSON node: " + targetNode.asText(), null);
        }
    }

    /**
     * Checks if a path segment is JSON array path segment.
     * A path will be considered as json array segment in case the format is
     * an array index or add-to-end-of-array marker.
     *
     * @param pathSegment The path segment to be evaluated
     * @return {@code true} if the path segment is array path segment, otherwise return {@code false}
     */
    @Override
    public boolean isJsonArrayPathSegment(String pathSegment) {
        // isNumeric accepts digits only, so "-1" is not an array segment but "-" is.
        return StringUtils.isNotBlank(pathSegment)
                && (StringUtils.isNumeric(pathSegment) || JSON_ADD_TO_END_OF_ARRAY.equals(pathSegment));
    }

    /**
     * Normalizes patchPath to ensure consistent comparison
     * Converts back slash to forward slash(if present),
     * Ensures leading forward slash
     * Optionally remove query parameters
     *
     * @param patchPath the path to be normalized
     * @param ignoreQueryParams boolean argument if true will ignore query parameters
     * @return the normalized path string
     */
    @Override
    public String normalizePatchPath(String patchPath, boolean ignoreQueryParams) {
        String normalizedPath = patchPath == null ? "" : patchPath;
        if (!StringUtils.isBlank(normalizedPath)) {
            // Backslashes are replaced before the prefix check, so "\a" becomes "/a" rather than
            // "/\a".
            normalizedPath = normalizedPath.replace(PATCH_PATH_BACKSLASH, PATCH_PATH_PREFIX);
            if (!normalizedPath.startsWith(PATCH_PATH_PREFIX)) {
                normalizedPath = PATCH_PATH_PREFIX + normalizedPath;
            }
            if (ignoreQueryParams) {
                // Everything from the first "?" is dropped, e.g. "a\b?x=1" becomes "/a/b".
                int queryParamIndex = normalizedPath.indexOf(PATCH_QUERY_PREFIX);
                if (queryParamIndex != -1) {
                    normalizedPath = normalizedPath.substring(0, queryParamIndex);
                }
            }
        }
        return normalizedPath;
    }

    /**
     * Parse patchPath to extract query parameters
     *
     * @param patchPath the patch path containing query parameters, example "/subscribers/12345?query_type=debtperiod"
     * @return the query parameters map
     */
    @Override
    public Map<String, String> getPatchPathQueryParameters(String patchPath) {
        Map<String, String> queryParams = new HashMap<>();
        // A null path or one without "?" gives an empty map.
        String query = StringUtils.substringAfter(patchPath, PATCH_QUERY_PREFIX);
        if (StringUtils.isBlank(query)) {
            return queryParams;
        }
        for (String param : query.split(PATCH_PATH_QUERY_PARAM_DELIMITER)) {
            // Only "key=value" pairs with exactly one "=" are kept; "a", "a=" and "a=b=c" are
            // dropped. A repeated key keeps its last value. For example "?q=d&x" gives {q=d}.
            String[] keyVal = param.split(PATCH_PATH_QUERY_PARAM_VALUE_DELIMITER);
            if (keyVal.length == 2) {
                queryParams.put(keyVal[0], keyVal[1]);
            }
        }
        return queryParams;
    }

    /**
     * Iterates over all restricted fields {@code restrictedJsonPath}
     * and delete all occurrences of the existing fields from the response object.
     *
     * @param responseObject The response body which all occurrences will be removed.
     * @param restrictedJsonPaths   A restrictedJsonPaths which the response object fields should be removed.
     * @return A response object without the policy restricted fields.
     */
    @Override
    public Object deletePathsInObject(Object responseObject, List<String> restrictedJsonPaths) {
        Object filteredResponse = responseObject;

        // Nothing to remove, so the original instance is returned unchanged; otherwise a new
        // instance is built below.
        if (responseObject == null || CollectionUtils.isEmpty(restrictedJsonPaths)
                || (responseObject instanceof List && ((List) responseObject).isEmpty())) {
            return filteredResponse;
        }

        boolean isArrayResponse = responseObject instanceof List;
        // The element type is taken from the first element, and every element is read back as that
        // class.
        Class<?> responseType = isArrayResponse ? ((List) responseObject).get(0).getClass() : responseObject.getClass();

        try {
            DocumentContext jsonObject = parse(objectMapper.writeValueAsString(responseObject));

            for (String restrictedJsonPath : restrictedJsonPaths) {
                if (StringUtils.isBlank(restrictedJsonPath)) {
                    continue;
                }

                LOGGER.debug("Policy enforcement: The following JSON path will be removed from the response, if found: {}", restrictedJsonPath);
                // A path that cannot be deleted is only logged; serialization failures throw
                // below.
                deletePath(jsonObject, restrictedJsonPath, isArrayResponse);
            }

            if (isArrayResponse) {
                // Reads into an array of the element type because a generic List would come back
                // as maps.
                Object[] objects = (Object[]) objectMapper.readValue(jsonObject.jsonString(), Array.newInstance(responseType, 0).getClass());
                filteredResponse = Arrays.asList(objects);
            } else {
                filteredResponse = objectMapper.readValue(jsonObject.jsonString(), responseType);
            }

        } catch (Exception e) {
            LOGGER.error("Failed removing restricted fields from response. Restricted fields: {}", restrictedJsonPaths, e);
            throw new PolicyEnforcementWrapperException("Unable to remove restricted fields from the response.", null);
        }

        return filteredResponse;
    }

    /**
     * Checked if JSON path has deep scan format.
     *
     * @param jsonPath The JSON path to be checked.
     * @param logError Whether to log an error when a deep scan format is found.
     * @return {@code true} if the JSON path has deep scan format, otherwise return {@code false}
     */
    @Override
    public boolean isDeepScanPath(String jsonPath, boolean logError) {
        // Any ".." in the path counts, wherever it appears.
        boolean isDeepScan = !StringUtils.isBlank(jsonPath) && jsonPath.contains(JSON_DEEP_SCAN);

        if (isDeepScan && logError) {
            LOGGER.error("Policy enforcement cannot identify the fields if deep scan format is used in JSON path. "
                    + "Found deep scan format in JSON path: {}", jsonPath);
        }

        return isDeepScan;
    }

    /**
     * Removed a path in JSON object.
     *
     * @param jsonObject The object to be updated
     * @param jsonPath The path to remove from object
     * @param isArray Defined if it root array object
     */
    private void deletePath(DocumentContext jsonObject, String jsonPath, boolean isArray) {
        String jsonPathToCompile = jsonPath;

        // A path without the root gets one, e.g. "name" becomes "$.name".
        if (!jsonPath.startsWith(JSON_ROOT)) {
            jsonPathToCompile = JSON_ROOT.concat(JSON_PATH_SEPERATOR).concat(jsonPath);
        }

        // For an array response, "$.name" becomes "$[*].name" so the field is removed from every
        // element. Deep-scan paths already reach all elements and are left as they are.
        if (isArray && !isDeepScanPath(jsonPathToCompile, false) && !jsonPathToCompile.startsWith(JSON_ROOT_ARRAY_PREFIX)) {
            jsonPathToCompile = JSON_ROOT_ARRAY_PREFIX + jsonPathToCompile.substring(JSON_ROOT.length());
        }

        try {
            jsonObject.delete(JsonPath.compile(jsonPathToCompile));
        } catch (Exception exception) {
            LOGGER.warn("Policy enforcement tried to remove the restricted path \"{}\" from the response, but the path was not found. "
                    + "This could happen either if the provided path is wrong OR if the provided path is an optional field and does not exist in the response",
                    jsonPath, exception);
        }
    }
}
