/*
 * Builds a JSON object from named state values and appends it to the return data as a string. init
 * sets optional output keys, which replace value names by position, and the set of names whose
 * text is embedded as parsed JSON instead of a quoted string. createObject picks a JSON type for
 * each value: null, array, boolean, integer, other number, base64 blob, embedded JSON or plain
 * string. Names absent from the state are skipped.
 */
package vn.zenderix.JDBCApps.extensions;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodResult;
import vn.zenderix.JDBCApps.AppExecException;

/**
 * @msc.action jsonCreate
 */
@SuppressWarnings ("unused")
public class JsonCreate implements AppCustomMethod {

  // Positional aliases: the i-th key replaces the i-th value name. The list is empty by default,
  // so the value names themselves are used.
  List<String> keys = Collections.emptyList();
  // Holds an empty set when init finds no jsonValueNames property.
  Set<String>  injectJsonFields = null;
  
  @Override
  public void init(Properties prop, String format)
      throws ESIException {
    
    if (prop != null) {
      if (prop.containsKey("keys")) {
        // Splits on runs of commas or semicolons with surrounding whitespace. For example, "id;
        // name,,total" gives id, name and total; blank entries are dropped.
        String[] keyStr = prop.getProperty("keys").split("\\s*[;,]+\\s*");
        keys = Arrays.stream(keyStr).map(v -> v.trim()).filter(v -> ! v.isEmpty()).collect(Collectors.toList());
      }
      if (prop.containsKey("jsonValueNames")) {
        // Matched against the original value names, not the renamed keys, because the lookup below
        // uses valueNames[i].
        injectJsonFields = new HashSet<>(Arrays.asList(prop.getProperty("jsonValueNames").split("\\s*[;,]+\\s*")));
      } else {
        injectJsonFields = Collections.emptySet(); 
      }
      
    }
  }
  
  // Uses the alias at pos, or falls back to the name when too few keys exist. For example, keys
  // a,b with names x,y,z produce a, b, z.
  private String keyMap(int pos, String n) {
    if (keys.size() > pos)
      return keys.get(pos);
    else
      return n;
  }
  
  protected JsonObject createObject(ESIVSet stateData, String... valueNames) {
    JsonObjectBuilder builder = Json.createObjectBuilder();
    for (int i=0; i<valueNames.length; i++) {
      ESIValue v = stateData.get(valueNames[i]);
      if (v != null) {
        if (v.isNull()) {
          builder.addNull(keyMap(i, valueNames[i]));
        } else if (v.isArray()) {
          JsonArrayBuilder ab = Json.createArrayBuilder();
          // The JSON type of each element follows the array value's own type. Null elements become
          // JSON null.
          Arrays.stream(v.getArrayValue()).forEach(a -> {
            if (a == null) {
              ab.addNull();
            } else if (v.isType("boolean")) {
              ab.add((Boolean) a);
            } else if (v.isInteger()) {
              // Integer elements are added as long, decimal ones as BigDecimal, and any other
              // number as double.
              ab.add(((Number) a).longValue());
            } else if (v.isType("decimal")) {
              ab.add((BigDecimal) a);
            } else if (v.isNumber()) {
              ab.add(((Number) a).doubleValue());
            } else {
              ab.add(a.toString());
            }
          });
          builder.add(keyMap(i, valueNames[i]), ab);
        } else if (v.isType("boolean")) {
          builder.add(keyMap(i, valueNames[i]), v.isTrue());
        } else if (v.isInteger()) {
          builder.add(keyMap(i, valueNames[i]), v.getLong().longValue());
        } else if (v.isNumber()) {
          builder.add(keyMap(i, valueNames[i]), v.getDecimal());
        } else if (v.isType("blob")) {
          // Binary content cannot be held in JSON directly, so it is written as base64 text.
          builder.add(keyMap(i, valueNames[i]), v.toString("base64"));
        } else if (injectJsonFields.contains(valueNames[i])) {
          // The text is parsed and added as a nested JSON value rather than a quoted string;
          // try-with-resources closes the reader.
          try (JsonReader reader = Json.createReader(new StringReader(v.toString()))) {
            builder.add(keyMap(i, valueNames[i]), reader.readValue());
          }
        } else {
          builder.add(keyMap(i, valueNames[i]), v.toString());
        }
      }
    }
    return builder.build();
  }

  @Override
  public AppCustomMethodResult exec(int step, ESIVSet returnData,
      ESIVSet stateData, Set<String> flags, Set<String> headers,
      Set<String> sessions, List<ESIVSet> dbgList, String... valueNames)
      throws AppExecException, ESIException {
    
    // Each call appends exactly one string holding the whole object.
    returnData.addValue(ESIValue.buildValue("string", createObject(stateData, valueNames).toString()));
      
    return DEFAULT_RESULT;
  }

  @Override
  public void onBlockFinish(AppCustomMethodResult result,
      boolean hasException, ESIVSet stateData, Set<String> flags,
      List<ESIVSet> dbgList) throws ESIException {
    
  }

}
