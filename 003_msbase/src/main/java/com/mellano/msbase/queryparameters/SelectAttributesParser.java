/*
 * Parses a fields parameter into SelectedAttributes. The value is decoded, then checked for
 * balanced parentheses and forbidden characters, then split by commas into attribute paths. An
 * optional single parenthesised suffix is attached as a sub-selector to the last attribute. "*"
 * and "none" become flags instead of attributes, and invalid input or any exception yields null
 * rather than an error.
 */
package com.mellano.msbase.queryparameters;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SelectAttributesParser implements ISelectAttributesParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectAttributesParser.class);

    @Override
    public SelectedAttributes parse(String parameter) {
        final SelectedAttributes selectAttributes = new SelectedAttributes();
        try {
            final String decodedParameter = DecoderUtils.decode(parameter);
            if (!validateInput(decodedParameter)) {
                return null;
            }
            final List<String> attributes = getAttributes(decodedParameter);
            // "*" must match exactly while "none" ignores case, and either one returns a result
            // with no attribute entries.
            if ("*".equals(parameter)) {
                selectAttributes.setAllFields(true);
                return selectAttributes;
            }
            if ("none".equalsIgnoreCase(parameter)) {
                selectAttributes.setNoneFields(true);
                return selectAttributes;
            }
            // Computed once for the whole parameter. It throws when there is more than one
            // parenthesis or when the pair is not at the end, and the catch below turns that into
            // null.
            String subSelect = getSubSelector(decodedParameter);
            for (int i = 0; i < attributes.size(); i++) {
                final String attribute = attributes.get(i);
                final SelectionAttribute selectedAttribute = new SelectionAttribute();
                if (attribute.contains(".")) {
                    selectedAttribute.buildNestedParts(attribute);
                } else {
                    selectedAttribute.setSimpleAttributeName(attribute);
                }
                selectedAttribute.setPath(attribute);
                // Only the last attribute gets the sub-selector, because the parentheses may only
                // trail the whole list.
                if (i == attributes.size() - 1) {
                    if (subSelect != null) {
                        selectedAttribute.buildSubSelectors(subSelect);
                    }
                }
                selectAttributes.add(selectedAttribute);
            }

        } catch (Exception ex) {
            LOGGER.error("error parsing select attributes", ex);
            return null;
        }
        return selectAttributes;
    }

    /**
     * Returns the parenthesised tail with both brackets, so "a,b(1,5)" gives "(1,5)", or null when
     * the input has no parentheses.
     */
    private String getSubSelector(String decoded) {
        if (StringUtils.countOccurrencesOf(decoded, "(") > 1 || StringUtils.countOccurrencesOf(decoded, ")") > 1) {
            throw new IllegalArgumentException("getSubSelector failed. illegal count of parantheses");
        }
        if (StringUtils.countOccurrencesOf(decoded, "(") == 1 && StringUtils.countOccurrencesOf(decoded, ")") == 1) {
            final int indFirst = decoded.indexOf('(');
            final int lastFirst = decoded.indexOf(')');
            if (decoded.endsWith(")")) {
                return decoded.substring(indFirst, lastFirst + 1);
            }

            throw new IllegalArgumentException("getSubSelector failed");
        }
        return null;
    }

    /**
     * Without a parenthesis the whole string is split on commas. Otherwise only the text ending
     * one character before the parenthesis is split, which keeps the sub-selector's comma out of
     * the attribute list.
     */
    private List<String> getAttributes(String decoded) {
        final int indFirst = decoded.indexOf('(');

        if (indFirst == -1) {
            return Arrays.asList(decoded.split(","));
        }

        final List<String> list
                = Arrays.asList(decoded.substring(0, indFirst - 1).split(",")).stream().collect(Collectors.toList());

        return list;

    }

    /**
     * The running count must never go negative and must end at zero, so ")(" fails even though the
     * counts match.
     */
    private boolean isBalancedBrackets(String input) {
        int cnt = 0;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '(') {
                cnt++;
            } else if (input.charAt(i) == ')') {
                cnt--;
            }
            if (cnt < 0) {
                return false;
            }
        }
        return (cnt == 0);

    }

    /**
     * Any of % | ? : ; or a double quote makes the input illegal; this is checked on the decoded
     * text.
     */
    private boolean isLegalCharacters(String input) {
        String chars = "%|?:;\"";
        return !containsAny(input, chars.toCharArray());

    }

    private boolean containsAny(String input, char[] searchChars) {
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            for (int j = 0; j < searchChars.length; j++) {
                if (searchChars[j] == ch) {
                    return true;
                }
            }

        }
        return false;
    }

    private boolean validateInput(String input) {
        if (!isBalancedBrackets(input)) {
            return false;
        }
        if (!isLegalCharacters(input)) {
            return false;
        }
        return true;
    }

}
