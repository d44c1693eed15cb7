/*
 * Holds one permitted/nonPermitted pair from the roleRules JSON as maps from rule keys to values.
 * Both maps start empty, so a side missing from the JSON reads as an empty map, not null.
 */
package com.ixravan.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class permissions {

    private Map<String, Object> permitted = new HashMap<>();
    private Map<String, Object> nonPermitted = new HashMap<>();

    public Map<String, Object> getPermitted() {
        return permitted;
    }

    public Map<String, Object> getNonPermitted() {
        return nonPermitted;
    }
}
