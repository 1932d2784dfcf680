/*
 * Reads one record out of a JSON object into an ESIVSet, with one typed value for each registered
 * name. sourceAdd stores a parser for each name and also splits the name into path keys with
 * parseJsonPath. getValueSet first looks the name up as a literal key of the record object
 * (optionally one level inside a wrapper key); only if that is absent does it walk the path with
 * digInto. Either way, objectParse turns the JSON value into an ESIValue, and it picks a parser
 * from the JSON type when none was registered. A name's ESIException drops only that name, and the
 * rest of the record is still read.
 */
package vn.zenderix.JDBCApps.readers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueNULL;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * A simple ESIVSetReader, parsing from a JsonObject
 */
public class ESIVSetJsonObjectSource extends ESIVSetReader {
    /**
     * Used only when getValueSet has no map to collect per-name parse errors into.
     */
    private static final Logger logger = Logger.getLogger(ESIVSetJsonObjectSource.class.getName());
    public static final String PROP_WRAPPED_KEY = "wrapped-key";
    public static final String VSOURCE_JSON_OBJECT = "JSONObject";

    /**
     * Split path keys for each name, kept next to the inherited nameSource map under the same
     * name; sourceAdd fills both maps together so getValueSet finds a path for each registered
     * parser.
     */
    protected final Map<String, String[]> nameSourcePath = new HashMap<>();
    /**
     * When true, a value found under the literal name may not be a JSON object; values reached
     * through digInto are not checked.
     */
    private boolean strictType = false;
    /**
     * Key of a nested object that holds the actual record; null means the record is the source
     * object itself.
     */
    private String insideKey = null;
    /**
     * One shared NULL string value that digInto and objectParse return for absent, mismatched or
     * out-of-range lookups.
     */
    private static final ESIValue NULL_RET = ESIValue.buildNULLValue("string");

    /**
     * Registers each map entry in iteration order and stops at the first name that sourceAdd
     * rejects.
     */
    public static ESIVSetJsonObjectSource newInstance(Map<String, ? extends ESIValueParse> parsers)
            throws ESIException {
        ESIVSetJsonObjectSource source = new ESIVSetJsonObjectSource();
        for (Map.Entry<String, ? extends ESIValueParse> e : parsers.entrySet()) {
            source.sourceAdd(e.getKey(), e.getValue());
        }
        return source;
    }

    public void sourceAdd(String name, ESIValueParse source)
            throws ESIException {
        // A malformed name makes parseJsonPath throw IllegalArgumentException, which is unchecked
        // and leaves this method before either map changes.
        String[] path = parseJsonPath(name);
        if (path.length == 0) {
            throw new ESIException("Invalid JsonPath: "+name);
        }
        nameSource.put(name, source);
        nameSourcePath.put(name, path);
    }

    /**
     * Boolean.parseBoolean yields false for anything other than "true" in any case; "data_key" and
     * "wrapped-key" both set the same wrapper key, and other names go to the superclass.
     */
    @Override
    public void setProperty(String name, String value) {
        switch (name) {
            case "strict":
                strictType = Boolean.parseBoolean(value);
                break;
            case "data_key":
            case PROP_WRAPPED_KEY:
                insideKey = value;
                break;
            default:
                super.setProperty(name, value);
        }
    }

    /**
     * States of the parseJsonPath character machine, each naming what the next character may be.
     */
    public enum PARSE_STATE {
        ROOT, ROOT_SEPARATOR, ROOT_NAME, SEPARATOR, BRACKET_END,
        NAME_START, NAME_OR_SEPARATOR, DIGIT_OR_BRACKET,
        START_QUOTE, NAME_OR_END_QUOTE, ESCAPE_NEXT, ESCAPE_UNICODE;
    }

