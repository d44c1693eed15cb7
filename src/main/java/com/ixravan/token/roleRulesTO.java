/*
 * Holds parsed roleRules JSON: the content type and method type a rule covers, plus its list of
 * permitted/nonPermitted pairs. Unknown keys are ignored, and a missing permissions list stays
 * null.
 */
package com.ixravan.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class roleRulesTO {

    private String methodContentType;
    private String methodType;
    private List<permissions> permissions;

    public String getMethodContentType() {
        return methodContentType;
    }

    public String getMethodType() {
        return methodType;
    }

    public List<permissions> getPermissions() {
        return permissions;
    }
}
