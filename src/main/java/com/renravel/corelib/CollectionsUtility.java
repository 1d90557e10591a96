/*
 * Three separate static helpers: a recursive merge of nested HashMaps, a converter from org.json
 * objects to plain HashMaps and arrays, and a split of a URL query into names and values. The
 * merge and the converter call themselves for each nested map or array, so the nesting depth of
 * the input sets the recursion depth.
 */
package com.renravel.corelib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helpers for the HashMaps that hold the configuration and for query strings.
 */
public class CollectionsUtility {

    /**
     * Returns a new map with the entries of base and overlay. Where both hold a HashMap under one
     * key, the two are merged the same way; otherwise the overlay's value wins. Neither argument
     * is changed, and base may be null.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static HashMap deepMergeHashMap(HashMap base, HashMap overlay) {
        // The copy is shallow: nested maps of base that the overlay doesn't touch are shared with
        // the result, and merged ones are new maps.
        HashMap result = (base == null) ? new HashMap() : new HashMap(base);
        for (Object o : overlay.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object baseValue = result.get(entry.getKey());
            Object value = entry.getValue();
            // With base {a:{x:1,y:2}, b:1} and overlay {a:{y:3}, b:{z:4}}, the result is
            // {a:{x:1,y:3}, b:{z:4}}. Only a map over a map is merged, and any other pair is
            // replaced, even by a null from the overlay.
            if (baseValue instanceof HashMap && value instanceof HashMap) {
                value = deepMergeHashMap((HashMap) baseValue, (HashMap) value);
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    /**
     * Reads a JSON object as the config maps are read from a plist: objects become HashMaps,
     * arrays Object[], null null, and numbers, booleans and strings stay as JSON gives them.
     */
    public static HashMap<String, Object> jsonToHashMap(String json) throws JSONException {
        return toHashMap(new JSONObject(json));
    }

    private static HashMap<String, Object> toHashMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(object.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toHashMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] result = new Object[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = toJava(array.get(i));
            }
            return result;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * Returns the parameters of the URL's query (between '?' and any '#') by name, their values
     * as they stand in the URL, not decoded: "a.html?x=1&y=%20&z" gives x "1", y "%20" and z "".
     * A URL without a query gives an empty map.
     */
    public static HashMap<String, String> parseGetQuery(String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Only the first '?' starts the query, so "a?x=b?c" gives x "b?c".
        int start = url.indexOf('?');
        if (start != -1) {
            String query = url.substring(start + 1);
            // A '#' cuts the query off, so "a?x=1#y=2" gives only x.
            int end = query.indexOf('#');
            if (end != -1) {
                query = query.substring(0, end);
            }
            // A repeated name keeps its last value: "?x=1&x=2" gives x "2".
            for (String pair : query.split("&")) {
                // Empty pieces from "&&" or a trailing '&' are skipped.
                if (pair.length() > 0) {
                    // Only the first '=' splits, so "x=a=b" gives x "a=b".
                    int eq = pair.indexOf('=');
                    if (eq == -1) {
                        params.put(pair, "");
                    } else {
                        params.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
        }
        return params;
    }
}
