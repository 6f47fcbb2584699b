// Stand-in: part of the Elasticsearch server stand-in: evaluates the query forms 008's templates produce.
package com.mellano.stubs.servers.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in evaluation of the Elasticsearch query DSL on one stored document, for the Elasticsearch
 * stand-in server. There is no mapping: every string is a keyword for term, wildcard, regexp, fuzzy
 * and range (exact, case-sensitive), while match compares lower-cased word tokens (any token).
 * Numbers compare by value. A field holding an array matches when any element matches; objects in
 * arrays are flattened as Elasticsearch does, except under a nested query, which tests each object
 * on its own. Supported: term, match, wildcard, regexp, fuzzy, range, nested and
 * bool (must, should, must_not); anything else is rejected.
 */
final class ElasticsearchQueries {

    private static final Pattern TOKEN_SPLIT = Pattern.compile("[^\\p{L}\\p{N}]+");

    private ElasticsearchQueries() {
    }

    static boolean matches(JsonNode query, JsonNode source) {
        return matches(query, source, Collections.emptyMap());
    }

    /**
     * The values of a dotted field path, arrays flattened; missing and null values are left out.
     */
    static List<JsonNode> values(JsonNode source, String path) {
        List<JsonNode> current = List.of(source);
        for (String segment : path.split("\\.")) {
            List<JsonNode> next = new ArrayList<>();
            for (JsonNode node : current) {
                addFlattened(node.get(segment), next);
            }
            current = next;
        }
        return current;
    }

