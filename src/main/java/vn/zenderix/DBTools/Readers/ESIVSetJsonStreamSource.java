/*
 * Parses the whole stream into one JSON value, steps into the wrapper key when one is set, then
 * looks up each configured name: first as a direct member, then as a path through dig. Each found
 * value goes through parse, where JSON null gives a typed NULL, a true, false or number maps
 * straight to a boolean value for a boolean parser, and anything else is first turned to text by
 * text and handed to the name's parser. A parse failure goes into the caller's map and skips only
 * that name, so the set can come back partly filled.
 */
package vn.zenderix.DBTools.Readers;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Reads one JSON object from a stream: its values by name, else by a simple JSON path ("a.b",
 * "$.a[0]", "$['a']"). With "wrapped-key", the values are in the object under that key.
 * A name that is absent gets no value.
 */
public class ESIVSetJsonStreamSource extends ESIVSetReader {
    /**
     * Group 1 is a quoted key in ['…'], group 2 an array index in [n] and group 3 a bare name up
     * to a dot or bracket; the dots themselves never match, so find() steps over them. For
     * example, ".a[0]" yields "a" and then index 0.
     */
    private static final Pattern PATH_PART = Pattern.compile("\\['([^']*)'\\]|\\[(\\d+)\\]|([^.\\[]+)");

    public static ESIVSetJsonStreamSource newInstance(Map<String, ? extends ESIValueParse> parsers) throws ESIException {
        ESIVSetJsonStreamSource source = new ESIVSetJsonStreamSource();
        source.nameSource.putAll(parsers);
        return source;
    }

    @Override
    public String getSourceType() {
        return "JSONStream";
    }

    /** @param source an InputStream or a Reader */
    @Override
    public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
        JsonValue root;
        // Any source that isn't a Reader is cast to InputStream, so a source of another type fails
        // with a ClassCastException.
        try (JsonReader reader = source instanceof Reader ? Json.createReader((Reader) source)
                : Json.createReader((InputStream) source)) {
            root = reader.read();
        } catch (JsonException e) {
            throw new ESIException("Invalid JSON input: " + e.getMessage(), e);
        }
        String key = properties.get(PROP_WRAPPED_KEY);
        if (key != null && root.getValueType() == JsonValue.ValueType.OBJECT)
            root = root.asJsonObject().getOrDefault(key, JsonValue.EMPTY_JSON_OBJECT);
        if (root.getValueType() != JsonValue.ValueType.OBJECT)
            throw new ESIException("JSON input must be an object");
        JsonObject object = root.asJsonObject();
        ESIVSet set = new ESIVSet();
        for (Map.Entry<String, ESIValueParse> e : nameSource.entrySet()) {
            String name = e.getKey();
            // The direct member comes first, so a literal member named "a.b" wins over the path a
            // → b.
            JsonValue v = object.get(name);
            if (v == null)
                v = dig(root, name);
            if (v == null)
                continue;
            try {
                ESIValue value = parse(name, e.getValue(), v);
                // A parser may return null; such a name is left out, like an absent one.
                if (value != null)
                    set.putValue(name, value);
            } catch (ESIException ex) {
                if (parseExceptions != null)
                    parseExceptions.put(name, ex);
            }
        }
        return set;
    }

    /** the value at a path, null when absent */
    private static JsonValue dig(JsonValue v, String path) {
        // Only a leading "$" is stripped, so "$['a']" becomes "['a']" and "$.a" becomes ".a".
        Matcher m = PATH_PART.matcher(path.startsWith("$") ? path.substring(1) : path);
        while (v != null && m.find()) {
            if (m.group(2) != null) {
                int i = Integer.parseInt(m.group(2));
                // An index on a non-array or past the end gives null, which ends the loop and
                // makes the whole path absent.
                v = v.getValueType() == JsonValue.ValueType.ARRAY && i < v.asJsonArray().size() ? v.asJsonArray().get(i) : null;
            } else {
                String key = m.group(1) != null ? m.group(1) : m.group(3);
                v = v.getValueType() == JsonValue.ValueType.OBJECT ? v.asJsonObject().get(key) : null;
            }
        }
        return v;
    }

    private static ESIValue parse(String name, ESIValueParse parser, JsonValue v) throws ESIException {
        switch (v.getValueType()) {
            case NULL:
                // A JSON null becomes a NULL of the parser's type, even for an array parser.
                return ESIValue.buildNULLValue(parser.getType());
            case ARRAY:
                if (!parser.isArray())
                    throw new ESIException(name, "a JSON array can not be parsed as " + parser.getType());
                JsonArray a = v.asJsonArray();
                List<String> texts = new ArrayList<>(a.size());
                for (JsonValue item : a)
                    texts.add(item.getValueType() == JsonValue.ValueType.NULL ? null : text(parser, item));
                return parser.parseValue(texts.toArray(new String[0]));
            case TRUE:
            case FALSE:
                if (parser.isType("boolean"))
                    return ESIValue.buildValue("boolean", v.getValueType() == JsonValue.ValueType.TRUE ? 1L : 0L);
                break;
            case NUMBER:
                if (parser.isType("boolean"))
                    return ESIValue.buildValue("boolean", ((JsonNumber) v).longValue());
                break;
            default:
        }
        return parser.parseValue(text(parser, v));
    }

    /** the text form of a JSON value: a string as is, numbers plain, booleans 1/0 for numbers */
    private static String text(ESIValueParse parser, JsonValue v) {
        switch (v.getValueType()) {
            case STRING:
                return ((JsonString) v).getString();
            case NUMBER:
                // The plain form avoids an exponent, so 1E+3 is passed as "1000".
                return ((JsonNumber) v).bigDecimalValue().toPlainString();
            case TRUE:
                // For a numeric parser, true becomes "1" and false "0"; any other parser gets
                // "true" or "false".
                return parser.isNumber() ? "1" : "true";
            case FALSE:
                return parser.isNumber() ? "0" : "false";
            default:
                // Objects and arrays reach the parser as their JSON text.
                return v.toString();
        }
    }
}
