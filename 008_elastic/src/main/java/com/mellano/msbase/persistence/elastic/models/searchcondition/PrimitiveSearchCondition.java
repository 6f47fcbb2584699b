package com.mellano.msbase.persistence.elastic.models.searchcondition;

import com.mellano.msbase.persistence.elastic.ISearchCondition;

/**
 * One field compared with one value. The type picks the query kind (term, match, wildcard, regexp,
 * fuzzy); string values are quoted in the query, other values are written as they are.
 */
public class PrimitiveSearchCondition implements ISearchCondition {

    private String name;
    private String value;
    private SearchTypeEnum type;
    private boolean string;
    private String fuzziness;

    public PrimitiveSearchCondition(String name, String value, SearchTypeEnum type, boolean string) {
        this(name, value, type, string, null);
    }

    /**
     * The fuzziness (e.g. "AUTO" or "2") is used only with the FUZZY type.
     */
    public PrimitiveSearchCondition(String name, String value, SearchTypeEnum type, boolean string, String fuzziness) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.string = string;
        this.fuzziness = fuzziness;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public SearchTypeEnum getType() {
        return type;
    }

    public boolean isString() {
        return string;
    }

    public String getFuzziness() {
        return fuzziness;
    }
}
