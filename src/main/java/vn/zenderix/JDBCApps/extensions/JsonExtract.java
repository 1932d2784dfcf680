/*
 * Extracts fields from JSON text held in state values by using simple JSON paths. init splits the
 * keys property into path strings; each one is both the output key and, once parseJsonPath has
 * tokenised it, the lookup path. exec parses each non-empty named value and, for every path, puts
 * the digInto result under that path's key, so each key is put again for every input value.
 * parseJsonPath is a character state machine that accepts $ or a bare root name, followed by
 * .name, ['quoted name'] or [index] segments. digInto walks the tree and turns the leaf into a
 * typed value, falling back to a null string.
 */
package vn.zenderix.JDBCApps.extensions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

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
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodResult;
import vn.zenderix.JDBCApps.AppExecException;

/**
 * @msc.action jsonExtract
 */
@SuppressWarnings ("unused")
public class JsonExtract implements AppCustomMethod {

  // outputKeys[i] is the raw path text and the key its result is stored under; outputPaths[i]
  // holds its parsed segments. Both stay empty without a keys property, so exec then adds nothing.
  String[]   outputKeys  = {};
  String[][] outputPaths = {};
  
  @Override
  public void init(Properties prop, String format)
      throws ESIException {
    
    if (prop != null && prop.containsKey("keys")) {
      try {
        outputKeys = prop.getProperty("keys").split("\\s*[;,]+\\s*");
        // A malformed path throws IllegalArgumentException, which the catch below rethrows as an
        // ESIException tagged keys.
        Object[] out = Arrays.stream(outputKeys).map(v -> parseJsonPath(v)).toArray();

        // convert to String[][]
        outputPaths = new String[out.length][];
        for (int i=0; i<out.length; i++) {
          outputPaths[i] = (String[])out[i];
        }

      } catch (RuntimeException e) {
        throw new ESIException("keys", e.getMessage());
      }
    }
  }
  
  // Each state names what the next character may be. ROOT_SEPARATOR follows $, ROOT_NAME is inside
  // a bare root, and NAME_START follows a dot. NAME_OR_SEPARATOR is inside a dotted name, and
  // START_QUOTE follows [. DIGIT_OR_BRACKET is inside an index, and NAME_OR_END_QUOTE is inside a
  // quoted name. ESCAPE_NEXT and ESCAPE_UNICODE handle backslash escapes. BRACKET_END follows a
  // closing quote, and SEPARATOR follows ].
  enum PARSE_STATE { ROOT, ROOT_SEPARATOR, ROOT_NAME, SEPARATOR, BRACKET_END, NAME_START, NAME_OR_SEPARATOR, DIGIT_OR_BRACKET, START_QUOTE, NAME_OR_END_QUOTE, ESCAPE_NEXT, ESCAPE_UNICODE };
  
