package com.mellano.msbase.resource.filter.response.data;

import java.util.List;
import java.util.Map;

/**
 * Mutable state handed between the parse, prepare, model-building and mandatory-attribute steps
 * while one response is filtered.
 */
public class JsonPathContext {

    // The response object to be filtered
    private Object response;

    // The filtered model of the response
    private Object modelResponse;

    // The json path that the client sent
    private String jsonPath;

    // The json representation of the original response
    private String jsonResponse;

    // Whether the response is an array of objects
    private Boolean isArrayResponse;

    private JsonPathParserInfo jsonPathParserInfo;

    // Path info for the attributes to be visited in the filtering
    private Map<String, JsonPathInfo> jsonPathInfo;

    // The class of the response object, or of its elements when the response is an array
    private Class<?> modelType;

    // The size of the response array, 0 when the response is not an array
    private int arraySize;

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public Object getModelResponse() {
        return modelResponse;
    }

    public void setModelResponse(Object modelResponse) {
        this.modelResponse = modelResponse;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    public String getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(String jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    public Boolean isArrayResponse() {
        return isArrayResponse;
    }

    /**
     * Call this after setResponse, because modelType and arraySize are derived from the current
     * response. When true, the response must be a non-empty List, and its first element's class is
     * taken as the type of every element. For example, a List of three Customer objects gives
     * modelType Customer and arraySize 3.
     */
    public void setArrayResponse(Boolean arrayResponse) {
        isArrayResponse = arrayResponse;
        this.modelType = arrayResponse ? ((List)this.response).get(0).getClass() : this.response.getClass();
        this.arraySize = arrayResponse ? ((List)this.response).size() : 0;
    }

    public JsonPathParserInfo getJsonPathParserInfo() {
        return jsonPathParserInfo;
    }

    public void setJsonPathParserInfo(JsonPathParserInfo jsonPathParserInfo) {
        this.jsonPathParserInfo = jsonPathParserInfo;
    }

    public Map<String, JsonPathInfo> getJsonPathInfo() {
        return jsonPathInfo;
    }

    public void setJsonPathInfo(Map<String, JsonPathInfo> jsonPathInfo) {
        this.jsonPathInfo = jsonPathInfo;
    }

    public Class<?> getModelType() {
        return modelType;
    }

    /**
     * Replaces the type derived in setArrayResponse; a later setArrayResponse call derives it
     * again.
     */
    public void setModelType(Class<?> modelType) {
        this.modelType = modelType;
    }

    public int getArraySize() {
        return arraySize;
    }

    public void setArraySize(int arraySize) {
        this.arraySize = arraySize;
    }

}