    /**
     * Parse a simple JsonPath, such as $.a.b, $['a'][0] or a plain name, into its keys.
     * Quoted names may hold escaped characters and \\uXXXX codes; array indexes are kept as "[n]".
     *
     * @param path String path.
     * @return Array of path keys.
     */
    public static String[] parseJsonPath(String path) {
        path = path.trim();
        // The capacity is only a size guess; the list grows as needed.
        ArrayList<String> list = new ArrayList<>(path.length() / 4);
        char p;
        PARSE_STATE expected = PARSE_STATE.ROOT;
        // A key never holds more characters than the path, because each input character adds at
        // most one, so this buffer cannot overflow.
        char[] identifier = new char[path.length()];
        int il = 0;
        // special collectors
        long unicode = 0L;
        int ul = 0;

        for (int i = 0; i < path.length(); ++i) {
            p = path.charAt(i);
            switch (expected) {
                // A path starts either with $ or with a bare name, so a plain column name such as
                // "price" parses to the single key "price".
                case ROOT:
                    if (p == '$') {
                        expected = PARSE_STATE.ROOT_SEPARATOR;
                    } else if (Character.isJavaIdentifierStart(p)) {
                        identifier[il] = p;
                        ++il;
                        expected = PARSE_STATE.ROOT_NAME;
                    } else {
                        throw new IllegalArgumentException(
                                "Expect root identifier, not '" + p + "' at position " + i + " of " + path
                        );
                    }
                    break;
                // A bare root name takes every character up to the first '.' or '[', so spaces and
                // other symbols stay part of it.
                case ROOT_NAME:
                    if (p == '.' || p == '[') {
                        list.add(new String(Arrays.copyOf(identifier, il)));
                        il = 0;
                        expected = p == '.' ? PARSE_STATE.NAME_START : PARSE_STATE.START_QUOTE;
                    } else {
                        identifier[il] = p;
                        ++il;
                    }
                    break;
                case ROOT_SEPARATOR:
                    if (p == '.') {
                        expected = PARSE_STATE.NAME_START;
                    } else if (p == '[') {
                        expected = PARSE_STATE.START_QUOTE;
                    } else {
                        throw new IllegalArgumentException(
                                "Expect root separator, not '" + p + "' at position " + i + " of " + path
                        );
                    }
                    break;
                // SEPARATOR follows a closing bracket and allows only '.' or '[';
                // NAME_OR_SEPARATOR also lets the current dotted name keep growing.
                case SEPARATOR:
                case NAME_OR_SEPARATOR:
                    if (p == '.') {
                        expected = PARSE_STATE.NAME_START;
                        if (il > 0) {
                            list.add(new String(Arrays.copyOf(identifier, il)));
                            il = 0;
                        }
                    } else if (p == '[') {
                        expected = PARSE_STATE.START_QUOTE;
                        if (il > 0) {
                            list.add(new String(Arrays.copyOf(identifier, il)));
                            il = 0;
                        }
                    } else if (PARSE_STATE.NAME_OR_SEPARATOR.equals(expected) && Character.isJavaIdentifierPart(p)) {
                        identifier[il] = p;
                        ++il;
                    } else {
                        throw new IllegalArgumentException(
                                "Expect name/separator, not '" + p + "' at position " + i + " of " + path
                        );
                    }
                    break;
                case NAME_START:
                    if (Character.isJavaIdentifierStart(p)) {
                        identifier[il] = p;
                        ++il;
                        expected = PARSE_STATE.NAME_OR_SEPARATOR;
                    } else {
                        throw new IllegalArgumentException(
                                "Expect name start, not '" + p + "' at position " + i + " of " + path
                        );
                    }
                    break;
                // Inside brackets, a digit begins an array index and a single quote begins a
                // quoted name; double quotes are rejected.
                case START_QUOTE:
                    if (Character.isDigit(p)) {
                        expected = PARSE_STATE.DIGIT_OR_BRACKET;
                        identifier[il] = p;
                        ++il;
                    } else if (p == '\'') {
                        expected = PARSE_STATE.NAME_OR_END_QUOTE;
                    } else {
                        throw new IllegalArgumentException(
                                "Expect quote, not '" + p + "' at position " + i + " of " + path
                        );
                    }
                    break;
                case BRACKET_END:
                    if (p == ']') {
                        expected = PARSE_STATE.SEPARATOR;
                    } else {
                        throw new IllegalArgumentException(
                                "Expect bracket end, not '" + p + "' at position " + i + " of " + path
                        );
                    }
                    break;
                // An index is kept with its brackets, e.g. "[12]", so digInto can tell it apart
                // from an object key.
                case DIGIT_OR_BRACKET:
                    if (Character.isDigit(p)) {
                        identifier[il] = p;
                        ++il;
                    } else if (p == ']') {
                        list.add('['+new String(Arrays.copyOf(identifier, il))+']');
                        il = 0;
                        expected = PARSE_STATE.SEPARATOR;
                    } else {
                        throw new IllegalArgumentException(
                                "Expect digit or end bracket, not '" + p + "' at position " + i + " of " + path
                        );
                    }
                    break;
                case NAME_OR_END_QUOTE:
                    if (p == '\'') {
                        expected = PARSE_STATE.BRACKET_END;
                        if (il == 0) {
                            throw new IllegalArgumentException(
                                    "Expect non-empty identifier, not '" + p + "' at position " + i + " of "+path
                            );
                        }
                        list.add(new String(Arrays.copyOf(identifier, il)));
                        il = 0;
                    } else if (p == '\\') {
                        expected = PARSE_STATE.ESCAPE_NEXT;
                    } else if (Character.isJavaIdentifierPart(p)) {
                        identifier[il] = p;
                        ++il;
                    } else {
                        throw new IllegalArgumentException(
                                "Expect name/separator, not '" + p + "' at position " + i + " of "+path
                        );
                    }
                    break;
                case ESCAPE_NEXT:
                    if (p == '\'' || p == '"' ||  p == '\\' ||  p == 't' ||  p == 'n' ||  p == 'r') {
                        identifier[il] = p == 't' ? '\t' : p == 'n' ? '\n' : p == 'r' ? '\r' : p;
                        ++il;
                        expected = PARSE_STATE.NAME_OR_END_QUOTE;
                    } else if (p == 'u') {
                        expected = PARSE_STATE.ESCAPE_UNICODE;
                    } else {
                        throw new IllegalArgumentException(
                                "Expect name/separator, not '" + p + "' at position " + i + " of "+path
                        );
                    }
                    break;
                case ESCAPE_UNICODE:
                    ++ul;
                    // collect 4 hex digits, then keep the low 16 bits as one char
                    if (Character.isDigit(p)) {
                        unicode = (unicode << 4) | (p - '0');
                    } else if (p >= 'A' && p <= 'F') {
                        unicode = (unicode << 4) | (p - 'A' + 10);
                    } else if (p >= 'a' && p <= 'f') {
                        unicode = (unicode << 4) | (p - 'a' + 10);
                    } else {
                        throw new IllegalArgumentException(
                                "Expect hexa character, not '" + p + "' at position " + i + " of " + path
                        );
                    }
                    if (ul == 4) {
                        ul = 0;
                        identifier[il] = Character.toChars((int)(unicode&0xFFFF))[0];
                        ++il;
                        expected = PARSE_STATE.NAME_OR_END_QUOTE;
                    }
                    break;
                default:
                    break;
            }
        }
        // A path may end only after a name or a closing bracket, so "$", "$.a." or "$['a'" fail
        // here. Trace of "$.a[0]['b\\'c']": $ then . then a; '[' adds "a"; 0 and ']' add "[0]";
        // the quoted part adds "b'c"; ']' ends in SEPARATOR, giving [a, [0], b'c].
        if (!PARSE_STATE.ROOT_NAME.equals(expected) && !PARSE_STATE.NAME_OR_SEPARATOR.equals(expected) && !PARSE_STATE.SEPARATOR.equals(expected)) {
            throw new IllegalArgumentException(
                    "Unexpected end of JsonPath \""+ path + '"'
            );
        }
        // Adds a bare or dotted name still in the buffer; after a closing bracket the buffer is
        // already empty.
        if (il > 0) {
            list.add(new String(Arrays.copyOf(identifier, il)));
            il = 0;
        }
        return list.toArray(new String[list.size()]);
    }

