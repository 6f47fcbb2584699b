package com.mellano.msbase.persistence.elastic.models;

import com.mellano.msbase.persistence.elastic.IUpdate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Partial update of an Elastic document: each set property gets its value, each unset property
 * (held with a null value) is removed. Dotted names reach nested fields. Properties keep the order
 * in which they were given.
 */
public class Update implements IUpdate {

    private final Map<String, Object> params = new LinkedHashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public IUpdate set(String property, Object value) {
        params.put(property, value);
        return this;
    }

    @Override
    public IUpdate unset(String property) {
        params.put(property, null);
        return this;
    }
}
