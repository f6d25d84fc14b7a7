/*
 * Parses a bracketed JSON array into a list of the values nextValue returns, and gives indexed
 * typed access to them, reusing JSONObject's conversions so that type errors read the same for
 * keys and indices.
 */
package ru.dalbefen.reidmobile;

import java.util.ArrayList;

/**
 * A JSON array read from text. Element access follows the same rules as JSONObject's getters.
 */
public class JSONArray {

    private final ArrayList<Object> list = new ArrayList<Object>();

    /** Reads an array, from its opening bracket to its closing bracket. */
    JSONArray(JSONTokener x) {
        if (x.nextClean() != '[') {
            throw x.syntaxError("A JSON array must begin with '['");
        }
        // An empty array "[]" returns here before any value is read; otherwise the peeked
        // character is pushed back for nextValue.
        int c = x.nextClean();
        if (c == ']') {
            return;
        }
        x.back(c);
        for (;;) {
            list.add(x.nextValue());
            // After each value only ']' or ',' may follow; a trailing comma as in "[1,]" fails
            // inside nextValue with Missing value.
            c = x.nextClean();
            if (c == ']') {
                return;
            }
            if (c != ',') {
                throw x.syntaxError("Expected ',' or ']'");
            }
        }
    }

    public int length() {
        return list.size();
    }

    public int getInt(int index) {
        // The index is boxed so the shared conversion can tell an index from a key when it builds
        // the message.
        return JSONObject.toInt(get(index), Integer.valueOf(index));
    }

    /** The element as a String; a JSON null gives null. */
    public String getString(int index) {
        return JSONObject.toStr(get(index), Integer.valueOf(index));
    }

    public JSONObject getJSONObject(int index) {
        Object v = get(index);
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    private Object get(int index) {
        if (index < 0 || index >= list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return list.get(index);
    }
}
