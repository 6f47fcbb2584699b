// Stand-in for Couchbase Server's query service: runs the simple N1QL statements the parts and
// the example send (one keyspace, AND-ed conditions, LIMIT/OFFSET) by scanning the bucket.
package com.mellano.stubs.servers.couchbase;

import com.couchbase.mock.Bucket;
import com.couchbase.mock.memcached.Item;
import com.couchbase.mock.memcached.Storage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code SELECT [RAW] *|META().id|field[, field] [AS alias] FROM keyspace [WHERE cond AND cond]
 * [LIMIT n] [OFFSET m]}, where a condition is {@code expr IS [NOT] VALUED|MISSING|NULL} or
 * {@code expr =|!=|<>|LIKE value}; values are literals or {@code $1}/{@code $name} parameters.
 */
class N1qlScan {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*SELECT\\s+(RAW\\s+)?(.+?)\\s+FROM\\s+(\\S+)(?:\\s+(?:AS\\s+)?(?!WHERE\\b|LIMIT\\b|OFFSET\\b)(\\w+))?"
                    + "(?:\\s+WHERE\\s+(.+?))?(?:\\s+LIMIT\\s+(\\S+))?(?:\\s+OFFSET\\s+(\\S+))?\\s*;?\\s*");
    private static final Pattern IS = Pattern.compile("(?is)(.+?)\\s+IS\\s+(NOT\\s+)?(VALUED|MISSING|NULL)");
    private static final Pattern COMPARE = Pattern.compile("(?is)(.+?)\\s*(=|!=|<>|\\bLIKE\\b)\\s*(.+)");

    private final Bucket bucket;
    private final JsonNode query;

    N1qlScan(Bucket bucket, JsonNode query) {
        this.bucket = bucket;
        this.query = query;
    }

    ArrayNode run() {
        String statement = query.path("statement").asText();
        Matcher m = SELECT.matcher(statement);
        if (!m.matches()) {
            throw new IllegalArgumentException("statement not served by the stand-in: " + statement);
        }
        boolean raw = m.group(1) != null;
        String projection = m.group(2).trim();
        String keyspace = m.group(3).replace("default:", "");
        String alias = m.group(4);
        // Only the part before the first dot is checked against the bucket name, so any scope and
        // collection names in the keyspace are ignored here.
        if (!bucket.getName().equals(keyspace.split("\\.")[0].replace("`", ""))) {
            throw new IllegalArgumentException("keyspace not found: " + keyspace);
        }
        // Conditions are split only on AND; N1QL's OR gets no handling of its own here.
        List<String> conditions = m.group(5) == null ? List.of() : List.of(m.group(5).split("(?i)\\s+AND\\s+"));
        long limit = m.group(6) == null ? Long.MAX_VALUE : (long) value(m.group(6)).asDouble();
        long offset = m.group(7) == null ? 0 : (long) value(m.group(7)).asDouble();

        // Key order keeps answers stable between calls
        Map<String, JsonNode> documents = new TreeMap<>();
        long now = System.currentTimeMillis();
        // Every stored document is scanned without any primary or secondary index, whereas
        // Couchbase Server refuses a query that no index can serve.
        for (Item item : bucket.getMasterItems(Storage.StorageType.CACHE)) {
            if (item.getExpiryTimeInMillis() > 0 && item.getExpiryTimeInMillis() < now) {
                continue;
            }
            try {
                documents.put(item.getKeySpec().key, MAPPER.readTree(item.getValue()));
            } catch (Exception notJson) {
                // binary values are not queryable
            }
        }
        ArrayNode rows = MAPPER.createArrayNode();
        long skipped = 0;
        for (Map.Entry<String, JsonNode> doc : documents.entrySet()) {
            if (rows.size() >= limit) {
                break;
            }
            if (conditions.stream().allMatch(c -> matches(c, doc.getKey(), doc.getValue(), alias))) {
                if (skipped++ >= offset) {
                    rows.add(project(projection, raw, doc.getKey(), doc.getValue(), alias));
                }
            }
        }
        return rows;
    }

    private JsonNode project(String projection, boolean raw, String id, JsonNode doc, String alias) {
        if (projection.equals("*")) {
            ObjectNode row = MAPPER.createObjectNode();
            row.set(alias != null ? alias : bucket.getName(), doc);
            return row;
        }
        ObjectNode row = MAPPER.createObjectNode();
        for (String column : projection.split(",")) {
            String[] parts = column.trim().split("(?i)\\s+AS\\s+");
            String expr = parts[0].trim();
            JsonNode value = eval(expr, id, doc, alias);
            if (raw) {
                return value;
            }
            String name = parts.length > 1 ? parts[1].replace("`", "").trim()
                    : isMetaId(expr) ? "id" : last(expr);
            if (!value.isMissingNode()) {
                row.set(name, value);
            }
        }
        return row;
    }

    private boolean matches(String condition, String id, JsonNode doc, String alias) {
        String c = condition.trim();
        while (c.startsWith("(") && c.endsWith(")")) {
            c = c.substring(1, c.length() - 1).trim();
        }
        Matcher is = IS.matcher(c);
        if (is.matches()) {
            JsonNode value = eval(is.group(1).trim(), id, doc, alias);
            boolean result;
            switch (is.group(3).toUpperCase()) {
                case "VALUED":
                    result = !value.isMissingNode() && !value.isNull();
                    break;
                case "MISSING":
                    result = value.isMissingNode();
                    break;
                default:
                    result = value.isNull();
            }
            return is.group(2) == null ? result : !result;
        }
        Matcher compare = COMPARE.matcher(c);
        if (compare.matches()) {
            JsonNode left = eval(compare.group(1).trim(), id, doc, alias);
            JsonNode right = value(compare.group(3).trim());
            String op = compare.group(2).toUpperCase();
            if (left.isMissingNode()) {
                return false;
            }
            if (op.equals("LIKE")) {
                String regex = Pattern.quote(right.asText()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return left.asText().matches(regex);
            }
            boolean equal = left.isNumber() && right.isNumber() ? left.asDouble() == right.asDouble() : left.equals(right);
            return op.equals("=") == equal;
        }
        throw new IllegalArgumentException("condition not served by the stand-in: " + condition);
    }

    private JsonNode eval(String expr, String id, JsonNode doc, String alias) {
        if (isMetaId(expr)) {
            return TextNode.valueOf(id);
        }
        String[] path = expr.replace("`", "").split("\\.");
        JsonNode node = doc;
        for (int i = 0; i < path.length; i++) {
            if (i == 0 && path.length > 1 && (path[0].equals(alias) || path[0].equals(bucket.getName()))) {
                continue;
            }
            node = node.isObject() && node.has(path[i]) ? node.get(path[i]) : MissingNode.getInstance();
        }
        return node;
    }

    /** A literal or a parameter of the request. */
    private JsonNode value(String text) {
        if (text.startsWith("$")) {
            String name = text.substring(1);
            if (name.chars().allMatch(Character::isDigit)) {
                return query.path("args").path(Integer.parseInt(name) - 1);
            }
            return query.has(text) ? query.get(text) : query.path(name);
        }
        if (text.startsWith("'") || text.startsWith("\"")) {
            return TextNode.valueOf(text.substring(1, text.length() - 1));
        }
        return parse(text, TextNode.valueOf(text));
    }

    private static JsonNode parse(String text, JsonNode otherwise) {
        try {
            return MAPPER.readTree(text);
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static boolean isMetaId(String expr) {
        return expr.replace(" ", "").matches("(?i)META\\(\\w*\\)\\.id");
    }

    private static String last(String expr) {
        String[] path = expr.replace("`", "").split("\\.");
        return path[path.length - 1];
    }

}
