/*
 * Parses a braced JSON object into an insertion-ordered map and answers typed lookups on it. The
 * constructor pulls keys and values from a JSONTokener, whose nextValue in turn builds nested
 * JSONObject and JSONArray instances, so one call reads the whole tree. Lookups go through get,
 * which turns a missing key into a JSONException, then through the static to* conversions that
 * JSONArray also uses. JSON null is held as the NULL sentinel, never as Java null, so a null from
 * the map always means the key is absent.
 */
package ru.dalbefen.reidmobile;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object read from text: named values in the order they appeared. When a name occurs
 * more than once, the last value wins.
 */
public class JSONObject {

    /** Stands for a JSON null value, as stored in JSONObject and JSONArray. */
    static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "null";
        }
    };

    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    /** Reads an object, from its opening brace to its closing brace. */
    public JSONObject(JSONTokener x) {
        if (x.nextClean() != '{') {
            throw x.syntaxError("A JSON object must begin with '{'");
        }
        int c = x.nextClean();
        if (c == '}') {
            return;
        }
        x.back(c);
        for (;;) {
            // A key must be a quoted string; the quote is peeked and given back so nextValue reads
            // it through nextString, which is why the String cast below always holds.
            if (x.nextClean() != '"') {
                throw x.syntaxError("Expected a quoted key");
            }
            x.back('"');
            Object k = x.nextValue();
            if (x.nextClean() != ':') {
                throw x.syntaxError("Expected ':' after a key");
            }
            // put replaces an earlier value for the same key, so with {"a":1,"a":2} getInt("a")
            // gives 2.
            map.put((String) k, x.nextValue());
            c = x.nextClean();
            if (c == '}') {
                return;
            }
            if (c != ',') {
                throw x.syntaxError("Expected ',' or '}'");
            }
        }
    }

    /**
     * The value as an int: numbers are truncated to int, and a string holding a number is
     * parsed.
     */
    public int getInt(String key) {
        return toInt(get(key), key);
    }

    /** The value as a double: any number, or a string holding one (including "NaN"). */
    public double getDouble(String key) {
        return toDouble(get(key), key);
    }

    /**
     * The value as a String. A JSON null gives null, so a null written by
     * JSONWriter.value(Object) reads back as null. Numbers and booleans give their text.
     */
    public String getString(String key) {
        return toStr(get(key), key);
    }

    public JSONObject getJSONObject(String key) {
        Object v = get(key);
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        throw wrongType(key, "a JSONObject");
    }

    public JSONArray getJSONArray(String key) {
        Object v = get(key);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        throw wrongType(key, "a JSONArray");
    }

    /** True when the key is absent or its value is JSON null. */
    public boolean isNull(String key) {
        // Reads the map directly rather than through get, so an absent key gives true instead of
        // an exception.
        Object v = map.get(key);
        return v == null || v == NULL;
    }

    /** The keys in the order they appeared in the text. */
    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    private Object get(String key) {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        Object v = map.get(key);
        // Stored values are never Java null, so null here can only mean the key is absent.
        if (v == null) {
            throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        }
        return v;
    }

    private static JSONException wrongType(Object where, String what) {
        // A String location is a key, anything else (the boxed index JSONArray passes) an index,
        // and that picks the message form.
        String name = where instanceof String ? "JSONObject[\"" + where + "\"]"
                : "JSONArray[" + where + "]";
        return new JSONException(name + " is not " + what + ".");
    }

    // Conversions shared with JSONArray; 'where' is the key or the index, for messages.

    static int toInt(Object v, Object where) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                // Integers are tried first as a long; a string such as "2.9" fails that and is
                // parsed as a double, then cast, giving 2.
                return (int) Long.parseLong(s);
            } catch (NumberFormatException e) {
                try {
                    return (int) Double.parseDouble(s);
                } catch (NumberFormatException e2) {
                    // reported below
                }
            }
        }
        throw wrongType(where, "a number");
    }

    static double toDouble(Object v, Object where) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw wrongType(where, "a number");
    }

    static String toStr(Object v, Object where) {
        if (v == NULL) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        // Numbers come out in their Java form: a Long 5 gives "5", a Double 1.0 gives "1.0".
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        throw wrongType(where, "a string");
    }
}