    public static ESIValue digInto(ESIValueParse parser, JsonValue tree, String... path) throws ESIException {
        return digInto("unnamed", parser, tree, path);
    }

    /**
     * Any step that does not fit the JSON (a key on a non-object, an index on a non-array, an
     * index at or past the size, a missing key) returns the shared NULL string rather than
     * throwing. An index that is too large for int makes parseInt throw NumberFormatException.
     */
    public static ESIValue digInto(String name, ESIValueParse parser, JsonValue tree, String... path) throws ESIException {
        JsonValue current = tree;

        for (String part : path) {
            // parseJsonPath writes each index part as "[digits]", so stripping the first and last
            // characters leaves the number.
            if (part.startsWith("[")) {
                // [] array notation
                int i = Integer.parseInt(part.substring(1, part.length() - 1));
                if (!current.getValueType().equals(JsonValue.ValueType.ARRAY)) return NULL_RET;
                JsonArray array = current.asJsonArray();
                if (array.size() <= i || i < 0) return NULL_RET;
                current = array.get(i);
            } else {
                // {} map notation
                if (!current.getValueType().equals(JsonValue.ValueType.OBJECT)) return NULL_RET;
                JsonObject obj = current.asJsonObject();
                current = obj.get(part);
                if (current == null) return NULL_RET;
            }
        }
        // The name passed in only labels the errors that objectParse raises.
        return objectParse(parser, current, name);
    }

