package com.mellano.msbase.persistence.elastic.models.searchcondition;

import com.mellano.msbase.persistence.elastic.ISearchCondition;

/**
 * A condition applied to the objects of a nested field; names inside the condition are full
 * paths, e.g. path "addresses" and name "addresses.city".
 */
public class NestedSearchCondition implements ISearchCondition {

    private String path;
    private ISearchCondition condition;

    public NestedSearchCondition(String path, ISearchCondition condition) {
        this.path = path;
        this.condition = condition;
    }

    public String getPath() {
        return path;
    }

    public ISearchCondition getCondition() {
        return condition;
    }
}
