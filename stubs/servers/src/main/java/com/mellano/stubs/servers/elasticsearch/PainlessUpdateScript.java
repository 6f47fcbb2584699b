// Stand-in: part of the Elasticsearch server stand-in: runs the Painless update scripts 008 writes.
package com.mellano.stubs.servers.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in interpreter for the small part of Painless that update scripts on a document source
 * use, for the Elasticsearch stand-in server. Statements, separated by ';':
 * <ul>
 * <li>{@code ctx._source['a']['b'] = literal}</li>
 * <li>{@code ctx._source['a'].remove('b')} (also {@code ctx._source.remove('a')})</li>
 * </ul>
 * Literals: 'single' quoted strings with backslash escapes, numbers, true, false, null, lists
 * {@code [v, ...]} and maps {@code ['k': v, ...]} / {@code [:]}. As in Painless,
 * reaching through a missing or non-map field fails (null pointer), and so does any other text.
 */
final class PainlessUpdateScript {

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private final String text;
    private int pos;

    PainlessUpdateScript(String text) {
        this.text = text;
    }

    /**
     * Runs the script on the given source, changing it in place.
     *
     * @throws IllegalArgumentException when the script can't be compiled or fails at run time
     */
    void apply(ObjectNode source) {
        skipSpaces();
        while (pos < text.length()) {
            statement(source);
            skipSpaces();
            while (accept(';')) {
                skipSpaces();
            }
        }
    }

    private void statement(ObjectNode source) {
        expectWord("ctx");
        expect('.');
        expectWord("_source");
        List<String> path = new ArrayList<>();
        while (true) {
            skipSpaces();
            if (accept('[')) {
                skipSpaces();
                JsonNode key = literal();
                skipSpaces();
                expect(']');
                path.add(key.asText());
            } else if (accept('.')) {
                expectWord("remove");
                skipSpaces();
                expect('(');
                String key = literal().asText();
                skipSpaces();
                expect(')');
                target(source, path).remove(key);
                return;
            } else {
                break;
            }
        }
        expect('=');
        skipSpaces();
        JsonNode value = literal();
        target(source, path.subList(0, path.size() - 1)).set(path.get(path.size() - 1), value);
    }

    private ObjectNode target(ObjectNode source, List<String> path) {
        JsonNode node = source;
        for (String segment : path) {
            node = node.get(segment);
            if (node == null || !node.isObject()) {
                throw failure("null_pointer_exception: cannot access [" + segment + "] as a map");
            }
        }
        return (ObjectNode) node;
    }

    private JsonNode literal() {
        skipSpaces();
        if (pos >= text.length()) {
            throw failure("unexpected end of script");
        }
        char c = text.charAt(pos);
        if (c == '\'') {
            // Only single-quoted strings are read, while Painless also allows double-quoted string
            // literals, which fail here with a compile error.
            return NODES.textNode(string(c));
        }
        if (c == '[') {
            return collection();
        }
        if (c == '-' || Character.isDigit(c)) {
            int start = pos++;
            // A typed suffix such as 10L or 1.5f is taken into the number text and BigDecimal
            // rejects it, so it fails here, while Painless accepts these suffixes.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || ".+-".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            String number = text.substring(start, pos);
            try {
                BigDecimal value = new BigDecimal(number);
                return value.scale() <= 0 && number.indexOf('.') < 0 && number.toLowerCase().indexOf('e') < 0
                        ? NODES.numberNode(value.toBigIntegerExact()) : NODES.numberNode(value.doubleValue());
            } catch (NumberFormatException | ArithmeticException e) {
                throw failure("bad number [" + number + "]");
            }
        }
        String word = identifier();
        switch (word) {
            case "true": return NODES.booleanNode(true);
            case "false": return NODES.booleanNode(false);
            case "null": return NODES.nullNode();
            default: throw failure("unknown value [" + word + "]");
        }
    }

    private JsonNode collection() {
        expect('[');
        skipSpaces();
        if (accept(':')) {
            skipSpaces();
            expect(']');
            return NODES.objectNode();
        }
        if (accept(']')) {
            return NODES.arrayNode();
        }
        JsonNode first = literal();
        skipSpaces();
        if (accept(':')) {
            ObjectNode map = NODES.objectNode();
            map.set(first.asText(), literal());
            skipSpaces();
            while (accept(',')) {
                String key = literal().asText();
                skipSpaces();
                expect(':');
                map.set(key, literal());
                skipSpaces();
            }
            expect(']');
            return map;
        }
        ArrayNode list = NODES.arrayNode().add(first);
        while (accept(',')) {
            list.add(literal());
            skipSpaces();
        }
        expect(']');
        return list;
    }

    private String string(char quote) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length() && text.charAt(pos) != quote) {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) {
                sb.append(text.charAt(pos++));
            } else {
                sb.append(c);
            }
        }
        expect(quote);
        return sb.toString();
    }

    private String identifier() {
        skipSpaces();
        int start = pos;
        while (pos < text.length() && (Character.isJavaIdentifierPart(text.charAt(pos)))) {
            pos++;
        }
        if (start == pos) {
            throw failure("expected a name");
        }
        return text.substring(start, pos);
    }

    private void expectWord(String word) {
        if (!word.equals(identifier())) {
            throw failure("expected [" + word + "]");
        }
    }

    private void expect(char c) {
        if (!accept(c)) {
            throw failure("expected [" + c + "]");
        }
    }

    private boolean accept(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException failure(String message) {
        return new IllegalArgumentException("compile error in script at " + pos + ": " + message + " in [" + text + "]");
    }
}
