/*
 * Emits JSON text straight to a Writer as calls arrive, with no tree in memory. object, array, key
 * and the value overloads all check the current mode first and throw on a call that would produce
 * malformed text; open and close push and pop container modes on a small char stack, and scalar
 * writes leaf values. The comma flag decides whether a separator goes before the next item, and
 * key turns the enclosing object's mode to 'k' until exactly one value or container follows. For
 * example object().key("a").value(1).key("b").array().value(2).endArray().endObject() writes
 * {"a":1,"b":[2]}.
 */
package ru.dalbefen.reidmobile;

import java.io.IOException;
import java.io.Writer;

/**
 * Streams one JSON text (an object or an array at the top) to a Writer. Calls must be
 * balanced: every object() needs an endObject(), every array() an endArray(), and inside an
 * object every value must be preceded by key(). The writer is neither flushed nor closed here.
 */
public class JSONWriter {

    /**
     * Where the writer stands: 'i' nothing written yet, 'o' inside an object waiting for a key,
     * 'k' inside an object after a key, 'a' inside an array, 'd' done (the outermost object or
     * array has been closed, nothing more may be written).
     */
    protected char mode;

    /** The destination of the text. */
    protected Writer writer;

    /** Modes of the open containers, innermost last; mode mirrors the innermost one. */
    private char[] stack = new char[16];
    /**
     * Number of open containers; stack[depth - 1] is the innermost, and depth 0 after a close
     * means the top-level text is finished.
     */
    private int depth;

    /** True when the innermost open container already holds a value (or key), so a comma is due. */
    private boolean comma;

    public JSONWriter(Writer w) {
        this.writer = w;
        this.mode = 'i';
    }

    public JSONWriter object() {
        return open('o', '{');
    }

    public JSONWriter array() {
        return open('a', '[');
    }

    public JSONWriter endObject() {
        return close('o', '}');
    }

    public JSONWriter endArray() {
        return close('a', ']');
    }

    /**
     * Writes the key of the next member of the current object. Must be followed by exactly one
     * value, object or array.
     */
    public JSONWriter key(String k) {
        if (k == null) {
            throw new JSONException("Null key.");
        }
        if (mode != 'o') {
            throw new JSONException("Misplaced key.");
        }
        StringBuilder sb = new StringBuilder(k.length() + 4);
        // Inside an object the comma goes before the key, not before the value, which is why
        // scalar and open write one only in array mode.
        if (comma) {
            sb.append(',');
        }
        quote(k, sb);
        sb.append(':');
        write(sb.toString());
        setMode('k');
        // Cleared so the value that follows gets no separator of its own; scalar or close sets it
        // again afterwards.
        comma = false;
        return this;
    }

    /** Writes an integer value (byte, short, int and long arguments all land here). */
    public JSONWriter value(long v) {
        return scalar(Long.toString(v));
    }

    /**
     * Writes a floating-point value (float arguments land here too). Double.toString gives enough
     * digits to read back the same double, so a float widened to double and read back with
     * getDouble and narrowed again is unchanged. NaN and the infinities have no JSON number form;
     * they are written as the strings "NaN", "Infinity" and "-Infinity", which getDouble parses
     * back.
     */
    public JSONWriter value(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            StringBuilder sb = new StringBuilder(12);
            quote(Double.toString(v), sb);
            return scalar(sb.toString());
        }
        return scalar(Double.toString(v));
    }

    /**
     * Writes a value given as an object: null is written as JSON null, a String (or any other
     * object, through toString) as a quoted string, Booleans and Numbers as literals, and a
     * JSONString as its own text, unescaped.
     */
    public JSONWriter value(Object v) {
        if (v == null) {
            return scalar("null");
        }
        // Boxed Double and Float go to value(double) so NaN and the infinities are quoted the same
        // way.
        if (v instanceof Double || v instanceof Float) {
            return value(((Number) v).doubleValue());
        }
        if (v instanceof Number || v instanceof Boolean) {
            return scalar(v.toString());
        }
        if (v instanceof JSONString) {
            String s = ((JSONString) v).toJSONString();
            if (s == null) {
                throw new JSONException("JSONString returned null.");
            }
            return scalar(s);
        }
        String s = v.toString();
        StringBuilder sb = new StringBuilder(s.length() + 2);
        quote(s, sb);
        return scalar(sb.toString());
    }

    private JSONWriter open(char newMode, char bracket) {
        // A container may start the text, sit in an array or follow a key; after 'd', or in 'o'
        // where a key is due, it is refused.
        if (mode != 'i' && mode != 'a' && mode != 'k') {
            throw new JSONException(newMode == 'o' ? "Misplaced object." : "Misplaced array.");
        }
        if (mode == 'a' && comma) {
            write(",");
        }
        write(String.valueOf(bracket));
        if (mode == 'k') {
            // The parent object gets its value; after this container it waits for a key again.
            setMode('o');
        }
        // The stack doubles when full, so nesting depth is bounded only by memory: the 17th level
        // grows it from 16 to 32.
        if (depth == stack.length) {
            char[] bigger = new char[depth * 2];
            System.arraycopy(stack, 0, bigger, 0, depth);
            stack = bigger;
        }
        stack[depth++] = newMode;
        mode = newMode;
        comma = false;
        return this;
    }

    private JSONWriter close(char expected, char bracket) {
        // mode equals the innermost container only while no key is pending, so closing an object
        // right after key() fails here.
        if (mode != expected) {
            throw new JSONException(expected == 'o' ? "Misplaced endObject." : "Misplaced endArray.");
        }
        write(String.valueOf(bracket));
        depth--;
        // Back in the parent, whose stored mode is 'o' or 'a' because a pending 'k' was reset when
        // this container opened.
        mode = depth == 0 ? 'd' : stack[depth - 1];
        // The closed container counts as a written value of the parent, so the next sibling gets a
        // comma.
        comma = true;
        return this;
    }

    private JSONWriter scalar(String text) {
        // A bare value can only sit in an array or after a key, so a scalar at the top level, or
        // in an object without key(), is refused.
        if (mode != 'a' && mode != 'k') {
            throw new JSONException("Misplaced value.");
        }
        if (mode == 'a' && comma) {
            write(",");
        }
        write(text);
        if (mode == 'k') {
            setMode('o');
        }
        comma = true;
        return this;
    }

    private void setMode(char m) {
        stack[depth - 1] = m;
        mode = m;
    }

    private void write(String s) {
        try {
            writer.write(s);
        } catch (IOException e) {
            throw new JSONException("Write failed: " + e.getMessage(), e);
        }
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Appends s as a quoted JSON string. Quote, backslash and control characters are escaped,
     * and every character from 0x7F up is written as a \\uXXXX escape, so the text is pure ASCII
     * and reads back the same whatever charset the file's Reader and Writer use.
     */
    static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                if (c < 0x20 || c >= 0x7F) {
                    sb.append("\\u")
                      .append(HEX[(c >> 12) & 0xF])
                      .append(HEX[(c >> 8) & 0xF])
                      .append(HEX[(c >> 4) & 0xF])
                      .append(HEX[c & 0xF]);
                } else {
                    sb.append(c);
                }
            }
        }
        sb.append('"');
    }
}
