/*
 * Holds string constants shared by the Elastic implementation classes: response keys, query clause
 * kinds, dollar-prefixed tokens and document field names. The private constructor keeps the class
 * from being instantiated.
 */
package com.mellano.msbase.persistence.elastic.utils;

/**
 * Bunch of data used troughout the Elastic implementation classes.
 */
public class Constants {

    private Constants() {
    }

    /**
     * Keys used when reading JSON responses, such as whether a document was found and the hit
     * totals.
     */
    public static final String FOUND = "found";
    public static final String HITS = "hits";
    public static final String TOTAL = "total";
    public static final String VALUE = "value";
    public static final String AGGS = "aggregations";
    public static final String AGGS_VALUE = "aggregations_value";

    /**
     * Names of Elasticsearch query clause types.
     */
    public static final String TERM = "term";
    public static final String MATCH = "match";
    public static final String WILDCARD = "wildcard";
    public static final String REGEXP = "regexp";
    public static final String FUZZY = "fuzzy";

    /**
     * Text of an empty JSON object.
     */
    public static final String EMPTY_RESPONSE = "{}";
    public static final String CONDITIONS = "$CONDITIONS";
    public static final String FIELD = "$FIELD";
    public static final String ID = "id";
    public static final String TYPE = "_type";
    public static final String U = "_";
    public static final String VERSION = "version";
    public static final String PATH_TO_ROOT = "pathToRoot";
    public static final String ROOT_ID = "rootId";
    public static final String SOURCE = "_source";
    public static final String INDEX = "index";
}