    public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
        // A source that is not a JsonObject fails this cast with ClassCastException before any
        // name is read.
        JsonObject rootObj = (JsonObject) source;
        if (rootObj != null && insideKey != null) {
            // A missing wrapper key makes this lookup return null, so the record is then read as
            // empty.
            rootObj = rootObj.getJsonObject(insideKey);
        }
        if (rootObj == null) {
            rootObj = JsonValue.EMPTY_JSON_OBJECT; // no record: read as a record without the keys
        }
        ESIVSet set = new ESIVSet();
        ESIValue value;
        ESIValueParse parser;
        // Every registered name is tried. A name with no match ends up holding the shared NULL
        // string from digInto and is not left out of the set.
        for (String name : nameSource.keySet()) {
            parser = nameSource.get(name);
            try {
                // The whole name is tried as a literal key first, so a key such as "a.b" wins over
                // the path a then b.
                JsonValue jVal = rootObj.get(name);
                if (jVal != null) {
                    if (strictType && jVal.getValueType().equals(JsonValue.ValueType.OBJECT)) {
                        throw new ESIException(name, "Expecting a value, not an object!");
                    }
                    value = objectParse(parser, jVal, name);
                } else {
                    value = digInto(name, parser, rootObj, nameSourcePath.get(name));
                }
            } catch (ESIException e) {
                if (parseExceptions != null) {
                    parseExceptions.put(name, e);
                } else {
                    logger.fine(e.toString());
                }
                continue;
            }
            if (value != null) {
                set.putValue(name, value);
            }
        }
        return set;
    }

    /**
     * With no parser, the type is inferred from the JSON value. An object or a string gets
     * nstring, a number gets decimal, and true or false gets boolean. An array takes its item type
     * from its first non-null item, e.g. [null, 3, "x"] infers decimal from 3, and an array of
     * only nulls stays nstring. Nested objects or arrays inside an array are rejected only during
     * this inference.
     */
    public static ESIValue objectParse(ESIValueParse parser, JsonValue jVal, String name) throws ESIException {
        if (parser == null) {
            if (jVal.getValueType().equals(JsonValue.ValueType.OBJECT)) {
                parser = new ESIValueParse("nstring");
            } else if (jVal.getValueType().equals(JsonValue.ValueType.ARRAY)) {
                JsonArray jarray = jVal.asJsonArray();
                String type = "nstring";
                for (int i = 0; i < jarray.size(); ++i) {
                    JsonValue.ValueType jv = jarray.get(i).getValueType();
                    if (jv.equals(JsonValue.ValueType.OBJECT) || jv.equals(JsonValue.ValueType.ARRAY)) {
                        throw new ESIException(name, "ESIVSet does not support nested Object/Array in Array!");
                    } else if (jv.equals(JsonValue.ValueType.STRING)) {
                        break;
                    } else if (jv.equals(JsonValue.ValueType.TRUE) || jv.equals(JsonValue.ValueType.FALSE)) {
                        type = "boolean";
                        break;
                    } else if (jv.equals(JsonValue.ValueType.NUMBER)) {
                        type = "decimal";
                        break;
                    }
                    // all case NULL, try next.
                }
                parser = new ESIValueParse(type, true);
            } else if (jVal.getValueType().equals(JsonValue.ValueType.TRUE) || jVal.getValueType().equals(JsonValue.ValueType.FALSE)) {
                parser = new ESIValueParse("boolean");
            } else if (jVal.getValueType().equals(JsonValue.ValueType.NUMBER)) {
                parser = new ESIValueParse("decimal");
            } else {
                // string or null
                parser = new ESIValueParse("nstring");
            }
        }
        ESIValue value = NULL_RET;
        // A JSON null becomes a NULL value of the parser's type, and a JSON string is passed to
        // the parser as is, whatever the parser's kind.
        if (jVal.getValueType().equals(JsonValue.ValueType.NULL)) {
            if (parser != null) value = ESIValueNULL.buildNULLValue(parser.getType());
        } else if (jVal.getValueType().equals(JsonValue.ValueType.STRING)) {
            value = parser.parseValue(((JsonString) jVal).getString());
        } else if (parser.isArray()) {
            if (jVal.getValueType().equals(JsonValue.ValueType.ARRAY)) {
                JsonArray array = jVal.asJsonArray();
                String[] valArray = new String[array.size()];
                // convert each item to its text form, booleans as 1/0
                for (int i = 0; i < array.size(); ++i) {
                    if (array.isNull(i)) {
                        valArray[i] = null;
                    } else {
                        JsonValue item = array.get(i);
                        if (item.getValueType().equals(JsonValue.ValueType.STRING)) {
                            valArray[i] = ((JsonString) item).getString();
                        } else if (item.getValueType().equals(JsonValue.ValueType.NUMBER)) {
                            valArray[i] = ((JsonNumber) item).bigDecimalValue().toPlainString();
                        } else if (item.getValueType().equals(JsonValue.ValueType.TRUE)) {
                            valArray[i] = "1";
                        } else if (item.getValueType().equals(JsonValue.ValueType.FALSE)) {
                            valArray[i] = "0";
                        } else {
                            valArray[i] = item.toString(); // nested object or array: its JSON text
                        }
                    }
                }
                value = parser.parseValue(valArray);
            } else if (!jVal.getValueType().equals(JsonValue.ValueType.NULL)) {
                throw new ESIException(name, "Invalid JSON Type '" + jVal.getValueType() + "', can not parse to an array!");
            }
        } else if (parser.isNumber()) {
            if (jVal.getValueType().equals(JsonValue.ValueType.NUMBER)) {
                value = getFromNumber(parser, (JsonNumber) jVal);
            } else if (jVal.getValueType().equals(JsonValue.ValueType.STRING)) {
                value = parser.parseValue(((JsonString) jVal).getString());
            } else if (jVal.getValueType().equals(JsonValue.ValueType.TRUE)) {
                value = parser.parseValue("1");
            } else if (jVal.getValueType().equals(JsonValue.ValueType.FALSE)) {
                value = parser.parseValue("0");
            } else {
                throw new ESIException(name, "Invalid JSON Type '" + jVal.getValueType() + "', can not parse as a number!");
            }
        } else if (parser.isType("boolean")) {
            if (jVal.getValueType().equals(JsonValue.ValueType.TRUE)) {
                value = ESIValue.buildValue("boolean", 1L);
            } else if (jVal.getValueType().equals(JsonValue.ValueType.FALSE) || jVal.getValueType().equals(JsonValue.ValueType.NULL)) {
                value = ESIValue.buildValue("boolean", 0L);
            } else if (jVal.getValueType().equals(JsonValue.ValueType.NUMBER)) {
                value = ESIValue.buildValue("boolean", ((JsonNumber) jVal).longValue());
            } else {
                throw new ESIException(name, "Invalid JSON Type '" + jVal.getValueType() + "', can not parse to boolean!");
            }
        } else {
            // Remaining cases get the JSON text of the value, e.g. an object under an nstring
            // parser yields its serialized form.
            value = parser.parseValue(jVal.toString());
        }
        return value;
    }

    /**
     * Integer types go through longValue, which drops any fraction (2.9 becomes 2). float and
     * double use doubleValue, and decimal keeps the exact digits as a plain string. Any other
     * number type throws.
     */
    protected static ESIValue getFromNumber(ESIValueParse parser, JsonNumber number)
            throws ESIException {
        switch (parser.getType()) {
            case "byte":
            case "short":
            case "int":
            case "long":
                return ESIValue.buildValue(parser.getType(), number.longValue());
            case "float":
            case "double":
                return ESIValue.buildValue(parser.getType(), number.doubleValue());
            case "decimal":
                return ESIValue.buildValue(parser.getType(), number.bigDecimalValue().toPlainString());
            default:
                throw new ESIException("Something wrong in getFromNumber with type "+parser.getType());
        }
    }

    /**
     * Builds a column's parser from its XML element alone; the name argument is not used.
     */
    protected ESIValueParse newSource(String name, Element elm)
            throws ESIException {
        return new ESIValueParse(elm);
    }

    /**
     * Returns the fixed identifier "JSONObject" for this reader kind.
     */
    public String getSourceType() {
        return VSOURCE_JSON_OBJECT;
    }
}
