/*
 * Pulls characters from a Reader through a fixed buffer, with one character of pushback, and turns
 * them into JSON values. nextValue looks at the first non-blank character and hands objects and
 * arrays to the JSONObject and JSONArray constructors, which call back into nextClean, back,
 * nextValue and syntaxError on this same instance; strings and literals are read here. position
 * counts consumed characters and is stepped back by back, so error messages point at the character
 * that was being looked at.
 */
package ru.dalbefen.reidmobile;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads JSON text from a Reader. nextValue() returns the next value: a JSONObject, a JSONArray,
 * a String, a Boolean, a Long (integers that fit), a Double (other numbers) or JSONObject.NULL
 * for null. Only the characters up to the end of that value are consumed from the text, though
 * the Reader itself may have been read further ahead.
 */
public class JSONTokener {

    private static final int EOF = -1;

    private final Reader reader;
    /**
     * Refilled only when bufPos reaches bufLen; the characters between the two have been read from
     * the Reader but not yet consumed.
     */
    private final char[] buf = new char[1024];
    private int bufLen;
    private int bufPos;
    /** A character given back by back(), or -2 if none. */
    private int pushed = -2;
    /** Characters consumed so far, for error messages. */
    private long position;

    public JSONTokener(Reader r) {
        if (r == null) {
            throw new NullPointerException("reader");
        }
        this.reader = r;
    }

    /**
     * Reads the next value. An object or array is read whole, with everything nested in it.
     */
    public Object nextValue() {
        int c = nextClean();
        switch (c) {
        case '{':
            // The brace or bracket is given back because the constructors check it themselves.
            back(c);
            return new JSONObject(this);
        case '[':
            back(c);
            return new JSONArray(this);
        case '"':
            return nextString();
        case EOF:
            throw syntaxError("Unexpected end of text");
        default:
            back(c);
            return nextLiteral();
        }
    }

    /** The next character, or EOF. */
    int next() {
        int c;
        if (pushed != -2) {
            c = pushed;
            pushed = -2;
        } else {
            if (bufPos == bufLen) {
                int n;
                try {
                    // A read of zero characters is retried, so only a negative count is taken as
                    // end of input.
                    do {
                        n = reader.read(buf, 0, buf.length);
                    } while (n == 0);
                } catch (IOException e) {
                    throw new JSONException("Read failed at character " + position + ": "
                            + e.getMessage(), e);
                }
                // EOF returns before position is incremented, so position stays at the count of
                // real characters.
                if (n < 0) {
                    return EOF;
                }
                bufLen = n;
                bufPos = 0;
            }
            c = buf[bufPos++];
        }
        position++;
        return c;
    }

    /** Gives back the character just read by next(); one character at most. */
    void back(int c) {
        // Giving back EOF is a no-op, so callers can push back whatever next returned; only one
        // character is held, so back must not be called twice without a next in between.
        if (c == EOF) {
            return;
        }
        pushed = c;
        position--;
    }

    /** The next character that is not white space, or EOF. */
    int nextClean() {
        for (;;) {
            int c = next();
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return c;
            }
        }
    }

    JSONException syntaxError(String message) {
        return new JSONException(message + " at character " + position);
    }

    /** Reads the rest of a string whose opening quote has been consumed. */
    private String nextString() {
        StringBuilder sb = new StringBuilder();
        for (;;) {
            int c = next();
            if (c == EOF) {
                throw syntaxError("Unterminated string");
            }
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append((char) c);
                continue;
            }
            // The character after a backslash picks the escape; a backslash at the end of input
            // reaches the EOF case.
            c = next();
            switch (c) {
            case '"':
            case '\\':
            case '/':
                sb.append((char) c);
                break;
            case 'b':
                sb.append('\b');
                break;
            case 'f':
                sb.append('\f');
                break;
            case 'n':
                sb.append('\n');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 't':
                sb.append('\t');
                break;
            case 'u':
                int code = 0;
                for (int i = 0; i < 4; i++) {
                    int h = next();
                    int d = Character.digit(h == EOF ? -1 : h, 16);
                    if (h == EOF || d < 0) {
                        throw syntaxError("Bad \\u escape");
                    }
                    code = (code << 4) | d;
                }
                sb.append((char) code);
                break;
            case EOF:
                throw syntaxError("Unterminated string");
            default:
                throw syntaxError("Bad escape \\" + (char) c);
            }
        }
    }

    /** Reads true, false, null or a number. */
    private Object nextLiteral() {
        StringBuilder sb = new StringBuilder();
        for (;;) {
            int c = next();
            // A literal ends at any structural character or blank, which is given back so the
            // caller sees it; for "12," this reads 1 and 2 and leaves the comma.
            if (c == EOF || c == ',' || c == ':' || c == ']' || c == '}' || c == '[' || c == '{'
                    || c == '"' || c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                back(c);
                break;
            }
            sb.append((char) c);
        }
        String s = sb.toString();
        if (s.length() == 0) {
            throw syntaxError("Missing value");
        }
        if (s.equals("true")) {
            return Boolean.TRUE;
        }
        if (s.equals("false")) {
            return Boolean.FALSE;
        }
        if (s.equals("null")) {
            return JSONObject.NULL;
        }
        char first = s.charAt(0);
        if (first == '-' || (first >= '0' && first <= '9')) {
            // Only JSON number characters are let through to the Java parsers, which would
            // otherwise also take forms such as "1d" or "0x10".
            boolean integral = true;
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                // Any '.', 'e' or 'E' marks the number as non-integral, so "1.5e3" becomes Double
                // 1500.0 while "12" becomes Long 12.
                if (ch == '.' || ch == 'e' || ch == 'E') {
                    integral = false;
                } else if (!(ch >= '0' && ch <= '9') && ch != '-' && ch != '+') {
                    throw syntaxError("Bad number '" + s + "'");
                }
            }
            try {
                if (integral) {
                    try {
                        return Long.valueOf(s);
                    } catch (NumberFormatException tooBig) {
                        // Falls through to a Double for integers beyond the long range.
                    }
                }
                // Signs in bad places, such as "-" alone or "1-2", pass the character check but
                // fail here and are reported as Bad number.
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                throw syntaxError("Bad number '" + s + "'");
            }
        }
        // Anything that is neither a keyword nor a number, such as an unquoted word or NaN, is
        // rejected.
        throw syntaxError("Unexpected '" + s + "'");
    }
}
