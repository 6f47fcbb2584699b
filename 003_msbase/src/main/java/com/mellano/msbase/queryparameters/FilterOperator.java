package com.mellano.msbase.queryparameters;

/**
 * The filter parameter allows server side filtering between the requested fields. The operators that may be used in
 * filters are: == (Equals - equality) != (Not equals - inequality) =@ (Contains - a string contains a substring) !@
 * (Does not contain - a string does not contain a substring) < (Less than) <= (Less than or equals) > (Greater than) >=
 * (Greater than or equals) =~ (Regexp matches - a string matches a regular expression) !~ (Regexp does not match - a
 * string does not match a regular expression)
 * <br/>
 * </br>
 *
 * <string> represents a value. 
 */
public enum FilterOperator {

    /** equal (==) */
    EQUAL("=="),
    /** not equal (!=) */
    NOT_EQUAL("!="),
    /** contains (=@) */
    CONTAINS("=@"),
    /** does not contain (!@) */
    DOES_NOT_CONTAIN("!@"),
    /** less than (<) */
    LESS_THAN("<"),
    /** less or equal (<=) */
    LESS_OR_EQUAL("<="),
    /** greater (>) */
    GREATER(">"),
    /** greater or equal (>=) */
    GREATER_OR_EQUAL(">="),
    /** regexp matches (=~) */
    REGEXP_MATCHES("=~"),
    /** regexp does not match (!~) */
    REGEXP_DOES_NOT_MATCH("!~");

    private final String operator;

    private FilterOperator(String operator) {
        this.operator = operator;
    }

    public String value() {
        return operator;
    }

    /**
     * The symbol, not the constant name, is what string building and parsing see.
     */
    @Override
    public String toString() {
        return value();
    }

    /**
     * Exact, case-sensitive match on the symbol; an unknown symbol returns null, so callers must
     * check.
     */
    public static FilterOperator getEnumByValue(String v) {
        FilterOperator[] allValues = FilterOperator.values();
        for (FilterOperator e : allValues) {
            if (e.value().equals(v)) {
                return e;
            }
        }
        return null;
    }

}