  // Example: $.items[0]['name'] gives the segments items, [0] and name. A bare root such as
  // items.name keeps items as its first segment, while $ adds none.
  static String[] parseJsonPath(String path) {
    // remove whitespace
    path = path.trim();

    ArrayList<String> list = new ArrayList<>(path.length() / 4);
    PARSE_STATE expected = PARSE_STATE.ROOT;

    // Sized to the path length, which is enough because each input character adds at most one
    // identifier character.
    char[] identifier = new char[path.length()];
    int  il = 0;
    long unicode = 0;
    int  ul = 0;

    for (int i=0; i<path.length(); i++) {
      final char p = path.charAt(i);
      switch (expected) {
        case ROOT:
          if (p == '$') {
            expected = PARSE_STATE.ROOT_SEPARATOR;
          } else if (Character.isJavaIdentifierStart(p)) {
            identifier[il++] = p;
            expected = PARSE_STATE.ROOT_NAME;
          } else {
            throw new IllegalArgumentException("Expect root identifier, not '" + p + "' at position "+ i +" of " + path);
          }
          break;

        case ROOT_NAME:
          // A bare root name takes any character until . or [, then is flushed as the first
          // segment.
          if (p == '.' || p == '[') {
            list.add(new String(Arrays.copyOf(identifier, il)));
            il = 0;
            expected = p == '.' ? PARSE_STATE.NAME_START : PARSE_STATE.START_QUOTE;
          } else {
            identifier[il++] = p;
          }
          break;

        case ROOT_SEPARATOR:
          if (p == '.') {
            expected = PARSE_STATE.NAME_START;
          } else if (p == '[') {
            expected = PARSE_STATE.START_QUOTE;
          } else {
            throw new IllegalArgumentException("Expect root separator, not '" + p + "' at position "+ i +" of " + path);
          }
          break;

        case START_QUOTE:
          // After [, a digit starts an index and a quote starts a name; anything else fails.
          if (Character.isDigit(p)) {
            expected = PARSE_STATE.DIGIT_OR_BRACKET;
            identifier[il++] = p;
          } else if (p == '\'') {
            expected = PARSE_STATE.NAME_OR_END_QUOTE;
          } else {
            throw new IllegalArgumentException("Expect quote, not '" + p + "' at position "+ i +" of " + path);
          }
          break;

        case DIGIT_OR_BRACKET:
          if (Character.isDigit(p)) {
            identifier[il++] = p;
          } else if (p == ']') {
            // Indexes keep their brackets, so [12] is stored as "[12]" and digInto can tell it
            // apart from a name.
            list.add('[' + new String(Arrays.copyOf(identifier, il)) + ']');
            il = 0;
            expected = PARSE_STATE.SEPARATOR;
          } else {
            throw new IllegalArgumentException("Expect digit or end bracket, not '" + p + "' at position "+ i +" of " + path);
          }
          break;

        case BRACKET_END:
          if (p == ']') {
            expected = PARSE_STATE.SEPARATOR;
          } else {
            throw new IllegalArgumentException("Expect bracket end, not '" + p + "' at position "+ i +" of " + path);
          }
          break;

        case NAME_OR_END_QUOTE:
          if (p == '\'') {
            expected = PARSE_STATE.BRACKET_END;
            // An empty quoted name such as [''] is rejected.
            if (il == 0) {
              throw new IllegalArgumentException("Expect non-empty identifier, not '" + p + "' at position "+ i +" of " + path);
            }
            list.add(new String(Arrays.copyOf(identifier, il)));
            il = 0;
          } else if (p == '\\') {
            expected = PARSE_STATE.ESCAPE_NEXT;
          } else if (Character.isJavaIdentifierPart(p)) {
            identifier[il++] = p;
          } else {
            throw new IllegalArgumentException("Expect name/separator, not '" + p + "' at position "+ i +" of " + path);
          }
          break;

        case ESCAPE_NEXT:
          if (p == '\'' || p == '"' || p == '\\' || p == 't' || p == 'n' || p == 'r') {
            // Maps \t, \n and \r to control characters; a quote or backslash is kept as itself.
            identifier[il++] = p == 't' ? '\t' : p == 'n' ? '\n' : p == 'r' ? '\r' : p;
            expected = PARSE_STATE.NAME_OR_END_QUOTE;
          } else if (p == 'u') {
            expected = PARSE_STATE.ESCAPE_UNICODE;
          } else {
            throw new IllegalArgumentException("Expect name/separator, not '" + p + "' at position "+ i +" of " + path);
          }
          break;

        case ESCAPE_UNICODE:
          ul++;
          if (Character.isDigit(p)) {
            unicode = (unicode << 4) | (p - '0');
          } else if (p >= 'A' && p <= 'F') {
            unicode = (unicode << 4) | (p - 'A' + 10);
          } else if (p >= 'a' && p <= 'f') {
            unicode = (unicode << 4) | (p - 'a' + 10);
          } else {
            throw new IllegalArgumentException("Expect hexa character, not '" + p + "' at position "+ i +" of " + path);
          }
          if (ul == 4) {
            ul = 0;
            identifier[il++] = Character.toChars((int)(unicode & 0xFFFF))[0];
            expected = PARSE_STATE.NAME_OR_END_QUOTE;
          }
          break;

        case SEPARATOR:
        // After ], only . or [ is allowed; inside a dotted name, identifier characters also
        // continue the name.
        case NAME_OR_SEPARATOR:
          if (p == '.') {
            // new separator
            expected = PARSE_STATE.NAME_START;
            if (il > 0) {
              // buffered path sample.
              list.add(new String(Arrays.copyOf(identifier, il)));
              il = 0;
            }
          } else if (p == '[') {
            // new separator
            expected = PARSE_STATE.START_QUOTE;
            if (il > 0) {
              // buffered path sample.
              list.add(new String(Arrays.copyOf(identifier, il)));
              il = 0;
            }
          } else if (PARSE_STATE.NAME_OR_SEPARATOR.equals(expected) && Character.isJavaIdentifierPart(p)) {
            identifier[il++] = p;
          } else {
            throw new IllegalArgumentException("Expect name/separator, not '" + p + "' at position "+ i +" of " + path);
          }
          break;

        case NAME_START:
          if (Character.isJavaIdentifierStart(p)) {
            identifier[il++] = p;
            expected = PARSE_STATE.NAME_OR_SEPARATOR;
          } else {
            throw new IllegalArgumentException("Expect name start, not '" + p + "' at position "+ i +" of " + path);
          }
          break;
      }
    }

    // Only these end states are accepted, so a.b and a[0] pass while a. or a['x' fail.
    if (PARSE_STATE.ROOT_NAME.equals(expected) || PARSE_STATE.NAME_OR_SEPARATOR.equals(expected) ||
        PARSE_STATE.SEPARATOR.equals(expected)) {
      // acceptable ending state.
      if (il > 0) {
        // buffered path sample.
        list.add(new String(Arrays.copyOf(identifier, il)));
        il = 0;
      }
    } else {
      throw new IllegalArgumentException("Unexpected end of JsonPath \"" + path + "\"");
    }

    return list.toArray(new String[list.size()]);
  }
    
