/*
 * Decides whether a request may go ahead. checkToken Base64-decodes and AES-decrypts the data
 * header into a JSON permission record, reads its roleRules into a roleRulesTO, and runs
 * isPermitted with the first permissions entry. The result is either an Object[] of MongoTemplate,
 * applicationId and organizationId, or a ResponseResult error. isPermitted dispatches on
 * methodContentType and methodType to checkers for collections, relations, map queries,
 * recommendations and file objects. Each checker treats the permitted map as an allow rule and the
 * nonPermitted map as a deny rule, skips a side whose map is empty, and shares the gt, lt, gte,
 * lte, not and eq helpers. verify and the application-user methods post to the auth service, and
 * checkRoles looks up a role document by method path.
 */
package com.ixravan.token;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixravan.Envs;
import com.ixravan.db.connectDB;
import com.ixravan.helpers.PostData;
import com.ixravan.helpers.ResponseResult;
import com.mongodb.lang.Nullable;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so that verify, the application-user calls and checkRoles are
 * reached through an injected instance. The class declares no fields, and the permission checks
 * and both checkToken variants are static.
 */
@Component
@EnableConfigurationProperties
public class TokenOperations {

    /**
     * Asks the auth service to verify the token and returns the data object of its JSON reply. A
     * null or empty reply, a reply whose success is false, or one without data all yield an empty
     * JSONObject, so callers test for keys rather than for null.
     */
    public JSONObject verify(String token) {
        String result = PostData.SendHttpPost(Envs.auth_service + "/verify", null, token);
        if (result != null && !result.equals("")) {
            final JSONObject j = new JSONObject(result);
            // getBoolean throws JSONException when success is missing or is neither a boolean nor
            // a 'true'/'false' string. The cast expects data to be a JSON object. Either failure
            // propagates out of verify.
            return (j.getBoolean("success") && j.has("data")) ? (JSONObject) j.get("data") : new JSONObject();
        } else {
            return new JSONObject();
        }
    }

    /**
     * File-object variant of the dispatcher, used by checkToken(headers, fileName). Only
     * methodContentType 'object' with methodType 'upload' or 'download' is checked against the
     * file name. Every other combination returns true; for example, an 'object' rule with
     * methodType 'delete' passes without the name being read.
     */
    public static Object isPermitted(permissions per, String obj, roleRulesTO rr) {
        switch (rr.getMethodContentType()) {
            case "object" -> {
                return switch (rr.getMethodType()) {
                    case "upload" -> isObjectUploadOK(per, obj);
                    case "download" -> isObjectDownloadOK(per, obj);
                    default -> true;
                };
            }
            case "other" -> {
                return true;
            }
            default -> {
                return true;
            }
        }
    }

    /**
     * Map-based dispatcher: routes a request body to the checker for its methodContentType and
     * methodType and returns a Boolean boxed as Object, which checkToken and
     * getIncludeMainCollectionPermission cast. mainCollection may be null only for checks that do
     * not read it. Collection update reads its collectionName, and relation create and delete read
     * it when the rule has mainSub and a content lacks an id.
     */
    public static Object isPermitted(permissions per, Map<String, Object> obj, roleRulesTO rr,
            @Nullable Map<String, Object> mainCollection) {
        switch (rr.getMethodContentType()) {
            case "collection":
                switch (rr.getMethodType()) {
                    case "create" -> {
                        return isCreateCollectionOK(per, obj);
                    }
                    case "update" -> {
                        return isUpdateCollectionOK(per, obj, mainCollection);
                    }
                    case "delete" -> {
                        return isDeleteCollectionOK(per, obj);
                    }
                    case "map" -> {
                        return isMapCollectionOK(per, obj);
                    }
                }
                // other collection method types continue into the relation checks
            case "relation":
                // Reached for 'relation' rules and for collection method types not matched above,
                // so a 'collection' rule with methodType 'recommendation' runs
                // isCreateRecommendationRelationOK.
                switch (rr.getMethodType()) {
                    case "create" -> {
                        return isCreateRelationOK(per, obj, mainCollection);
                    }
                    case "delete" -> {
                        return isDeleteRelationOK(per, obj, mainCollection);
                    }
                    case "map" -> {
                        return isMapRelationOK(per, obj);
                    }
                    case "recommendation" -> {
                        return isCreateRecommendationRelationOK(per, obj);
                    }
                }
                // An unmatched relation method type leaves the switch here and the final return
                // allows it. A 'collection' rule with methodType 'read' ends up there too, after
                // falling through the relation switch without a match.
                break;
            case "other":
                return true;
            default:
                return true;
        }
        return true;
    }