    private static void addFlattened(JsonNode node, List<JsonNode> into) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return;
        }
        if (node.isArray()) {
            node.forEach(element -> addFlattened(element, into));
        } else {
            into.add(node);
        }
    }

    /**
     * @param scopes nested paths bound to the one object a nested query is testing
     */
    private static boolean matches(JsonNode query, JsonNode source, Map<String, JsonNode> scopes) {
        if (query == null || query.isEmpty()) {
            return true;
        }
        if (query.size() != 1) {
            throw new IllegalArgumentException("query malformed, expected one query kind in " + query);
        }
        Map.Entry<String, JsonNode> kind = query.fields().next();
        JsonNode body = kind.getValue();
        switch (kind.getKey()) {
            case "bool":
                return bool(body, source, scopes);
            case "nested":
                return nested(body, source, scopes);
            case "range":
                return field(body, source, scopes, (v, spec) -> range(v, spec));
            case "term":
                // Term, match, wildcard and regexp read only the short form {"field": value}; the
                // object form with a value or query key, which Elasticsearch accepts, is read here
                // as empty text, so term compares against an empty string and match finds no
                // tokens.
                return field(body, source, scopes, ElasticsearchQueries::equal);
            case "match":
                return field(body, source, scopes, ElasticsearchQueries::match);
            case "wildcard":
                return field(body, source, scopes, ElasticsearchQueries::wildcard);
            case "regexp":
                // The pattern is a Java regular expression matched against the whole value, not
                // the Lucene regular expression syntax Elasticsearch uses, so some patterns behave
                // differently.
                return field(body, source, scopes, (v, spec) -> v.asText().matches(spec.asText()));
            case "fuzzy":
                return field(body, source, scopes, ElasticsearchQueries::fuzzy);
            default:
                throw new IllegalArgumentException("unknown query [" + kind.getKey() + "]");
        }
    }

    private interface ValueTest {
        boolean test(JsonNode value, JsonNode spec);
    }

    /**
     * Leaf query of the form {"field": spec}: true when any value of the field passes the test.
     */
    private static boolean field(JsonNode body, JsonNode source, Map<String, JsonNode> scopes, ValueTest test) {
        if (body == null || body.size() != 1) {
            throw new IllegalArgumentException("query malformed, expected one field in " + body);
        }
        Map.Entry<String, JsonNode> field = body.fields().next();
        for (JsonNode value : scopedValues(source, field.getKey(), scopes)) {
            if (test.test(value, field.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static List<JsonNode> scopedValues(JsonNode source, String path, Map<String, JsonNode> scopes) {
        String best = null;
        for (String scope : scopes.keySet()) {
            if (path.startsWith(scope + ".") && (best == null || scope.length() > best.length())) {
                best = scope;
            }
        }
        return best == null ? values(source, path) : values(scopes.get(best), path.substring(best.length() + 1));
    }

    private static boolean bool(JsonNode body, JsonNode source, Map<String, JsonNode> scopes) {
        // Only must, should and must_not are read; filter clauses and minimum_should_match are
        // ignored, so a bool holding only filter matches every document, unlike Elasticsearch.
        List<JsonNode> must = clauses(body, "must");
        List<JsonNode> should = clauses(body, "should");
        for (JsonNode clause : must) {
            if (!matches(clause, source, scopes)) {
                return false;
            }
        }
        for (JsonNode clause : clauses(body, "must_not")) {
            if (matches(clause, source, scopes)) {
                return false;
            }
        }
        if (should.isEmpty() || !must.isEmpty()) {
            return true;
        }
        for (JsonNode clause : should) {
            if (matches(clause, source, scopes)) {
                return true;
            }
        }
        return false;
    }

    private static List<JsonNode> clauses(JsonNode body, String occur) {
        List<JsonNode> list = new ArrayList<>();
        body.path(occur).forEach(list::add);
        return list;
    }

    /**
     * Any path is accepted here, while Elasticsearch requires the path to be mapped with the
     * nested type.
     */
    private static boolean nested(JsonNode body, JsonNode source, Map<String, JsonNode> scopes) {
        String path = body.path("path").asText();
        if (path.isEmpty() || !body.has("query")) {
            throw new IllegalArgumentException("[nested] requires 'path' and 'query'");
        }
        for (JsonNode object : scopedValues(source, path, scopes)) {
            Map<String, JsonNode> inner = new HashMap<>(scopes);
            inner.put(path, object);
            if (matches(body.get("query"), source, inner)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(JsonNode value, JsonNode expected) {
        if (value.isNumber() && (expected.isNumber() || isNumeric(expected.asText()))) {
            return new BigDecimal(value.asText()).compareTo(new BigDecimal(expected.asText())) == 0;
        }
        return value.asText().equals(expected.asText());
    }

    private static boolean match(JsonNode value, JsonNode query) {
        if (value.isNumber() || value.isBoolean()) {
            return equal(value, query);
        }
        Set<String> tokens = tokens(value.asText());
        return tokens(query.asText()).stream().anyMatch(tokens::contains);
    }

    private static Set<String> tokens(String text) {
        return Arrays.stream(TOKEN_SPLIT.split(text.toLowerCase(Locale.ROOT))).filter(t -> !t.isEmpty()).collect(Collectors.toSet());
    }

    private static boolean wildcard(JsonNode value, JsonNode pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.asText().toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return value.asText().matches(regex.toString());
    }

    private static boolean range(JsonNode value, JsonNode bounds) {
        Iterator<Map.Entry<String, JsonNode>> it = bounds.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> bound = it.next();
            int cmp = compare(value, bound.getValue());
            boolean ok;
            switch (bound.getKey()) {
                case "gt": ok = cmp > 0; break;
                case "gte": ok = cmp >= 0; break;
                case "lt": ok = cmp < 0; break;
                case "lte": ok = cmp <= 0; break;
                // Only the four bounds are accepted; Elasticsearch also takes options such as
                // format and boost in the range body, which throw here. Strings, dates among them,
                // compare character by character rather than as parsed dates.
                default: throw new IllegalArgumentException("[range] query does not support [" + bound.getKey() + "]");
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static int compare(JsonNode value, JsonNode bound) {
        if (value.isNumber() && isNumeric(bound.asText())) {
            return new BigDecimal(value.asText()).compareTo(new BigDecimal(bound.asText()));
        }
        return value.asText().compareTo(bound.asText());
    }

    private static boolean isNumeric(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Edit distance (with transpositions) within the fuzziness of {"value","fuzziness"}: a number,
     * or AUTO (0 edits up to 2 characters, 1 up to 5, else 2).
     */
    private static boolean fuzzy(JsonNode value, JsonNode spec) {
        String term = spec.get("value").asText();
        String fuzziness = spec.path("fuzziness").asText();
        int allowed;
        if (fuzziness.toUpperCase(Locale.ROOT).startsWith("AUTO")) {
            allowed = term.length() <= 2 ? 0 : term.length() <= 5 ? 1 : 2;
        } else {
            allowed = Integer.parseInt(fuzziness);
        }
        return distance(value.asText(), term) <= allowed;
    }

    private static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            for (int j = 0; j <= b.length(); j++) {
                if (i == 0 || j == 0) {
                    d[i][j] = i + j;
                    continue;
                }
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[a.length()][b.length()];
    }
}
