/*
 * Composite condition that groups child conditions under AND logic, giving the search condition
 * tree one of its branch nodes.
 */
package com.mellano.msbase.persistence.elastic.models.searchcondition;

import com.mellano.msbase.persistence.elastic.ISearchCondition;

import java.util.List;

public class AndSearchCondition implements ISearchCondition {

    /**
     * Stored as given and not copied, so the caller's later changes to the list show here.
     */
    private List<ISearchCondition> conditions;

    public AndSearchCondition(List<ISearchCondition> conditions) {
        this.conditions = conditions;
    }

    public List<ISearchCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<ISearchCondition> conditions) {
        this.conditions = conditions;
    }
}
