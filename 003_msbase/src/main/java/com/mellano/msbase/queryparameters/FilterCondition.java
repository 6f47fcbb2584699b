package com.mellano.msbase.queryparameters;

import java.io.Serializable;
import java.util.List;

/**
 * A filter condition is composed of a field name, operator and a value or values as needed by the operator.
 * <br/>
 * </br>
 *
 * @see FilterOperator
 */
public class FilterCondition implements Serializable, Filter {

    private static final long serialVersionUID = 1L;
    protected String fieldName;
    protected FilterOperator operator;
    /**
     * Transient, so a deserialized condition has null values until setValues is called.
     */
    protected transient List<String> values;

    /**
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @param fieldName the fieldName to set
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * @return the operator
     */
    public FilterOperator getOperator() {
        return operator;
    }

    /**
     * @param operator the operator to set
     */
    public void setOperator(FilterOperator operator) {
        this.operator = operator;
    }

    /**
     * @return the value
     */
    public List<String> getValues() {
        return values;
    }

    /**
     * @param value the values to set
     */
    public void setValues(List<String> value) {
        this.values = value;
    }

    @Override
    public String toString() {

        StringBuilder stb = new StringBuilder();

        // Reads getValues(), so values must be set before this is called.
        for (String value : getValues()) {
            stb.append("\"" + value + "\", ");
        }

        return "{\n\t\"fieldName\": \"" + fieldName + "\",\n\t\"operator\": \"" + operator + "\"," + "\n\t\"value\": [ " + stb.toString() + " ]\n}";
    }

    @Override
    public Filter and(Filter filter){
        // Always a new two-member AND group with this first; this is added by reference, not
        // copied.
        FilterGroup group = new FilterGroup(Operation.AND);
        group.addFilter(this);
        group.addFilter(filter);
        return group;
    }
    
    @Override
    public Filter or(Filter filter) {
        // Same as and(), with a new OR group; this always comes first.
        FilterGroup group = new FilterGroup(Operation.OR);
        group.addFilter(this);
        group.addFilter(filter);
        return group;
    }


}
