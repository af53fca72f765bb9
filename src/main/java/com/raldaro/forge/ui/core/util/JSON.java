/*
 * Reads one JSON value from a Reader with a one-character lookahead, and writes Java values as
 * JSON text to a Writer. decode primes the lookahead, and readValue then picks a reader by the
 * next character. readObject and readArray call readValue again for nested values, and each reader
 * consumes its own closing character. The instance fields are the only state, held by one instance
 * per decode call. encode is static and recurses through maps, collections and arrays, with
 * encodeString quoting every key and string.
 */
package com.raldaro.forge.ui.core.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes JSON. Objects are read into maps, arrays into lists and numbers into Doubles.
 */
public class JSON {

    private final Reader reader;
    /**
     * The lookahead character, or -1 once the reader is exhausted. Each reader method starts with
     * it on its first character and leaves it on the character after what it consumed.
     */
    private int next;
    /**
     * Counts calls to read, so it is 1 after priming and gives the 1-based place of the lookahead
     * in error messages.
     */
    private int position;

    private JSON(Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads one JSON value.
     *
     * @throws ParseException if the text is not JSON
     */
    @Nullable
    public static Object decode(@NotNull Reader reader) throws IOException, ParseException {
        JSON json = new JSON(reader);
        // Primes next with the first character, which readValue needs before it can dispatch.
        json.read();
        Object value = json.readValue();
        // Trailing whitespace is allowed, but any other character after the value fails, so "1 2"
        // is rejected.
        json.skipSpace();
        if (json.next != -1) {
            throw json.error("Unexpected text after the value");
        }
        return value;
    }

    /**
     * Writes a value: maps as objects, collections and arrays as arrays, numbers and booleans as
     * they are, null as null, anything else as the string of its toString.
     */
    public static void encode(@NotNull Writer out, @Nullable Object value) throws IOException {
        if (value == null) {
            out.write("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.write(value.toString());
        } else if (value instanceof Map) {
            out.write('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.write(',');
                }
                first = false;
                // Keys go through String.valueOf, so a null key is written as the string "null".
                encodeString(out, String.valueOf(entry.getKey()));
                out.write(':');
                encode(out, entry.getValue());
            }
            out.write('}');
        } else if (value instanceof Collection || value.getClass().isArray()) {
            out.write('[');
            // toList boxes each element through reflection, so primitive arrays such as int[] are
            // written too.
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : toList(value);
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    out.write(',');
                }
                first = false;
                encode(out, item);
            }
            out.write(']');
        } else {
            encodeString(out, value.toString());
        }
    }

    private static List<Object> toList(Object array) {
        int length = Array.getLength(array);
        List<Object> list = new ArrayList<Object>(length);
        for (int i = 0; i < length; i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    private static void encodeString(Writer out, String s) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.write("\\\""); break;
                case '\\': out.write("\\\\"); break;
                case '\n': out.write("\\n"); break;
                case '\r': out.write("\\r"); break;
                case '\t': out.write("\\t"); break;
                case '\b': out.write("\\b"); break;
                case '\f': out.write("\\f"); break;
                default:
                    // Other control characters below 0x20 become a backslash, the letter u and
                    // four hex digits, so 0x01 ends in 0001. Anything from 0x20 up, non-ASCII
                    // included, is written unchanged.
                    if (c < 0x20) {
                        out.write(String.format("\\u%04x", (int) c));
                    } else {
                        out.write(c);
                    }
            }
        }
        out.write('"');
    }

    private void read() throws IOException {
        next = reader.read();
        position++;
    }

    private ParseException error(String message) {
        return new ParseException(message + " at character " + position, position);
    }

    private void skipSpace() throws IOException {
        // Only space, tab, newline and carriage return count as whitespace.
        while (next == ' ' || next == '\t' || next == '\n' || next == '\r') {
            read();
        }
    }

    private void expect(char c) throws IOException, ParseException {
        if (next != c) {
            throw error("Expected '" + c + '\'');
        }
        read();
    }

    private Object readValue() throws IOException, ParseException {
        skipSpace();
        // Dispatches on the first non-space character. An empty or blank text reaches the default
        // with next at -1 and reports an unexpected end.
        switch (next) {
            case '{': return readObject();
            case '[': return readArray();
            case '"': return readString();
            // readWord checks every letter, so "tru" or "nul" fails rather than being taken as the
            // word.
            case 't': readWord("true"); return Boolean.TRUE;
            case 'f': readWord("false"); return Boolean.FALSE;
            case 'n': readWord("null"); return null;
            default:
                if (next == '-' || (next >= '0' && next <= '9')) {
                    return readNumber();
                }
                throw error(next == -1 ? "Unexpected end of text" : "Unexpected character '" + (char) next + '\'');
        }
    }

    private Map<String, Object> readObject() throws IOException, ParseException {
        // LinkedHashMap keeps keys in text order. A repeated key keeps its first position but
        // takes the later value through put.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Consumes the opening brace.
        read();
        skipSpace();
        if (next == '}') {
            read();
            return map;
        }
        while (true) {
            // Reached again after each comma, so a trailing comma as in {"a":1,} fails here with
            // "Expected a string key".
            skipSpace();
            if (next != '"') {
                throw error("Expected a string key");
            }
            String key = readString();
            skipSpace();
            expect(':');
            map.put(key, readValue());
            skipSpace();
            if (next == ',') {
                read();
            } else {
                expect('}');
                return map;
            }
        }
    }

    private List<Object> readArray() throws IOException, ParseException {
        List<Object> list = new ArrayList<Object>();
        read();
        skipSpace();
        if (next == ']') {
            read();
            return list;
        }
        while (true) {
            // After a comma readValue runs again, so a trailing comma as in [1,] fails there on
            // the closing bracket.
            list.add(readValue());
            skipSpace();
            if (next == ',') {
                read();
            } else {
                expect(']');
                return list;
            }
        }
    }

    private String readString() throws IOException, ParseException {
        StringBuilder sb = new StringBuilder();
        // Consumes the opening quote. The loop stops on the closing quote, which the final read
        // then consumes.
        read();
        while (next != '"') {
            if (next == -1) {
                throw error("Unterminated string");
            }
            if (next == '\\') {
                read();
                switch (next) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    // Reads exactly four hex digits, building the code most significant digit
                    // first. For 0041 the code goes 0, 0, 4, 65, giving 'A'.
                    case 'u':
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            read();
                            int digit = Character.digit(next, 16);
                            if (digit < 0) {
                                throw error("Bad unicode escape");
                            }
                            code = code * 16 + digit;
                        }
                        sb.append((char) code);
                        break;
                    // These three escapes stand for the character itself.
                    case '"': case '\\': case '/': sb.append((char) next); break;
                    default: throw error("Bad escape");
                }
            } else {
                sb.append((char) next);
            }
            read();
        }
        read();
        return sb.toString();
    }

    private Double readNumber() throws IOException, ParseException {
        StringBuilder sb = new StringBuilder();
        // Collects every character that can appear in a number and leaves validation to
        // Double.valueOf, so "1-2" is taken as one token and rejected. Every number comes back as
        // a Double, so 3 is read as 3.0.
        while (next == '-' || next == '+' || next == '.' || next == 'e' || next == 'E' || (next >= '0' && next <= '9')) {
            sb.append((char) next);
            read();
        }
        try {
            return Double.valueOf(sb.toString());
        } catch (NumberFormatException e) {
            throw error("Bad number '" + sb + '\'');
        }
    }

    private void readWord(String word) throws IOException, ParseException {
        for (int i = 0; i < word.length(); i++) {
            if (next != word.charAt(i)) {
                throw error("Expected '" + word + '\'');
            }
            read();
        }
    }
}
