/*
 * Describes one selected field: its path, either a simple name or dot-separated nested parts, and
 * optionally a from/to sub-selector range taken from text like "(1,5)". The builder methods
 * validate their input and throw IllegalArgumentException on a bad shape, which
 * SelectAttributesParser catches. isNested and isSubselector work out their answer from whether
 * those parts were built.
 */
package com.mellano.msbase.queryparameters;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class SelectionAttribute {
    private boolean isWildcard = false;
    private String subSelectorFrom;
    private String subSelectorTo;
    private String path;
    private String simpleAttributeName;
    private List<String> nestedParts;

    @Override
    public String toString() {
        return "SelectionAttribute{" +
                "isWildcard=" + isWildcard +
                ", subSelectorFrom='" + subSelectorFrom + '\'' +
                ", subSelectorTo='" + subSelectorTo + '\'' +
                ", path='" + path + '\'' +
                ", simpleAttributeName='" + simpleAttributeName + '\'' +
                ", nestedParts=" + nestedParts +
                '}';
    }

    public String getSubSelectorFrom() {
        return subSelectorFrom;
    }

    public String getSubSelectorTo() {
        return subSelectorTo;
    }

    public boolean isNested() {

        // True only after buildNestedParts has stored a non-empty list.
        return !CollectionUtils.isEmpty(nestedParts);
    }

    public boolean isWildcard() {

        return isWildcard;
    }

    public boolean isSubselector() {
        // buildSubSelectors sets both bounds together, so they are either both null or both
        // present.
        return subSelectorFrom != null && subSelectorTo != null;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<String> getNestedParts() {
        return nestedParts;
    }

    private void setNestedParts(List<String> nestedParts) {
        this.nestedParts = nestedParts;
    }

    public String getSimpleAttributeName() {
        return simpleAttributeName;
    }

    public void setSimpleAttributeName(String simpleAttributeName) {
        this.simpleAttributeName = simpleAttributeName;
    }

    /**
     * Splits on literal dots, so "a.b.c" gives [a, b, c]. An empty segment, as in "a..b", fails
     * validation and throws.
     */
    public void buildNestedParts(String attribute) {
        final List<String> parts =
                Arrays.stream(attribute.split("\\.")).collect(Collectors.toList());
        if (validateNestedParts(parts)) {
            setNestedParts(parts);
        } else {
            throw new IllegalArgumentException("buildNestedParts failed");
        }
    }

    private boolean validateNestedParts(List<String> parts) {
        for (int i = 0; i < parts.size(); i++) {
            final String part = parts.get(i);
            if (StringUtils.isEmpty(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For "(1, 5)" this stores from "1" and to "5", each trimmed. Any invalid form throws
     * IllegalArgumentException.
     */
    public void buildSubSelectors(String attribute) {
        final String[] subSelectors = validateSubSelector(attribute);
        if (subSelectors.length == 0) {
            throw new IllegalArgumentException("buildNestedParts failed");
        }
        this.subSelectorFrom = subSelectors[0].trim();
        this.subSelectorTo = subSelectors[1].trim();
    }

    /**
     * Returns an empty array to signal failure, which buildSubSelectors turns into an exception. A
     * valid input starts with "(" and ends with ")", and the text between has exactly one comma
     * with non-empty text on both sides.
     */
    private String[] validateSubSelector(String attribute) {
        final String tmp = attribute.trim();
        if (StringUtils.countOccurrencesOf(tmp, "(") != 1 && StringUtils.countOccurrencesOf(tmp, ")") != 1) {
            return new String[0];
        }
        if (!StringUtils.startsWithIgnoreCase(tmp, "(") || !StringUtils.endsWithIgnoreCase(tmp, ")")) {
            return new String[0];
        }
        final String test = attribute.substring(1, attribute.length() - 1);
        if (StringUtils.countOccurrencesOf(test, ",") != 1) {
            return new String[0];
        }
        final String[] subSelectors = test.split(",");
        if (Arrays.stream(subSelectors).filter(StringUtils::isEmpty).count() > 0) {
            return new String[0];
        }
        if (subSelectors.length != 2) {
            return new String[0];
        }
        return subSelectors;
    }

}
