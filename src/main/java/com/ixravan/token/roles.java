/*
 * Maps documents of the MongoDB roles collection to a permission list and a list of exception
 * maps, exposed through getters only.
 */
package com.ixravan.token;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

@Document("roles")
public class roles {

    private List<String> permissions;
    private List<Map> exceptions;

    public List<String> getPermissions() {
        return permissions;
    }

    public List<Map> getExceptions() {
        return exceptions;
    }
}
