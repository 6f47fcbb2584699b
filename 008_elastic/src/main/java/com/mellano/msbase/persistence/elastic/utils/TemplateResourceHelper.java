/*
 * Loads JSON query templates from the classpath folder fnd-templates once, when the class is
 * initialized, and exposes each one as a string constant. getResource opens each resource through
 * ElasticQuery's class loader, and toString joins its lines without separators.
 */
package com.mellano.msbase.persistence.elastic.utils;

import com.mellano.msbase.persistence.elastic.implementation.ElasticQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * helper class for access templates.
 */
public class TemplateResourceHelper {
    private static final String templates = "fnd-templates";

    private TemplateResourceHelper() {
        // No object
    }

    /**
     * These are set in declaration order during class initialization; an IOException is turned
     * into ElasticSearchException, which makes that initialization fail.
     */
    public static final String QUERY_TEMPLATE = getResource(templates + "/fndElasticQuery.json");
    public static final String NESTED_TEMPLATE = getResource(templates + "/fndElasticNested.json");
    public static final String PRIMITIVE_TEMPLATE = getResource(templates + "/fndElasticPrimitive.json");
    public static final String PRIMITIVE_FUZZY_TEMPLATE = getResource(templates + "/fndElasticFuzzyQuery.json");
    public static final String RANGE_TEMPLATE = getResource(templates + "/fndElasticRange.json");
    public static final String OR_TEMPLATE = getResource(templates + "/fndElasticOr.json");
    public static final String AND_TEMPLATE = getResource(templates + "/fndElasticAnd.json");
    public static final String NOT_TEMPLATE = getResource(templates + "/fndElasticNot.json");
    public static final String QUERY_TEMPLATE_AGGREGATIONS_MAX = getResource(templates + "/fndElasticQueryAggregationsMax.json");
    public static final String UPDATE_WRAPPER_TEMPLATE = getResource(templates + "/fndUpdateWrapper.json");

    private static String getResource(String resource) {
        try (InputStream inputStream = ElasticQuery.class.getClassLoader().getResourceAsStream(resource)) {
            return toString(inputStream);
        } catch (IOException ex) {
            throw new ElasticSearchException("Can't load resource" + resource, ex);
        }
    }

    private static String toString(InputStream inputStream) throws IOException {
        // No charset is given, so the platform default charset decodes the file.
        InputStreamReader isReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(isReader);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine strips line terminators and none are added back; for example, the lines {
            // and "a":1} become {"a":1}.
            sb.append(line);
        }
        return sb.toString();
    }
}
