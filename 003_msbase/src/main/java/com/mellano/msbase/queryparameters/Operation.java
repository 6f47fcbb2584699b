/*
 * Maps each logical combinator to its query-string symbol and back: toString gives the symbol, and
 * fromSymbol looks it up in a map built once from toString.
 */
package com.mellano.msbase.queryparameters;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum Operation {
    OR(";"), AND("&"), OR_JSONPATH(",");
    
    private String symbol;
    private static final Map<String, Operation> INSTANCE_MAP = new HashMap<>();
    
    static {
        for (Operation p : values()) {
            INSTANCE_MAP.put(p.toString(), p);
        }
    }
    
    Operation(String symbol) {
        this.symbol = symbol;
    }
    
    @Override
    public String toString() {
        return symbol;
    }
    
    public static Operation fromSymbol(String symbol) {
        // An unknown or null symbol throws IllegalArgumentException with that symbol as its
        // message.
        return (Operation)Optional.ofNullable(INSTANCE_MAP.get(symbol)).orElseThrow(() -> new IllegalArgumentException(symbol));
    }
}