    /**
     * Checks a recommendation request that links every node in nodes to every node in mainNodes
     * under one relationship name. Each (main, node) pair must pass the permitted rule when that
     * map is non-empty, and the non-permitted rule when that map is non-empty. The first failing
     * pair returns false. With an empty nodes or mainNodes list no pair is checked and the request
     * is allowed.
     */
    static Object isCreateRecommendationRelationOK(permissions per, Map<String, Object> data) {
        List<Map<String, Object>> objs = (List<Map<String, Object>>) data.get("nodes");
        List<Map<String, Object>> mains = (List<Map<String, Object>>) data.get("mainNodes");
        String relationShip = (String) data.get("relationship");

        Map<String, Object> nonPermitted = per.getNonPermitted();
        Map<String, Object> permitted = per.getPermitted();

        for (Map<String, Object> main : mains) {
            for (Map<String, Object> obj : objs) {
                if (permitted.keySet().size() > 0) {
                    if (!recommendationRelationPermitted(permitted, obj, main, relationShip)) {
                        return false;
                    }
                }
                if (nonPermitted.keySet().size() > 0) {
                    if (!recommendationRelationNonPermitted(nonPermitted, obj, main, relationShip)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Allow rule for one (main, obj) pair. The rule map holds relationship (allowed names), nodes
     * and mainNodes (lists of maps with a collection), collection, optional contentData and
     * contentKeys, and mainSub. The pair passes only when the relationship is listed, both node
     * scans find a collection match, every constrained field of obj and main meets its bounds, and
     * some mainSub entry pairs main's collection with obj's.
     */
    static boolean recommendationRelationPermitted(Map<String, Object> permittedData, Map<String, Object> obj,
            Map<String, Object> main, String relationShip) {
        // contains is called on the list directly, so a permitted map used for recommendations
        // must carry a relationship list.
        List<String> relationships = (List<String>) permittedData.get("relationship");
        if (!relationships.contains(relationShip)) {
            return false;
        }
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) permittedData.get("nodes");
        boolean cnameFound = false;
        // The key scan runs once per rule node. The content and key checks read obj, not the node,
        // so they repeat the same test for each node; only the collection comparison changes per
        // iteration.
        for (Map<String, Object> node : nodes) {
            for (String k : permittedData.keySet()) {
                if (k.equals("collection")) {
                    String cname = permittedData.get(k).toString();
                    // cnameFound compares the rule's own collection value with each rule node's
                    // collection; obj's collection plays no part here. Example: collection 'posts'
                    // with nodes [{collection: 'users'}, {collection: 'posts'}] sets it on the
                    // second node. A rule without a collection key never sets it, so the pair is
                    // refused.
                    if (cname.equals(node.get("collection"))) {
                        cnameFound = true;
                    } else {
                        // continue only moves to the next rule key, so a mismatch does not skip
                        // contentData or contentKeys; those keys are still tested for this node.
                        continue;
                    }
                }
                // Each field of obj other than collection that has an entry in contentData must
                // satisfy every bound that entry lists; a field with no entry is unconstrained.
                // Example: contentData {rating: {gte: 1, lte: 5}} with obj {collection: 'reviews',
                // rating: 7} fails at lte and returns false.
                if (k.equals("contentData")) {
                    Map<String, Object> contentData = (Map<String, Object>) permittedData.get(k);
                    for (String c : obj.keySet()) {
                        if (c.equals("collection")) {
                            continue;
                        } else {
                            Object value = obj.get(c);
                            if (contentData.containsKey(c)) {
                                Map<String, Object> d = (Map<String, Object>) contentData.get(c);
                                if (d.containsKey("gt")) {
                                    if (!isGreaterThan(value, d.get("gt"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("lt")) {
                                    if (!isLessThan(value, d.get("lt"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("gte")) {
                                    if (!isGreaterThanEqual(value, d.get("gte"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("lte")) {
                                    if (!isLessThanEqual(value, d.get("lte"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("not")) {
                                    if (!isNot(value, (ArrayList) d.get("not"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("eq")) {
                                    if (!isEq(value, (ArrayList) d.get("eq"))) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
                // With a non-empty key list every key of obj must be listed, and collection is not
                // skipped here. Example: contentKeys ['title'] with obj {collection: 'posts',
                // title: 'x'} returns false because 'collection' is not in the list. An empty list
                // accepts any keys.
                if (k.equals("contentKeys")) {
                    List<String> keys = (ArrayList<String>) permittedData.get(k);
                    for (String c : obj.keySet()) {
                        if (keys.size() > 0) {
                            if (keys.stream().noneMatch(m -> m.equals(c))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        // No rule node matched the rule's collection, which includes the case of an empty nodes
        // list, so the pair is refused.
        if (cnameFound) {
        } else {
            return false;
        }

        // Same scan as above, applied to mainNodes and to main's fields. cnameFound is reset so
        // the main side needs its own match.
        List<Map<String, Object>> mainNodes = (List<Map<String, Object>>) permittedData.get("mainNodes");
        cnameFound = false;
        for (Map<String, Object> node : mainNodes) {
            for (String k : permittedData.keySet()) {
                if (k.equals("collection")) {
                    String cname = permittedData.get(k).toString();
                    if (cname.equals(node.get("collection"))) {
                        cnameFound = true;
                    } else {
                        continue;
                    }
                }
                if (k.equals("contentData")) {
                    Map<String, Object> contentData = (Map<String, Object>) permittedData.get(k);
                    for (String c : main.keySet()) {
                        if (c.equals("collection")) {
                            continue;
                        } else {
                            Object value = main.get(c);
                            if (contentData.containsKey(c)) {
                                Map<String, Object> d = (Map<String, Object>) contentData.get(c);
                                if (d.containsKey("gt")) {
                                    if (!isGreaterThan(value, d.get("gt"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("lt")) {
                                    if (!isLessThan(value, d.get("lt"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("gte")) {
                                    if (!isGreaterThanEqual(value, d.get("gte"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("lte")) {
                                    if (!isLessThanEqual(value, d.get("lte"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("not")) {
                                    if (!isNot(value, (ArrayList) d.get("not"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("eq")) {
                                    if (!isEq(value, (ArrayList) d.get("eq"))) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
                if (k.equals("contentKeys")) {
                    List<String> keys = (ArrayList<String>) permittedData.get(k);
                    for (String c : main.keySet()) {
                        if (keys.size() > 0) {
                            if (keys.stream().noneMatch(m -> m.equals(c))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        if (cnameFound) {
        } else {
            return false;
        }

        // The pair is allowed only by an explicit mainSub entry: its main must equal main's
        // collection and its sub must contain obj's collection. Example: [{main: 'users', sub:
        // ['posts']}] allows main 'users' with obj 'posts' but not the reverse. An empty mainSub
        // list falls through to false.
        List<Map<String, Object>> mainSub = (List<Map<String, Object>>) permittedData.get("mainSub");
        for (Map<String, Object> ms : mainSub) {
            List<String> subs = (List<String>) ms.get("sub");
            if (ms.get("main").equals(main.get("collection"))
                    && subs.contains(obj.get("collection"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deny rule for one (main, obj) pair, mirroring recommendationRelationPermitted with each test
     * inverted. Any of these returns false: a listed relationship, a rule node whose collection
     * equals the rule's collection, a field meeting a listed bound, a listed key, or a matching
     * mainSub entry. true means no deny condition applied.
     */
    static boolean recommendationRelationNonPermitted(Map<String, Object> nonPermittedData, Map<String, Object> obj,
            Map<String, Object> main, String relationShip) {
        List<String> relationships = (List<String>) nonPermittedData.get("relationship");
        // Here the relationship list names forbidden relationships. The list must be present,
        // since contains is called on it directly.
        if (relationships.contains(relationShip)) {
            return false;
        }
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) nonPermittedData.get("nodes");
        for (Map<String, Object> node : nodes) {
            for (String k : nonPermittedData.keySet()) {
                if (k.equals("collection")) {
                    String cname = nonPermittedData.get(k).toString();
                    // Refuses as soon as any rule node shares the rule's collection value; as in
                    // the allow rule, obj's collection is not consulted.
                    if (cname.equals(node.get("collection"))) {
                        return false;
                    }
                }
                if (k.equals("contentData")) {
                    Map<String, Object> contentData = (Map<String, Object>) nonPermittedData.get(k);
                    for (String c : obj.keySet()) {
                        if (c.equals("collection")) {
                            continue;
                        } else {
                            Object value = obj.get(c);
                            if (contentData.containsKey(c)) {
                                Map<String, Object> d = (Map<String, Object>) contentData.get(c);
                                if (d.containsKey("gt")) {
                                    // A bound that holds marks the value as forbidden. The
                                    // comparison helpers return true for non-numeric values, so a
                                    // String or null field under a gt, lt, gte or lte entry is
                                    // refused here.
                                    if (isGreaterThan(value, d.get("gt"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("lt")) {
                                    if (isLessThan(value, d.get("lt"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("gte")) {
                                    if (isGreaterThanEqual(value, d.get("gte"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("lte")) {
                                    if (isLessThanEqual(value, d.get("lte"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("not")) {
                                    if (isNot(value, (ArrayList) d.get("not"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("eq")) {
                                    if (isEq(value, (ArrayList) d.get("eq"))) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
                if (k.equals("contentKeys")) {
                    List<String> keys = (ArrayList<String>) nonPermittedData.get(k);
                    for (String c : obj.keySet()) {
                        if (keys.size() > 0) {
                            // Any key of obj that appears in the list, collection included,
                            // refuses the pair.
                            if (keys.stream().anyMatch(m -> m.equals(c))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // Same deny scan for mainNodes against main's fields.
        List<Map<String, Object>> mainNodes = (List<Map<String, Object>>) nonPermittedData.get("mainNodes");
        for (Map<String, Object> node : mainNodes) {
            for (String k : nonPermittedData.keySet()) {
                if (k.equals("collection")) {
                    String cname = nonPermittedData.get(k).toString();
                    if (cname.equals(node.get("collection"))) {
                        return false;
                    }
                }
                if (k.equals("contentData")) {
                    Map<String, Object> contentData = (Map<String, Object>) nonPermittedData.get(k);
                    for (String c : main.keySet()) {
                        if (c.equals("collection")) {
                            continue;
                        } else {
                            Object value = main.get(c);
                            if (contentData.containsKey(c)) {
                                Map<String, Object> d = (Map<String, Object>) contentData.get(c);
                                if (d.containsKey("gt")) {
                                    if (isGreaterThan(value, d.get("gt"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("lt")) {
                                    if (isLessThan(value, d.get("lt"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("gte")) {
                                    if (isGreaterThanEqual(value, d.get("gte"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("lte")) {
                                    if (isLessThanEqual(value, d.get("lte"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("not")) {
                                    if (isNot(value, (ArrayList) d.get("not"))) {
                                        return false;
                                    }
                                }
                                if (d.containsKey("eq")) {
                                    if (isEq(value, (ArrayList) d.get("eq"))) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
                if (k.equals("contentKeys")) {
                    List<String> keys = (ArrayList<String>) nonPermittedData.get(k);
                    for (String c : main.keySet()) {
                        if (keys.size() > 0) {
                            if (keys.stream().anyMatch(m -> m.equals(c))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // A mainSub entry pairing main's collection with obj's collection forbids the link. With
        // no matching entry the pair is allowed.
        List<Map<String, Object>> mainSub = (List<Map<String, Object>>) nonPermittedData.get("mainSub");
        for (Map<String, Object> ms : mainSub) {
            List<String> subs = (List<String>) ms.get("sub");
            if (ms.get("main").equals(main.get("collection"))
                    && subs.contains(obj.get("collection"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Download check for a file name. A null or empty name, or one without a dot, is refused. On
     * the permitted side, the extension must be in extensions and the full name in fileNames,
     * unless that list holds '*'. The non-permitted side refuses on '*' or on a listed extension
     * or name. A missing list on either side adds no check.
     */
    static boolean isObjectDownloadOK(permissions per, String fileName) {
        if (fileName == null || fileName.isEmpty() || !fileName.contains(".")) {
            return false;
        }
        // split drops trailing empty strings, so the extension is the last non-empty segment
        // between dots. Example: 'report.tar.gz' gives 'gz', '.env' gives 'env', and 'notes.'
        // gives 'notes' because the trailing empty part is removed.
        String[] fileNameParts = fileName.split("\\.");
        String extension = fileNameParts[fileNameParts.length - 1];
        Map<String, Object> permitted = per.getPermitted();
        Map<String, Object> nonPermitted = per.getNonPermitted();
        if (permitted.keySet().size() > 0) {
            if (permitted.containsKey("extensions")) {
                List<String> exts = (List<String>) permitted.get("extensions");
                if (!exts.contains("*")) {
                    if (!exts.contains(extension)) {
                        return false;
                    }
                }
            }
            // fileNames is matched against the whole name including its extension, so listing
            // 'report' does not admit 'report.pdf'.
            if (permitted.containsKey("fileNames")) {
                List<String> fNames = (List<String>) permitted.get("fileNames");
                if (!fNames.contains("*")) {
                    if (!fNames.contains(fileName)) {
                        return false;
                    }
                }
            }
        }

        if (nonPermitted.keySet().size() > 0) {
            if (nonPermitted.containsKey("extensions")) {
                List<String> exts = (List<String>) nonPermitted.get("extensions");
                // '*' in a non-permitted list refuses every file, whatever its extension.
                if (exts.contains("*")) {
                    return false;
                } else if (exts.contains(extension)) {
                    return false;
                }
            }
            if (nonPermitted.containsKey("fileNames")) {
                List<String> fNames = (List<String>) nonPermitted.get("fileNames");
                if (fNames.contains("*")) {
                    return false;
                } else if (fNames.contains(fileName)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Upload check using the same name rules as isObjectDownloadOK, except that only extensions
     * are consulted; a fileNames list in either map is ignored. Example: permitted extensions
     * ['png', 'jpg'] admits 'a.png' and refuses 'a.gif'.
     */
    static boolean isObjectUploadOK(permissions per, String fileName) {
        if (fileName == null || fileName.isEmpty() || !fileName.contains(".")) {
            return false;
        }
        String[] fileNameParts = fileName.split("\\.");
        String extension = fileNameParts[fileNameParts.length - 1];
        Map<String, Object> permitted = per.getPermitted();
        Map<String, Object> nonPermitted = per.getNonPermitted();
        if (permitted.keySet().size() > 0) {
            if (permitted.containsKey("extensions")) {
                List<String> exts = (List<String>) permitted.get("extensions");
                if (!exts.contains("*")) {
                    if (!exts.contains(extension)) {
                        return false;
                    }
                }
            }
        }

        if (nonPermitted.keySet().size() > 0) {
            if (nonPermitted.containsKey("extensions")) {
                List<String> exts = (List<String>) nonPermitted.get("extensions");
                if (exts.contains("*")) {
                    return false;
                } else if (exts.contains(extension)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks a map query between two fields, x and y, each a map whose value names a field path.
     * It collects the two field names and every relationName in y's filter and in the filters
     * along y's nested relation chain. It then applies the allow rule when permitted is non-empty
     * and returns the deny rule's result when non-permitted is non-empty. Missing x, y or either
     * value returns false.
     */
    static boolean isMapRelationOK(permissions per, Map<String, Object> data) {
        if (!data.containsKey("y") || !data.containsKey("x")) {
            return false;
        }
        List<String> relationNames = new ArrayList<>();
        List<String> values = new ArrayList<>();
        Map<String, Object> x = (Map<String, Object>) data.get("x");
        Map<String, Object> y = (Map<String, Object>) data.get("y");
        if (y.containsKey("value") && x.containsKey("value")) {
            String yValue = (String) y.get("value");
            String xValue = (String) x.get("value");
            // A 'content.' prefix is removed so the names match the plain field keys in the rules.
            // replace removes every occurrence, so 'content.price' becomes 'price'.
            yValue = yValue.contains("content.") ? yValue.replace("content.", "") : yValue;
            xValue = xValue.contains("content.") ? xValue.replace("content.", "") : xValue;
            values.add(yValue);
            values.add(xValue);
            // y must carry a filter map here, since getRelationNames reads it without a null test.
            // Nested relations contribute only when they have their own filter.
            Map<String, Object> filter = (Map<String, Object>) y.get("filter");
            relationNames = getRelationNames(filter, relationNames);
            Map<String, Object> item = y;
            // Walks y.relation, then that map's relation, and so on, until a level has no relation
            // key, adding each level's filter relation names to the same list.
            while (item.containsKey("relation")) {
                item = (Map<String, Object>) item.get("relation");
                if (item.containsKey("filter")) {
                    Map<String, Object> itemFilter = (Map<String, Object>) item.get("filter");
                    relationNames = getRelationNames(itemFilter, relationNames);
                }
            }

            if (per.getPermitted().keySet().size() > 0) {
                if (isMapRelationPermitted(per.getPermitted(), relationNames, values)) {
                } else {
                    return false;
                }
            }

            if (per.getNonPermitted().keySet().size() > 0) {
                return isMapRelationNonPermitted(per.getNonPermitted(), relationNames, values);
            }

            return true;
        }
        return false;
    }

    /**
     * Allow rule for a map query: every collected relation name must appear in relationNames, and
     * every field name in contentKeys, when those lists exist. There is no size guard, so an empty
     * contentKeys list refuses every field; for example, values ['price', 'date'] against []
     * yields false.
     */
    static boolean isMapRelationPermitted(Map<String, Object> permitted, List<String> relationNames, List<String> values) {
        // A one-element array holds the flag because the lambdas below can only capture
        // effectively final locals. Both loops run in full rather than stopping at the first miss.
        boolean[] relationAllowed = { true };
        if (permitted.containsKey("relationNames")) {
            List<String> rels = (List<String>) permitted.get("relationNames");
            relationNames.forEach(m -> {
                if (rels.stream().noneMatch(n -> n.equals(m))) {
                    relationAllowed[0] = false;
                }
            });
        }
        if (permitted.containsKey("contentKeys")) {
            List<String> keys = (List<String>) permitted.get("contentKeys");
            values.forEach(m -> {
                if (keys.stream().noneMatch(n -> n.equals(m))) {
                    relationAllowed[0] = false;
                }
            });
        }
        return relationAllowed[0];
    }

    /**
     * Deny rule for a map query: any collected relation name listed in relationNames, or any field
     * name listed in contentKeys, returns false.
     */
    static boolean isMapRelationNonPermitted(Map<String, Object> nonPermitted, List<String> relationNames,
            List<String> values) {
        boolean[] relationAllowed = { true };
        if (nonPermitted.containsKey("relationNames")) {
            List<String> rels = (List<String>) nonPermitted.get("relationNames");
            relationNames.forEach(m -> {
                if (rels.stream().anyMatch(n -> n.equals(m))) {
                    relationAllowed[0] = false;
                }
            });
        }
        if (nonPermitted.containsKey("contentKeys")) {
            List<String> keys = (List<String>) nonPermitted.get("contentKeys");
            values.forEach(m -> {
                if (keys.stream().anyMatch(n -> n.equals(m))) {
                    relationAllowed[0] = false;
                }
            });
        }
        return relationAllowed[0];
    }

    /**
     * Adds the relationName of each and, or and not block that sits directly in filter, in that
     * order, and returns the same list it was given. Deeper nesting inside those blocks is not
     * searched. Example: {and: {relationName: 'owns'}, or: {field: 'x'}} adds only 'owns'.
     */
    static List<String> getRelationNames(Map<String, Object> filter, List<String> relationNames) {
        String[] operators = { "and", "or", "not" };
        for (String o : operators) {
            if (filter.containsKey(o)) {
                Map<String, Object> operatorData = (Map<String, Object>) filter.get(o);
                if (operatorData.containsKey("relationName")) {
                    relationNames.add(operatorData.get("relationName").toString());
                }
            }
        }
        return relationNames;
    }

    /**
     * Checks the collections a map query reads from. x and y may each be a list of maps or a
     * single map with a collectionName, and every item must pass isMapCollectionItemOK.
     */
    static boolean isMapCollectionOK(permissions per, Map<String, Object> data) {
        // Refuses only when both keys are absent; a request with just one of them is checked on
        // that side.
        if (!data.containsKey("y") && !data.containsKey("x")) {
            return false;
        }
        // Only ArrayList and HashMap values are checked; LinkedHashMap also matches because it
        // extends HashMap. A value of any other type, or an absent key, adds no check on that
        // side.
        if (data.get("y") instanceof ArrayList) {
            for (Map<String, Object> obj : (ArrayList<Map<String, Object>>) data.get("y")) {
                if (!isMapCollectionItemOK(per, obj)) {
                    return false;
                }
            }
        } else if (data.get("y") instanceof HashMap) {
            if (!isMapCollectionItemOK(per, (Map<String, Object>) data.get("y"))) {
                return false;
            }
        }

        if (data.get("x") instanceof ArrayList) {
            for (Map<String, Object> obj : (ArrayList<Map<String, Object>>) data.get("x")) {
                if (!isMapCollectionItemOK(per, obj)) {
                    return false;
                }
            }
        } else if (data.get("x") instanceof HashMap) {
            if (!isMapCollectionItemOK(per, (Map<String, Object>) data.get("x"))) {
                return false;
            }
        }

        return true;
    }

    /**
     * One map-query item: collectionName is required. The item must then match a rule in the
     * permitted collections list and avoid the non-permitted rule, each only when its map is
     * non-empty.
     */
    static boolean isMapCollectionItemOK(permissions per, Map<String, Object> obj) {
        if (!obj.containsKey("collectionName")) {
            return false;
        }
        String collectionName = obj.get("collectionName").toString();
        final Map<String, Object> pData = per.getPermitted();
        Map<String, Object> nonPData = per.getNonPermitted();
        if (pData.keySet().size() > 0) {
            if (!collectionPermitted(pData, obj, "collections", collectionName)) {
                return false;
            }
        }
        if (nonPData.keySet().size() > 0) {
            return collectionNonPermitted(nonPData, obj, collectionName);
        }
        return true;
    }

    /**
     * Delete check: the same permitted and non-permitted collection rules as creation, applied to
     * the request body itself. collectionName must be present; its absence throws
     * NullPointerException, which getIncludeMainCollectionPermission catches and answers with
     * Unauthorized.
     */
    static Object isDeleteCollectionOK(permissions per, Map<String, Object> obj) {
        String collectionName = obj.get("collectionName").toString();
        final Map<String, Object> pData = per.getPermitted();
        Map<String, Object> nonPData = per.getNonPermitted();
        if (pData.keySet().size() > 0) {
            if (!collectionPermitted(pData, obj, "collections", collectionName)) {
                return false;
            }
        }

        if (nonPData.keySet().size() > 0) {
            return collectionNonPermitted(nonPData, obj, collectionName);
        }
        return true;
    }

    /**
     * Update check: the target collection name comes from main, while the values checked come from
     * obj's fields list. main must not be null for this method type.
     */
    static Object isUpdateCollectionOK(permissions per, Map<String, Object> obj, Map<String, Object> main) {
        String collectionName = main.get("collectionName").toString();
        final Map<String, Object> pData = per.getPermitted();
        Map<String, Object> nonPData = per.getNonPermitted();
        if (pData.keySet().size() > 0) {
            if (!collectionUpdatePermitted(pData, obj, "collections", collectionName)) {
                return false;
            }
        }

        if (nonPData.keySet().size() > 0) {
            return collectionUpdateNonPermitted(nonPData, obj, collectionName);
        }
        return true;
    }

    /**
     * Allow rule for an update. pData.get(key) is a list of rule maps, and the update passes when
     * at least one rule names collectionName and no visited constraint fails. Each field entry
     * gives its name under field and its value under value, or under increase when its type is
     * counter.
     */
    static boolean collectionUpdatePermitted(Map<String, Object> pData, Map<String, Object> obj, String key,
            String collectionName) {
        boolean cnameFound = false;
        for (Map<String, Object> permittedData : (ArrayList<Map<String, Object>>) pData.get(key)) {
            for (String k : permittedData.keySet()) {
                if (k.equals("collectionName")) {
                    String cname = permittedData.get(k).toString();
                    if (cname.equals(collectionName)) {
                        cnameFound = true;
                    } else {
                        // break abandons the rest of this rule, but keys visited before
                        // collectionName in the map's iteration order have already been applied. A
                        // rule for another collection can therefore still refuse the update if its
                        // contentData or contentKeys come first.
                        break;
                    }
                }
                if (k.equals("contentData")) {
                    Map<String, Object> contentData = (Map<String, Object>) permittedData.get(k);
                    List<Map<String, Object>> fields = (ArrayList<Map<String, Object>>) obj.get("fields");
                    for (Map<String, Object> field : fields) {
                        String fName = field.get("field").toString();
                        Object value;
                        // For counters the increment is checked, not the resulting total. Example:
                        // {field: 'stock', type: 'counter', increase: 3} against {stock: {lte:
                        // 10}} passes whatever the current stock is, while increase 12 fails.
                        if (field.containsKey("type") && field.get("type").equals("counter")) {
                            value = field.get("increase");
                        } else {
                            value = field.get("value");
                        }
                        if (contentData.containsKey(fName)) {
                            Map<String, Object> d = (Map<String, Object>) contentData.get(fName);
                            if (d.containsKey("gt")) {
                                if (!isGreaterThan(value, d.get("gt"))) {
                                    return false;
                                }
                            }
                            if (d.containsKey("lt")) {
                                if (!isLessThan(value, d.get("lt"))) {
                                    return false;
                                }
                            }
                            if (d.containsKey("gte")) {
                                if (!isGreaterThanEqual(value, d.get("gte"))) {
                                    return false;
                                }
                            }
                            if (d.containsKey("lte")) {
                                if (!isLessThanEqual(value, d.get("lte"))) {
                                    return false;
                                }
                            }
                            if (d.containsKey("not")) {
                                if (!isNot(value, (ArrayList) d.get("not"))) {
                                    return false;
                                }
                            }
                            if (d.containsKey("eq")) {
                                if (!isEq(value, (ArrayList) d.get("eq"))) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                // With a non-empty list every updated field name must be listed; an empty list
                // accepts any field.
                if (k.equals("contentKeys")) {
                    List<String> keys = (ArrayList<String>) permittedData.get(k);
                    List<Map<String, Object>> fields = (ArrayList<Map<String, Object>>) obj.get("fields");
                    for (Map<String, Object> field : fields) {
                        String fName = field.get("field").toString();
                        if (keys.size() > 0) {
                            if (keys.stream().noneMatch(m -> m.equals(fName))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        // No rule named this collection, so the update is refused even though no constraint
        // failed.
        if (cnameFound) {
        } else {
            return false;
        }
        return true;
    }

    /**
     * Deny rule for an update. The collection is refused if it is listed under collectionName. The
     * fields are refused if any value meets a listed bound or any field name is listed under
     * contentKeys.
     */
    static boolean collectionUpdateNonPermitted(Map<String, Object> nonPermittedData, Map<String, Object> obj,
            String collectionName) {
        for (String k : nonPermittedData.keySet()) {
            if (k.equals("collectionName")) {
                // Unlike the allow rule, collectionName here is a list of names rather than one
                // name per rule.
                List<String> cnames = (ArrayList<String>) nonPermittedData.get(k);
                if (cnames.stream().anyMatch(m -> m.equals(collectionName))) {
                    return false;
                }
            }
            if (k.equals("contentData")) {
                Map<String, Object> contentData = (Map<String, Object>) nonPermittedData.get(k);
                List<Map<String, Object>> fields = (ArrayList<Map<String, Object>>) obj.get("fields");
                for (Map<String, Object> field : fields) {
                    String fName = field.get("field").toString();
                    Object value;
                    if (field.containsKey("type") && field.get("type").equals("counter")) {
                        value = field.get("increase");
                    } else {
                        value = field.get("value");
                    }
                    if (contentData.containsKey(fName)) {
                        Map<String, Object> d = (Map<String, Object>) contentData.get(fName);
                        if (d.containsKey("gt")) {
                            if (isGreaterThan(value, d.get("gt"))) {
                                return false;
                            }
                        }
                        if (d.containsKey("lt")) {
                            if (isLessThan(value, d.get("lt"))) {
                                return false;
                            }
                        }
                        if (d.containsKey("gte")) {
                            if (isGreaterThanEqual(value, d.get("gte"))) {
                                return false;
                            }
                        }
                        if (d.containsKey("lte")) {
                            if (isLessThanEqual(value, d.get("lte"))) {
                                return false;
                            }
                        }
                        if (d.containsKey("not")) {
                            if (isNot(value, (ArrayList) d.get("not"))) {
                                return false;
                            }
                        }
                        if (d.containsKey("eq")) {
                            if (isEq(value, (ArrayList) d.get("eq"))) {
                                return false;
                            }
                        }
                    }
                }
            }
            if (k.equals("contentKeys")) {
                List<String> keys = (ArrayList<String>) nonPermittedData.get(k);
                List<Map<String, Object>> fields = (ArrayList<Map<String, Object>>) obj.get("fields");
                for (Map<String, Object> field : fields) {
                    String fName = field.get("field").toString();
                    if (keys.size() > 0) {
                        if (keys.stream().anyMatch(m -> m.equals(fName))) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Create-relation check: the allow rule runs when permitted is non-empty, and the deny rule's
     * result is returned when non-permitted is non-empty. With both maps empty the relation is
     * allowed.
     */
    static Object isCreateRelationOK(permissions per, Map<String, Object> obj, Map<String, Object> main) {
        final Map<String, Object> nonPermitted = per.getNonPermitted();
        final Map<String, Object> permitted = per.getPermitted();

        if (permitted.keySet().size() > 0) {
            if (!relationPermitted(permitted, obj, main)) {
                return false;
            }
        }

        if (nonPermitted.keySet().size() > 0) {
            return relationNonPermitted(nonPermitted, obj, main);
        }
        return true;
    }

    /**
     * Delete-relation check, using the same two rules in the same order as isCreateRelationOK.
     */
    static Object isDeleteRelationOK(permissions per, Map<String, Object> obj, Map<String, Object> main) {
        final Map<String, Object> nonPermitted = per.getNonPermitted();
        final Map<String, Object> permitted = per.getPermitted();

        if (permitted.keySet().size() > 0) {
            if (!relationPermitted(permitted, obj, main)) {
                return false;
            }
        }

        if (nonPermitted.keySet().size() > 0) {
            return relationNonPermitted(nonPermitted, obj, main);
        }
        return true;
    }

    /**
     * Allow rule for a relation request. obj must carry a non-empty relations list whose first
     * entry has a relationName, plus a contents list; if any is missing the result is false. Each
     * rule key then adds a check: relationName lists the allowed names, subCollection holds
     * collection rules for new contents, and mainSub restricts which collections may sit under
     * main's collection.
     */
    static boolean relationPermitted(Map<String, Object> pData, Map<String, Object> obj, Map<String, Object> main) {
        if (!obj.containsKey("relations")) {
            return false;
        }
        List<Map<String, Object>> relations = (ArrayList<Map<String, Object>>) obj.get("relations");
        if (relations.size() < 1) {
            return false;
        }
        // Only the first relation's name is checked; later entries in relations are not read.
        Map<String, Object> relation = relations.get(0);
        if (!relation.containsKey("relationName")) {
            return false;
        }
        if (!obj.containsKey("contents")) {
            return false;
        }
        List<Map<String, Object>> contents = (ArrayList<Map<String, Object>>) obj.get("contents");
        String relationName = relation.get("relationName").toString();
        for (String k : pData.keySet()) {
            if (k.equals("relationName")) {
                List<String> rNames = (ArrayList<String>) pData.get(k);
                if (rNames.stream().noneMatch(m -> m.equals(relationName))) {
                    return false;
                }
            }
            if (k.equals("subCollection")) {
                for (Map<String, Object> content : contents) {
                    // Contents that carry an id are skipped, so subCollection and mainSub rules
                    // apply only to contents without one.
                    if (!content.containsKey("id")) {
                        if (!content.containsKey("collectionName")) {
                            return false;
                        }
                        // collectionPermitted is called with key 'subCollection', so
                        // pData.subCollection must be a list of rule maps, and the content must
                        // match one of them by collectionName.
                        if (!collectionPermitted(pData, content, "subCollection",
                                content.get("collectionName").toString())) {
                            return false;
                        }
                    }
                }
            }
            // For each new content, every mainSub entry whose main equals main's collectionName
            // must list the content's collection in sub. Example: [{main: 'users', sub:
            // ['posts']}] with main 'users' refuses a new 'comments' content. Entries for other
            // mains are ignored.
            if (k.equals("mainSub")) {
                List<Map<String, Object>> mainSub = (ArrayList<Map<String, Object>>) pData.get("mainSub");
                for (Map<String, Object> content : contents) {
                    if (!content.containsKey("id")) {
                        for (Map<String, Object> ms : mainSub) {
                            String mainCollectionName = main.get("collectionName").toString();
                            List<String> sub = (List<String>) ms.get("sub");
                            if (ms.get("main").toString().equals(mainCollectionName)
                                    && sub.stream().noneMatch(m -> m.equals(content.get("collectionName").toString()))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deny rule for a relation request. Its structural checks match relationPermitted and also
     * return false, so a request without relations or contents is refused through this side as
     * well. It also returns false for a listed relationName, a new content that fails
     * collectionNonPermitted, or a new content whose collection is listed under a matching mainSub
     * entry.
     */
    static boolean relationNonPermitted(Map<String, Object> pData, Map<String, Object> obj, Map<String, Object> main) {
        if (!obj.containsKey("relations")) {
            return false;
        }
        List<Map<String, Object>> relations = (ArrayList<Map<String, Object>>) obj.get("relations");
        if (relations.size() < 1) {
            return false;
        }
        Map<String, Object> relation = relations.get(0);
        if (!relation.containsKey("relationName")) {
            return false;
        }
        if (!obj.containsKey("contents")) {
            return false;
        }
        List<Map<String, Object>> contents = (ArrayList<Map<String, Object>>) obj.get("contents");
        String relationName = relation.get("relationName").toString();
        for (String k : pData.keySet()) {
            if (k.equals("relationName")) {
                List<String> rNames = (ArrayList<String>) pData.get(k);
                if (rNames.stream().anyMatch(m -> m.equals(relationName))) {
                    return false;
                }
            }
            if (k.equals("subCollection")) {
                // Here subCollection is a single non-permitted map, passed as is to
                // collectionNonPermitted, unlike the list of rules the allow side reads.
                Map<String, Object> subCollection = (Map<String, Object>) pData.get(k);
                for (Map<String, Object> content : contents) {
                    if (!content.containsKey("id")) {
                        if (!content.containsKey("collectionName")) {
                            return false;
                        }
                        if (!collectionNonPermitted(subCollection, content, content.get("collectionName").toString())) {
                            return false;
                        }
                    }
                }
            }
            if (k.equals("mainSub")) {
                List<Map<String, Object>> mainSub = (ArrayList<Map<String, Object>>) pData.get("mainSub");
                for (Map<String, Object> content : contents) {
                    if (!content.containsKey("id")) {
                        for (Map<String, Object> ms : mainSub) {
                            String mainCollectionName = main.get("collectionName").toString();
                            List<String> sub = (List<String>) ms.get("sub");
                            if (ms.get("main").toString().equals(mainCollectionName)
                                    && sub.stream().anyMatch(m -> m.equals(content.get("collectionName").toString()))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Create-collection check: a body without contents is treated as one item. Otherwise each item
     * of contents must pass, and an empty contents list is allowed.
     */
    static Object isCreateCollectionOK(permissions per, Map<String, Object> reqObj) {
        if (!reqObj.containsKey("contents")) {
            return isCreateCollectionItemOK(per, reqObj);
        }
        List<Map<String, Object>> contents = (List<Map<String, Object>>) reqObj.get("contents");
        for (Map<String, Object> obj : contents) {
            if (!isCreateCollectionItemOK(per, obj)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One created item: collectionName is required, then the permitted collections list and the
     * non-permitted map are applied, each only when its map is non-empty.
     */
    static boolean isCreateCollectionItemOK(permissions per, Map<String, Object> obj) {
        if (!obj.containsKey("collectionName")) {
            return false;
        }
        String collectionName = obj.get("collectionName").toString();
        final Map<String, Object> pData = per.getPermitted();
        Map<String, Object> nonPData = per.getNonPermitted();
        if (pData.keySet().size() > 0) {
            if (!collectionPermitted(pData, obj, "collections", collectionName)) {
                return false;
            }
        }
        if (nonPData.keySet().size() > 0) {
            return collectionNonPermitted(nonPData, obj, collectionName);
        }
        return true;
    }

    /**
     * Allow rule shared by create, map, delete and the relation sub-collections. pData.get(key) is
     * a list of rule maps, each naming one collectionName, with optional contentData bounds and
     * contentKeys over obj's content map. It passes when some rule names collectionName and no
     * visited check fails; an empty list refuses. As in collectionUpdatePermitted, break stops a
     * rule only after keys visited before collectionName have been applied.
     */
    static boolean collectionPermitted(Map<String, Object> pData, Map<String, Object> obj, String key,
            String collectionName) {
        boolean cnameFound = false;
        for (Map<String, Object> permittedData : (ArrayList<Map<String, Object>>) pData.get(key)) {
            for (String k : permittedData.keySet()) {
                if (k.equals("collectionName")) {
                    String cname = permittedData.get(k).toString();
                    if (cname.equals(collectionName)) {
                        cnameFound = true;
                    } else {
                        break;
                    }
                }
                if (k.equals("contentData")) {
                    Map<String, Object> contentData = (Map<String, Object>) permittedData.get(k);
                    // obj must carry a content map when the rule has contentData. Each content
                    // field with a bounds entry is tested; for example, content {age: 15} against
                    // {age: {gte: 18}} returns false.
                    Map<String, Object> content = (Map<String, Object>) obj.get("content");
                    for (String c : content.keySet()) {
                        Object value = content.get(c);
                        if (contentData.containsKey(c)) {
                            Map<String, Object> d = (Map<String, Object>) contentData.get(c);
                            if (d.containsKey("gt")) {
                                if (!isGreaterThan(value, d.get("gt"))) {
                                    return false;
                                }
                            }
                            if (d.containsKey("lt")) {
                                if (!isLessThan(value, d.get("lt"))) {
                                    return false;
                                }
                            }
                            if (d.containsKey("gte")) {
                                if (!isGreaterThanEqual(value, d.get("gte"))) {
                                    return false;
                                }
                            }
                            if (d.containsKey("lte")) {
                                if (!isLessThanEqual(value, d.get("lte"))) {
                                    return false;
                                }
                            }
                            if (d.containsKey("not")) {
                                if (!isNot(value, (ArrayList) d.get("not"))) {
                                    return false;
                                }
                            }
                            if (d.containsKey("eq")) {
                                if (!isEq(value, (ArrayList) d.get("eq"))) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                // With a non-empty key list every content key must be listed, so content {title:
                // 'a', draft: true} against ['title'] returns false.
                if (k.equals("contentKeys")) {
                    List<String> keys = (ArrayList<String>) permittedData.get(k);
                    Map<String, Object> content = (Map<String, Object>) obj.get("content");
                    for (String c : content.keySet()) {
                        if (keys.size() > 0) {
                            if (keys.stream().noneMatch(m -> m.equals(c))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        if (cnameFound) {
        } else {
            return false;
        }
        return true;
    }

    /**
     * Deny rule over one map. collectionName lists forbidden collections, contentData lists bounds
     * that forbid a value when met, and contentKeys lists forbidden content keys. An empty
     * contentKeys list forbids nothing, because anyMatch over it is false.
     */
    static boolean collectionNonPermitted(Map<String, Object> nonPermittedData, Map<String, Object> obj,
            String collectionName) {
        for (String k : nonPermittedData.keySet()) {
            if (k.equals("collectionName")) {
                List<String> cnames = (ArrayList<String>) nonPermittedData.get(k);
                if (cnames.stream().anyMatch(m -> m.equals(collectionName))) {
                    return false;
                }
            }
            if (k.equals("contentData")) {
                Map<String, Object> contentData = (Map<String, Object>) nonPermittedData.get(k);
                Map<String, Object> content = (Map<String, Object>) obj.get("content");
                for (String c : content.keySet()) {
                    Object value = content.get(c);
                    if (contentData.containsKey(c)) {
                        Map<String, Object> d = (Map<String, Object>) contentData.get(c);
                        if (d.containsKey("gt")) {
                            if (isGreaterThan(value, d.get("gt"))) {
                                return false;
                            }
                        }
                        if (d.containsKey("lt")) {
                            if (isLessThan(value, d.get("lt"))) {
                                return false;
                            }
                        }
                        if (d.containsKey("gte")) {
                            if (isGreaterThanEqual(value, d.get("gte"))) {
                                return false;
                            }
                        }
                        if (d.containsKey("lte")) {
                            if (isLessThanEqual(value, d.get("lte"))) {
                                return false;
                            }
                        }
                        if (d.containsKey("not")) {
                            if (isNot(value, (ArrayList) d.get("not"))) {
                                return false;
                            }
                        }
                        if (d.containsKey("eq")) {
                            if (isEq(value, (ArrayList) d.get("eq"))) {
                                return false;
                            }
                        }
                    }
                }
            }
            if (k.equals("contentKeys")) {
                List<String> keys = (ArrayList<String>) nonPermittedData.get(k);
                Map<String, Object> content = (Map<String, Object>) obj.get("content");
                for (String c : content.keySet()) {
                    if (keys.stream().anyMatch(m -> m.equals(c))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Strict lower bound. Integer, Double and Long values are compared with the limit as doubles,
     * and the limit must be a Number. Any other value type, including String, Float and null,
     * returns true. Example: isGreaterThan(5, 5) is false and isGreaterThan(6, 5.5) is true.
     */
    static boolean isGreaterThan(Object value, Object limit) {
        if (value instanceof Integer) {
            if ((Integer) value <= ((Number) limit).doubleValue()) {
                return false;
            }
        } else if (value instanceof Double) {
            if ((Double) value <= ((Number) limit).doubleValue()) {
                return false;
            }
        } else if (value instanceof Long) {
            if ((Long) value <= ((Number) limit).doubleValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inclusive lower bound with the same value handling as isGreaterThan: isGreaterThanEqual(5,
     * 5) is true and isGreaterThanEqual(4, 4.5) is false.
     */
    static boolean isGreaterThanEqual(Object value, Object limit) {
        if (value instanceof Integer) {
            if ((Integer) value < ((Number) limit).doubleValue()) {
                return false;
            }
        } else if (value instanceof Double) {
            if ((Double) value < ((Number) limit).doubleValue()) {
                return false;
            }
        } else if (value instanceof Long) {
            if ((Long) value < ((Number) limit).doubleValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strict upper bound with the same value handling: isLessThan(5, 5) is false and isLessThan(4,
     * 4.5) is true. Non-numeric values return true.
     */
    static boolean isLessThan(Object value, Object limit) {
        if (value instanceof Integer) {
            if ((Integer) value >= ((Number) limit).doubleValue()) {
                return false;
            }
        } else if (value instanceof Double) {
            if ((Double) value >= ((Number) limit).doubleValue()) {
                return false;
            }
        } else if (value instanceof Long) {
            if ((Long) value >= ((Number) limit).doubleValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inclusive upper bound: isLessThanEqual(5, 5) is true and isLessThanEqual(6L, 5) is false.
     */
    static boolean isLessThanEqual(Object value, Object limit) {
        if (value instanceof Integer) {
            if ((Integer) value > ((Number) limit).doubleValue()) {
                return false;
            }
        } else if (value instanceof Double) {
            if ((Double) value > ((Number) limit).doubleValue()) {
                return false;
            }
        } else if (value instanceof Long) {
            if ((Long) value > ((Number) limit).doubleValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no candidate has the same string form as val. Values compare by toString, so 5
     * matches '5' but not 5.0, whose string form is '5.0'.
     */
    static boolean isNot(Object val, List<Object> candidates) {
        return candidates.stream().noneMatch(m -> val.toString().equals(m.toString()));
    }

    /**
     * True when some candidate has the same string form as val. An empty candidate list gives
     * false, so eq: [] in an allow rule refuses every value.
     */
    static boolean isEq(Object val, List<Object> candidates) {
        return candidates.stream().anyMatch(m -> val.toString().equals(m.toString()));
    }

    /**
     * Decrypts the data header. It Base64-decodes the input, decrypts it with AES under the Base64
     * key in Envs.dataKey, and turns the bytes into a String with the platform default charset.
     * Cipher.getInstance with 'AES' uses the provider's default mode and padding. The key must
     * decode to 16, 24 or 32 bytes, or init throws InvalidKeyException.
     */
    static String parseData(String data) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final Cipher cipher = Cipher.getInstance("AES");
        byte[] decodedKey = Base64.getDecoder().decode(Envs.dataKey);
        final SecretKey key = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] txt = cipher.doFinal(Base64.getDecoder().decode(data));
        return new String(txt);
    }

    /**
     * Gate for map-based requests. On success it returns Object[]{MongoTemplate, applicationId,
     * organizationId}. Otherwise it returns a ResponseResult response: 403 'Not Permitted' when a
     * rule refuses, or 403 'Unauthorized' in every other case. Callers must test the result's
     * type.
     */
    public static Object checkToken(Map<String, String> headers, Map<String, Object> obj,
            @Nullable Map<String, Object> main) {
        ResponseResult rr = new ResponseResult();
        JSONObject perm = null;
        // Without both the data and status headers, perm stays null and the request ends as
        // Unauthorized below.
        if (headers.containsKey("data") && headers.containsKey("status")) {
            try {
                perm = new JSONObject(parseData(headers.get("data")));
                if (perm.has("roleRules")) {
                    String roleRules = perm.getString("roleRules");
                    roleRulesTO rrt = new ObjectMapper().readValue(roleRules, roleRulesTO.class);
                    // Only the first permissions entry is evaluated; an empty list throws and is
                    // answered by the catch.
                    permissions p = rrt.getPermissions().get(0);
                    // Relation methods other than map, and collection update and delete, pass here
                    // without a rule check. getIncludeMainCollectionPermission runs isPermitted
                    // for every combination.
                    if ((rrt.getMethodContentType().equals("relation") && !rrt.getMethodType().equals("map")) ||
                            (rrt.getMethodType().equals("update")
                                    && rrt.getMethodContentType().equals("collection"))
                            ||
                            (rrt.getMethodType().equals("delete")
                                    && rrt.getMethodContentType().equals("collection"))) {

                    } else {
                        Object isPermit = isPermitted(p, obj, rrt, main);
                        // isPermitted returns a Boolean on every path, so this cast holds.
                        if (!((Boolean) isPermit)) {
                            rr.setStatus(HttpStatus.FORBIDDEN);
                            rr.setMessage("Not Permitted");
                            rr.setSuccess(false);
                            return rr.response();
                        }
                    }
                }
            } catch (Exception e) {
                // Any decryption, parsing or checking failure clears perm and ends as Unauthorized
                // rather than Not Permitted. This includes a rule checker throwing on a malformed
                // body.
                perm = null;
            }
        }
        // A decrypted record with no roleRules skips the rule check and is judged only by
        // applicationId and the status header.
        if (perm != null && perm.has("applicationId")) {
            // The status header must be exactly the string '200'; any other value with valid data
            // is Unauthorized.
            if (headers.get("status").equals("200")) {
                connectDB con = new connectDB();
                MongoTemplate db = con.connect(perm.getString("applicationId"));
                // organizationId must be present in the record, since getString throws
                // JSONException for a missing key and this line is outside the try.
                return new Object[] { db, perm.getString("applicationId"), perm.getString("organizationId") };
            } else {
                rr.setStatus(HttpStatus.FORBIDDEN);
                rr.setSuccess(false);
                rr.setMessage("Unauthorized");
                return rr.response();
            }
        } else {
            rr.setStatus(HttpStatus.FORBIDDEN);
            rr.setSuccess(false);
            rr.setMessage("Unauthorized");
            return rr.response();
        }
    }

    /**
     * File variant of checkToken, with the same headers, results and error responses; the rule
     * check uses the file name. For 'object' rules the skip condition never matches, so upload and
     * download rules are evaluated whenever roleRules is present.
     */
    public static Object checkToken(Map<String, String> headers, String fileName) {
        ResponseResult rr = new ResponseResult();
        JSONObject perm = null;
        if (headers.containsKey("data") && headers.containsKey("status")) {
            try {
                perm = new JSONObject(parseData(headers.get("data")));
                if (perm.has("roleRules")) {
                    String roleRules = perm.getString("roleRules");
                    roleRulesTO rrt = new ObjectMapper().readValue(roleRules, roleRulesTO.class);
                    permissions p = rrt.getPermissions().get(0);
                    if ((rrt.getMethodContentType().equals("relation") && !rrt.getMethodType().equals("map")) ||
                            (rrt.getMethodType().equals("update")
                                    && rrt.getMethodContentType().equals("collection"))
                            ||
                            (rrt.getMethodType().equals("delete")
                                    && rrt.getMethodContentType().equals("collection"))) {

                    } else {
                        Object isPermit = isPermitted(p, fileName, rrt);
                        if (!((Boolean) isPermit)) {
                            rr.setStatus(HttpStatus.FORBIDDEN);
                            rr.setMessage("Not Permitted");
                            rr.setSuccess(false);
                            return rr.response();
                        }
                    }
                }
            } catch (Exception e) {
                perm = null;
            }
        }
        if (perm != null && perm.has("applicationId")) {
            if (headers.get("status").equals("200")) {
                connectDB con = new connectDB();
                MongoTemplate db = con.connect(perm.getString("applicationId"));
                return new Object[] { db, perm.getString("applicationId"), perm.getString("organizationId") };
            } else {
                rr.setStatus(HttpStatus.FORBIDDEN);
                rr.setSuccess(false);
                rr.setMessage("Unauthorized");
                return rr.response();
            }
        } else {
            rr.setStatus(HttpStatus.FORBIDDEN);
            rr.setSuccess(false);
            rr.setMessage("Unauthorized");
            return rr.response();
        }
    }

    /**
     * Runs isPermitted for every method combination, including those checkToken lets through, with
     * main supplied. Returns true when allowed or when the record has no roleRules, 403 'Not
     * Permitted' when a rule refuses, and 403 'Unauthorized' when headers are missing or anything
     * throws. Unlike checkToken, it checks neither the status header nor applicationId.
     */
    public static Object getIncludeMainCollectionPermission(Map<String, String> headers, Map<String, Object> obj,
            @Nullable Map<String, Object> main) {
        ResponseResult rr = new ResponseResult();
        JSONObject perm = null;
        if (headers.containsKey("data") && headers.containsKey("status")) {
            try {
                perm = new JSONObject(parseData(headers.get("data")));
                if (perm.has("roleRules")) {
                    String roleRules = perm.getString("roleRules");
                    roleRulesTO rrt = new ObjectMapper().readValue(roleRules, roleRulesTO.class);
                    permissions p = rrt.getPermissions().get(0);
                    Object isPermit = isPermitted(p, obj, rrt, main);
                    if (!((Boolean) isPermit)) {
                        rr.setStatus(HttpStatus.FORBIDDEN);
                        rr.setMessage("Not Permitted");
                        rr.setSuccess(false);
                        return rr.response();
                    }
                }
            } catch (Exception e) {
                perm = null;
            }
        }
        // perm is null both when the headers were missing and when the catch above ran.
        if (perm == null) {
            rr.setStatus(HttpStatus.FORBIDDEN);
            rr.setSuccess(false);
            rr.setMessage("Unauthorized");
            return rr.response();
        }
        return true;
    }

    /**
     * Sends the user data with the caller's token to the auth service's add endpoint. The value
     * returned by SendHttpPost is discarded.
     */
    public void addApplicationUser(JSONObject data, String token) {
        PostData.SendHttpPost(Envs.auth_service + "/add/appuser", data, token);
    }

    /**
     * Same as addApplicationUser, but sent to the update endpoint; the reply is discarded.
     */
    public void updateApplicationUser(JSONObject data, String token) {
        PostData.SendHttpPost(Envs.auth_service + "/update/appuser", data, token);
    }

    /**
     * Same as addApplicationUser, but sent to the delete endpoint; the reply is discarded.
     */
    public void deleteApplicationUser(JSONObject data, String token) {
        PostData.SendHttpPost(Envs.auth_service + "/delete/appuser", data, token);
    }

    /**
     * Decodes URL-safe Base64, which uses '-' and '_' in place of '+' and '/', into a String using
     * the platform default charset.
     */
    @SuppressWarnings("unused")
    private static String decode(String encodedString) {
        return new String(Base64.getUrlDecoder().decode(encodedString));
    }

    /**
     * Authorizes perm's role for a method path against the roles document stored under that path
     * in db. Returns true when allowed, 404 'Role Permissions Not Found' when no document exists
     * or its permissions list is empty, and 403 'Unauthorized' otherwise. Without an exception
     * name the role must be in permissions; with one, the document's exceptions entries decide
     * instead and permissions is not consulted.
     */
    public Object checkRoles(String path, MongoTemplate db, JSONObject perm,
            @Nullable String exception) {
        // findOne returns the first document whose method equals path, or null when none matches.
        Query query = new Query(Criteria.where("method").is(path));
        roles rls = db.findOne(query, roles.class);
        ResponseResult rr = new ResponseResult();
        if (rls != null && rls.getPermissions().size() >= 1) {
            if (exception == null) {
                // The role is compared by exact string equality; getString throws JSONException
                // when perm has no role.
                if (rls.getPermissions().stream().anyMatch(m -> m.equals(perm.getString("role")))) {

                } else {
                    rr.setStatus(HttpStatus.FORBIDDEN);
                    rr.setSuccess(false);
                    rr.setMessage("Unauthorized");
                    return rr.response();
                }
            } else {
                // An exception name on a document with no exceptions list, or an empty one, is
                // refused.
                if (rls.getExceptions() != null && rls.getExceptions().size() > 0) {
                    boolean authorize = true;
                    for (Map x : rls.getExceptions()) {
                        // Entries are scanned in order. An entry of this type whose
                        // never_permitted lists the role denies access, and one without
                        // never_permitted ends the scan as allowed. An entry whose list omits the
                        // role lets the scan go on. Example: [{type: 'own', never_permitted:
                        // ['guest']}] with exception 'own' denies 'guest' and allows 'editor'. No
                        // matching type also allows.
                        if (x.containsKey("type") && exception.equals(x.get("type"))) {
                            if (x.containsKey("never_permitted")) {
                                List<String> np = (List<String>) x.get("never_permitted");
                                if (np.contains(perm.getString("role"))) {
                                    authorize = false;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    if (!authorize) {
                        rr.setStatus(HttpStatus.FORBIDDEN);
                        rr.setSuccess(false);
                        rr.setMessage("Unauthorized");
                        return rr.response();
                    }
                } else {
                    rr.setStatus(HttpStatus.FORBIDDEN);
                    rr.setSuccess(false);
                    rr.setMessage("Unauthorized");
                    return rr.response();
                }
            }
        } else {
            rr.setStatus(HttpStatus.NOT_FOUND);
            rr.setSuccess(false);
            rr.setMessage("Role Permissions Not Found");
            return rr.response();
        }
        return true;
    }
}
