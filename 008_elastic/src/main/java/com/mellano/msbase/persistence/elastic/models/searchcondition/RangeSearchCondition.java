package com.mellano.msbase.persistence.elastic.models.searchcondition;

import com.mellano.msbase.persistence.elastic.ISearchCondition;

/**
 * One field compared with one bound by a range operator. String values (e.g. dates) are quoted in
 * the query, other values are written as they are.
 */
public class RangeSearchCondition implements ISearchCondition {

    private String name;
    private String value;
    private CompareEnum operator;
    private boolean string;

    public RangeSearchCondition(String name, String value, CompareEnum operator, boolean string) {
        this.name = name;
        this.value = value;
        this.operator = operator;
        this.string = string;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public CompareEnum getOperator() {
        return operator;
    }

    public boolean isString() {
        return string;
    }
}
