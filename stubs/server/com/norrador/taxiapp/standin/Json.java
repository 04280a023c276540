/*
 * Reads one JSON object from text with a cursor over the string, and writes maps, lists, strings
 * and scalars back as JSON, recursing for nesting.
 */
package com.norrador.taxiapp.standin;

// Server stand-in (test code, not part of the app): the small JSON reader and writer that
// ServerStandIn uses, so that it needs the JDK alone. Objects read as LinkedHashMap, arrays as
// ArrayList, numbers as Double, true/false as Boolean.

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String _text;
    private int _pos;

    private Json(String text) {
        _text = text;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        Json json = new Json(text);
        Object value = json.readValue();
        if (!(value instanceof Map) || json.next() != 0)
            throw new IllegalArgumentException("Not one JSON object: " + text);
        return (Map<String, Object>) value;
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    private static void write(Object value, StringBuilder sb) {
        if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\' || c == '/')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        } else if (value instanceof Map || value instanceof List) {
            boolean isMap = value instanceof Map, first = true;
            sb.append(isMap ? '{' : '[');
            for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                sb.append(first ? "" : ",");
                first = false;
                if (isMap) {
                    write(String.valueOf(((Map.Entry<?, ?>) item).getKey()), sb);
                    sb.append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(item, sb);
            }
            sb.append(isMap ? '}' : ']');
        } else
            sb.append(value);  // null, Boolean, Integer, Long, Double
    }

    /** The next non-blank character, not consumed; 0 at the end. */
    private char next() {
        while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos)))
            _pos++;
        return _pos < _text.length() ? _text.charAt(_pos) : 0;
    }

    private void expect(char c) {
        if (next() != c)
            throw new IllegalArgumentException("Expected '" + c + "' at " + _pos + " in " + _text);
        _pos++;
    }

    private Object readValue() {
        char c = next();
        if (c == '{' || c == '[') {
            _pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            while (next() != end) {
                if (!map.isEmpty() || !list.isEmpty())
                    expect(',');
                if (c == '{') {
                    String key = readString();
                    expect(':');
                    map.put(key, readValue());
                } else
                    list.add(readValue());
            }
            _pos++;
            return c == '{' ? map : list;
        }
        if (c == '"')
            return readString();
        for (String word : new String[] {"true", "false", "null"}) {
            if (_text.startsWith(word, _pos)) {
                _pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = _pos;
        // A leading '+' is taken here and Double.valueOf accepts it, which JSON does not allow.
        while (_pos < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_pos)) >= 0)
            _pos++;
        if (start == _pos)
            throw new IllegalArgumentException("Unexpected '" + c + "' at " + _pos + " in " + _text);
        return Double.valueOf(_text.substring(start, _pos));
    }

    private String readString() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        for (char c = _text.charAt(_pos++); c != '"'; c = _text.charAt(_pos++)) {
            if (c == '\\') {
                c = _text.charAt(_pos++);
                // An escape other than u or one of nrtbf keeps the escaped character itself, so a
                // backslash before x reads as x, while JSON accepts only a fixed set of escapes.
                int i = "nrtbf".indexOf(c);
                if (c == 'u') {
                    c = (char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16);
                    _pos += 4;
                } else if (i >= 0)
                    c = "\n\r\t\b\f".charAt(i);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
