/*
 * Gives JSONTokener, JSONObject, JSONArray and JSONWriter one exception type; the message carries
 * the position, key or index, and the second constructor wraps the I/O exception.
 */
package ru.dalbefen.reidmobile;

/**
 * Thrown by the app's JSON classes for malformed text, a missing key, a value of the wrong type,
 * misordered writer calls, and I/O failures of the underlying Reader or Writer (kept as the
 * cause). It is unchecked, so the JSON calls need no throws clause or catch of their own.
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
