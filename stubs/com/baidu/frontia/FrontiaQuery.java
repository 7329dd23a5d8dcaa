// Stand-in for the Baidu Frontia SDK class com.baidu.frontia.FrontiaQuery: builds a MongoDB-style
// query with sort, limit and skip, which the app's own /api server reads.
package com.baidu.frontia;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conditions come out as {"field":value}, {"field":{"$gt":v,"$lte":w}}, {"field":{"$in":[..]}},
 * {"field":{"$regex":r}} and {"$or":[q1,q2]}; the sort as {"field":1|-1}. Every builder changes
 * this query and returns it.
 */
public class FrontiaQuery {

    public enum SortOrder {
        ASC, DESC
    }

    private JSONObject query = new JSONObject();
    private final JSONObject sort = new JSONObject();
    private int limit;
    private int skip;

    public FrontiaQuery equals(String key, Object value) {
        put(query, key, value);
        return this;
    }

    public FrontiaQuery greaterThan(String key, Object value) {
        return condition(key, "$gt", value);
    }

    public FrontiaQuery lessThan(String key, Object value) {
        return condition(key, "$lt", value);
    }

    public FrontiaQuery greaterThanEqualTo(String key, Object value) {
        return condition(key, "$gte", value);
    }

    public FrontiaQuery lessThanEqualTo(String key, Object value) {
        return condition(key, "$lte", value);
    }

    public FrontiaQuery regEx(String key, String regex) {
        return condition(key, "$regex", regex);
    }

    /** The suffix is a regular expression fragment, matched at the end of the value. */
    public FrontiaQuery endsWith(String key, String suffix) {
        return condition(key, "$regex", suffix + "$");
    }

    public FrontiaQuery in(String key, Object[] values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return condition(key, "$in", array);
    }

    /** This query becomes {"$or":[this query's conditions, other's conditions]}. */
    public FrontiaQuery or(FrontiaQuery other) {
        JSONArray either = new JSONArray();
        either.put(query);
        either.put(other.query);
        query = new JSONObject();
        put(query, "$or", either);
        return this;
    }

    public FrontiaQuery addSort(String key, SortOrder order) {
        put(sort, key, order == SortOrder.ASC ? 1 : -1);
        return this;
    }

    /** The live sort object: changes made to it are part of this query. */
    public JSONObject getSort() {
        return sort;
    }

    public FrontiaQuery setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public FrontiaQuery setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public int getSkip() {
        return skip;
    }

    public JSONObject toJSONObject() {
        return query;
    }

    /**
     * Adds an operator to the field's condition. Operators on one field are kept together, e.g.
     * {"price":{"$gte":1,"$lte":9}}; a plain value for the field is replaced.
     */
    private FrontiaQuery condition(String key, String operator, Object value) {
        Object current = query.opt(key);
        JSONObject operators = isOperators(current) ? (JSONObject) current : new JSONObject();
        put(operators, operator, value);
        put(query, key, operators);
        return this;
    }

    private static boolean isOperators(Object value) {
        if (!(value instanceof JSONObject) || ((JSONObject) value).length() == 0) {
            return false;
        }
        Iterator<String> keys = ((JSONObject) value).keys();
        while (keys.hasNext()) {
            if (!keys.next().startsWith("$")) {
                return false;
            }
        }
        return true;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
