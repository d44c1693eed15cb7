/*
 * Unit tests of TokenOperations.isPermitted, which decides a request from one permissions entry of
 * parsed roleRules. The helpers write JSON with single quotes and turn it into maps or a
 * roleRulesTO through one shared ObjectMapper. They always pass the first permissions entry, so
 * every rule set here has exactly one. Data requests use the four-argument form with an optional
 * main-collection map, and file names use the three-argument form.
 */
package com.ixravan.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PermissionRulesTest {

    static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Allows only books with price at most 100 and content keys title and price;
     * TokenOperationsTest imports it statically.
     */
    static final String BOOKS = "{'collections':[{'collectionName':'books','contentData':{'price':{'lte':100}},"
            + "'contentKeys':['title','price']}]}";
    /**
     * This rule set is used both as a collection rule and as a relation rule for recommendation
     * requests.
     */
    static final String RECOMMEND = "{'relationship':['similar'],'collection':'books','nodes':[{'collection':'books'}],"
            + "'mainNodes':[{'collection':'books'}],'mainSub':[{'main':'books','sub':['books']}]}";

    static Map<String, Object> map(String json) throws Exception {
        return mapper.readValue(json.replace('\'', '"'), Map.class);
    }

    /**
     * Builds the roleRules string as the gateway header carries it; rules() parses that same
     * string into a roleRulesTO.
     */
    static String roleRules(String contentType, String methodType, String permitted, String nonPermitted) {
        return ("{'methodContentType':'" + contentType + "','methodType':'" + methodType + "','permissions':[{'permitted':"
                + permitted + ",'nonPermitted':" + nonPermitted + "}]}").replace('\'', '"');
    }

    static roleRulesTO rules(String contentType, String methodType, String permitted, String nonPermitted)
            throws Exception {
        return mapper.readValue(roleRules(contentType, methodType, permitted, nonPermitted), roleRulesTO.class);
    }

    static boolean permitted(roleRulesTO rr, String obj, String main) throws Exception {
        // A null main is passed on as null rather than parsed, for method types that have no main
        // collection.
        return (Boolean) TokenOperations.isPermitted(rr.getPermissions().get(0), map(obj), rr,
                main == null ? null : map(main));
    }

    static boolean filePermitted(roleRulesTO rr, String fileName) {
        return (Boolean) TokenOperations.isPermitted(rr.getPermissions().get(0), fileName, rr);
    }

    /**
     * price is inserted as text, so a CSV value such as 99.5 or 10000000000 reaches Jackson
     * unchanged and is read as a Double or, being above the int range, a Long.
     */
    static String book(Object price) {
        return "{'collectionName':'books','content':{'title':'Dune','price':" + price + "}}";
    }

    static String recommendation(String relationship) {
        return "{'nodes':[{'collection':'books'}],'mainNodes':[{'collection':'books'}],'relationship':'"
                + relationship + "'}";
    }

    @Test
    void collectionRequestsAreDecidedByTheirRules() throws Exception {
        roleRulesTO create = rules("collection", "create", BOOKS, "{}");
        // On create the entries sit in a contents list; 50 passes lte 100 and 150 does not.
        assertTrue(permitted(create, "{'contents':[" + book(50) + "]}", null));
        assertFalse(permitted(create, "{'contents':[" + book(150) + "]}", null));
        // cars is not among the rule's collections, so deleting from it is refused.
        assertFalse(permitted(rules("collection", "delete", BOOKS, "{}"), "{'collectionName':'cars','content':{}}", null));
        roleRulesTO update = rules("collection", "update", BOOKS, "{'collectionName':['archive']}");
        String books = "{'collectionName':'books'}";
        assertTrue(permitted(update, "{'fields':[{'field':'price','value':80}]}", books));
        // A counter increase of 101 is expected to be refused under lte 100, just like a plain
        // value above the limit.
        assertFalse(permitted(update, "{'fields':[{'field':'price','type':'counter','increase':101}]}", books));
        // Only nonPermitted is set here: a map whose y list is empty passes, while one whose y
        // holds a books entry is refused.
        roleRulesTO map = rules("collection", "map", "{}", "{'collectionName':['books']}");
        assertTrue(permitted(map, "{'x':{'collectionName':'authors','content':{}},'y':[]}", null));
        assertFalse(permitted(map, "{'x':{'collectionName':'authors','content':{}},'y':[" + book(1) + "]}", null));
    }

    @ParameterizedTest
    @CsvSource({ "gt, 10, 11, true", "gt, 10, 10, false", "gt, 10.0, 10.5, true", "lt, 10, 9, true",
            "lt, 10, 10, false", "gte, 10, 10, true", "gte, 10, 9, false", "lte, 10, 10, true", "lte, 10, 11, false",
            "lte, 9999999999, 10000000000, false", "lte, 100, 99.5, true", "gt, 10.5, 10, false",
            "not, [10], 11, true", "not, [10], 10, false", "eq, [10], 10, true", "eq, [10], 11, false" })
    void contentDataRulesLetThroughOnThePermittedSideWhatTheyRefuseOnTheOther(String rule, String limit,
            String price, boolean inRule) throws Exception {
        // Each row gives an operator, a limit, a price and whether the price meets the rule. For
        // example, in "gt, 10, 10, false", 10 > 10 fails, so the permitted side refuses the book
        // and the nonPermitted side, with the same contentData, lets it through; not and eq take a
        // list as their limit.
        String contentData = "{'price':{'" + rule + "':" + limit + "}}";
        String permitted = "{'collections':[{'collectionName':'books','contentData':" + contentData + "}]}";
        assertEquals(inRule, permitted(rules("collection", "create", permitted, "{}"), book(price), null));
        String nonPermitted = "{'contentData':" + contentData + "}";
        assertEquals(!inRule, permitted(rules("collection", "create", "{}", nonPermitted), book(price), null));
    }

    @Test
    void contentRulesApplyOnlyToTheirOwnCollection() throws Exception {
        // The book is matched only against the books entry, so the cars limit of 10 does not
        // refuse price 50.
        String twoCollections = "{'collections':[{'collectionName':'books','contentData':{'price':{'lte':100}}},"
                + "{'collectionName':'cars','contentData':{'price':{'lte':10}}}]}";
        assertTrue(permitted(rules("collection", "create", twoCollections, "{}"), book(50), null));
        assertTrue(permitted(rules("collection", "update", twoCollections, "{}"),
                "{'fields':[{'field':'price','value':50}]}", "{'collectionName':'books'}"));
    }

    @Test
    void contentKeysListWhatMayBeWrittenAndWhatMayNot() throws Exception {
        // On the permitted side contentKeys lists the only keys allowed, so book(1), which also
        // has price, is refused. On the nonPermitted side it lists the keys that are forbidden.
        roleRulesTO onlyTitle = rules("collection", "create",
                "{'collections':[{'collectionName':'books','contentKeys':['title']}]}", "{}");
        assertTrue(permitted(onlyTitle, "{'collectionName':'books','content':{'title':'Dune'}}", null));
        assertFalse(permitted(onlyTitle, book(1), null));
        roleRulesTO noPrice = rules("collection", "create", "{}", "{'contentKeys':['price']}");
        assertTrue(permitted(noPrice, "{'collectionName':'books','content':{'title':'Dune'}}", null));
        assertFalse(permitted(noPrice, book(1), null));
    }

    @Test
    void otherCollectionMethodTypesFallThroughToTheRelationChecks() throws Exception {
        roleRulesTO rr = rules("collection", "recommendation", RECOMMEND, "{}");
        assertTrue(permitted(rr, recommendation("similar"), null));
        assertFalse(permitted(rr, recommendation("bought"), null));
        // A find request with an empty collections list and an empty body is expected to pass.
        assertTrue(permitted(rules("collection", "find", "{'collections':[]}", "{}"), "{}", null));
    }

    @Test
    void relationRequestsAreDecidedByTheirRules() throws Exception {
        // The relation name, the sub collection and the pair from authors to books must all match
        // for a create to pass.
        String permittedRel = "{'relationName':['wrote'],'subCollection':[{'collectionName':'books'}],"
                + "'mainSub':[{'main':'authors','sub':['books']}]}";
        String authors = "{'collectionName':'authors'}";
        String wroteBook = "{'relations':[{'relationName':'wrote'}],'contents':[" + book(1) + "]}";
        roleRulesTO create = rules("relation", "create", permittedRel, "{}");
        assertTrue(permitted(create, wroteBook, authors));
        assertFalse(permitted(create, wroteBook.replace("wrote", "likes"), authors));
        // 'books' appears in wroteBook only inside the book content, so this changes the sub
        // collection to cars.
        assertFalse(permitted(create, wroteBook.replace("'books'", "'cars'"), authors));
        roleRulesTO delete = rules("relation", "delete", "{}", "{'relationName':['wrote']}");
        assertTrue(permitted(delete, wroteBook.replace("wrote", "likes"), authors));
        assertFalse(permitted(delete, wroteBook, authors));

        // The request names wrote in the y filter and likes in the relation filter, and reads
        // title and name through the content. prefix.
        String mapRequest = "{'x':{'value':'content.title'},'y':{'value':'content.name',"
                + "'filter':{'and':{'relationName':'wrote'}},'relation':{'filter':{'or':{'relationName':'likes'}}}}}";
        assertTrue(permitted(rules("relation", "map", "{'relationNames':['wrote','likes'],'contentKeys':['title','name']}",
                "{}"), mapRequest, null));
        assertFalse(permitted(rules("relation", "map", "{}", "{'relationNames':['likes']}"), mapRequest, null));
        // An x value without the content. prefix is refused even with both rule sides empty.
        assertFalse(permitted(rules("relation", "map", "{}", "{}"), "{'x':{'value':'title'}}", null));

        roleRulesTO recommend = rules("relation", "recommendation", RECOMMEND, "{}");
        assertTrue(permitted(recommend, recommendation("similar"), null));
        assertFalse(permitted(recommend, recommendation("bought"), null));
        // replaceFirst changes only the first "books", which is the nodes collection.
        assertFalse(permitted(recommend, recommendation("similar").replaceFirst("books", "cars"), null));
        // Only collection and title are listed as content keys, so the price 5 added to a
        // mainNodes entry leads to a refusal.
        roleRulesTO keys = rules("relation", "recommendation",
                RECOMMEND.replace("'mainSub'", "'contentKeys':['collection','title'],'mainSub'"), "{}");
        assertFalse(permitted(keys, recommendation("similar").replace("'mainNodes':[{'collection':'books'",
                "'mainNodes':[{'collection':'books','price':5"), null));
    }

    @Test
    void fileRequestsAreDecidedByExtensionAndName() throws Exception {
        roleRulesTO upload = rules("object", "upload", "{'extensions':['png']}", "{}");
        assertTrue(filePermitted(upload, "cover.png"));
        assertFalse(filePermitted(upload, "cover.exe"));
        // With '*' as the extension, fileNames still narrows the choice, so notes.png is refused
        // although it is a png.
        roleRulesTO download = rules("object", "download", "{'extensions':['*'],'fileNames':['cover.png']}",
                "{'extensions':['exe']}");
        assertTrue(filePermitted(download, "cover.png"));
        assertFalse(filePermitted(download, "notes.png"));
    }

    @Test
    void fileRulesRefuseAllWithStarAndNamesWithoutExtension() throws Exception {
        // A '*' on the nonPermitted side refuses any name or extension, and a name without a dot
        // is refused even under a permitted '*'.
        assertFalse(filePermitted(rules("object", "download", "{}", "{'fileNames':['*']}"), "cover.png"));
        assertFalse(filePermitted(rules("object", "upload", "{}", "{'extensions':['*']}"), "cover.png"));
        assertFalse(filePermitted(rules("object", "upload", "{'extensions':['*']}", "{}"), "README"));
    }
}
