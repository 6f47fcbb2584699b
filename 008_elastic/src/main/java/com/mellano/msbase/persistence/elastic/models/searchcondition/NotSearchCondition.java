/*
 * Composite condition that holds the child conditions to be negated, one of the branch nodes of
 * the search condition tree.
 */
package com.mellano.msbase.persistence.elastic.models.searchcondition;

import com.mellano.msbase.persistence.elastic.ISearchCondition;

import java.util.List;

public class NotSearchCondition implements ISearchCondition {

    /**
     * Stored as given and not copied, so the caller's later changes to the list show here.
     */
    private List<ISearchCondition> conditions;

    public NotSearchCondition(List<ISearchCondition> conditions) {
        this.conditions = conditions;
    }

    public List<ISearchCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<ISearchCondition> conditions) {
        this.conditions = conditions;
    }
}