  // A type mismatch, an index out of range or a missing key returns a null string value instead of
  // failing.
  static ESIValue digInto(final JsonValue tree, String...path) throws ESIException {
    final ESIValue NULLRET = ESIValue.buildNULLValue("string");
    JsonValue r = tree;
    for (String p : path) {
      if (p.startsWith("[")) {
        // Strips the brackets that parseJsonPath added, so "[2]" becomes index 2.
        int i = Integer.parseInt(p.substring(1, p.length() - 1));
        if (! r.getValueType().equals(JsonValue.ValueType.ARRAY)) {
          return NULLRET;
        }
        JsonArray a = r.asJsonArray();
        if (a.size() <= i || i < 0) {
          return NULLRET;
        }
        r = a.get(i);
      } else {
        if (! r.getValueType().equals(JsonValue.ValueType.OBJECT)) {
          return NULLRET;
        }
        JsonObject obj = r.asJsonObject();
        // JsonObject is a Map, so get returns null for an absent key.
        r = obj.get(p);
        if (r == null) {
          return NULLRET;
        }
      }
    }
    
    // Containers come back as JSON text and strings without quotes. Numbers become plain decimal
    // text (1E+3 gives 1000), booleans become 0 or 1, and JSON null becomes the null string value.
    switch (r.getValueType()) {
    case ARRAY:
    case OBJECT:
      return ESIValue.buildValue("string", r.toString()); 
    case STRING:
      return ESIValue.buildValue("string", ((JsonString)r).getString());
    case NULL:
      return NULLRET;
    case NUMBER:
      return ESIValue.buildValue("decimal", ((JsonNumber)r).bigDecimalValue().toPlainString());
    case FALSE:
      return ESIValue.buildValue("boolean", 0L);
    case TRUE:
      return ESIValue.buildValue("boolean", 1L);
    default:
      return NULLRET;
    }
  }
  
  @Override
  public AppCustomMethodResult exec(int step, ESIVSet returnData,
      ESIVSet stateData, Set<String> flags, Set<String> headers,
      Set<String> sessions, List<ESIVSet> dbgList, String... valueNames)
      throws AppExecException, ESIException {
    
    for(String n: valueNames) {
      final ESIValue v = stateData.get(n);
      // A null or empty input adds nothing for that name.
      if (v != null && ! v.isEmpty()) {
        try (JsonReader reader = Json.createReader(new StringReader(v.toString()))) {
          JsonValue tree = reader.readValue();
          for (int i = 0; i < outputPaths.length; i++) {
            returnData.putValue(outputKeys[i], digInto(tree, outputPaths[i]));
          }
        } catch (JsonException e) {
          throw new ESIException(n, "Reading error", e);
        }
      }
    }
          
    return DEFAULT_RESULT;
  }

  @Override
  public void onBlockFinish(AppCustomMethodResult result,
      boolean hasException, ESIVSet stateData, Set<String> flags,
      List<ESIVSet> dbgList) throws ESIException {
    
  }

}
