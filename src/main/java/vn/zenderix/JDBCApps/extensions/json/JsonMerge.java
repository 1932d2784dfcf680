/*
 * Merges several JSON texts into one. The first non-empty named value sets the result kind: an
 * array becomes the base array, an object becomes the base object, and any other JSON kind fails.
 * Later values are folded into that base by their own kind. The merged JSON is returned as text,
 * or as a null string value when every value is missing or empty.
 */
package vn.zenderix.JDBCApps.extensions.json;

import java.io.StringReader;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;

/**
 * Merges json values
 * The first non-empty value must be an object or array
 * 
 *
 */
public class JsonMerge implements AppCustomMethod {
	private final String[] valueNames;

	public JsonMerge(String[] valueNames) {
		this.valueNames = valueNames;
	}

	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException {
		
		// Merge to existing array, if first value is array, or as objects if not
		JsonArrayBuilder mainArray = null;
		// At most one of the two builders is ever set, and it is set by the first non-empty value.
		JsonObjectBuilder mainObj = null;

		for(int i = 0; i < valueNames.length; i++) {
			ESIValue v = stateData.get(valueNames[i]);
			if(v != null && !v.isEmpty()) {
				try(JsonReader reader = Json.createReader(new StringReader(v.toString()))) {
					JsonValue tree = reader.readValue();
					
					if(mainArray == null && mainObj == null) {
						if(JsonValue.ValueType.ARRAY.equals(tree.getValueType())) {
							mainArray = Json.createArrayBuilder(tree.asJsonArray());
						} else if(JsonValue.ValueType.OBJECT.equals(tree.getValueType())) {
							mainObj = Json.createObjectBuilder(tree.asJsonObject());
						} else {
							throw new ESIException(valueNames[i], "First value must be object or array");
						}
					} else {
						// With an array base, array items are appended flat and anything else
						// becomes one element. For example, [1], then [2,3], then 4 gives
						// [1,2,3,4].
						if(mainArray != null) {
							if(JsonValue.ValueType.ARRAY.equals(tree.getValueType())) {
								for(JsonValue a : tree.asJsonArray()) {
									mainArray.add(a);
								}
							} else {
								mainArray.add(tree);
							}
						} else if(mainObj != null) {
							// With an object base, array items are added under keys "0", "1" and
							// so on. For example, ["x","y"] adds "0":"x" and "1":"y", replacing
							// any existing members with those names.
							if(JsonValue.ValueType.ARRAY.equals(tree.getValueType())) {
								int j = 0;
								for(JsonValue a : tree.asJsonArray()) {
									mainObj.add(String.valueOf(j++), a);
								}
							} else if(JsonValue.ValueType.OBJECT.equals(tree.getValueType())) {							
								// Entries are copied one by one; JsonObjectBuilder.add replaces an
								// existing mapping, so a later value wins on duplicate keys.
								for(Map.Entry<String, JsonValue> e : tree.asJsonObject().entrySet()) {
									mainObj.add(e.getKey(), e.getValue());
								}
							} else {
								// Scalars such as numbers or strings are stored under their source
								// value name.
								mainObj.add(valueNames[i], tree);
							}
						}
					}
				} catch(JsonException e) {
					// Parse failures are rethrown with the offending value name. The ESIException
					// for a bad first value is not a JsonException, so it passes through this
					// catch unchanged.
					throw new ESIException(valueNames[i], "Json error", e);
				}
			}
		}
		if(mainArray != null) {
			return ESIValue.buildValue("string", mainArray.build().toString());
		} else if(mainObj != null) {
			return ESIValue.buildValue("string", mainObj.build().toString());
		} else {
			// Reached when no value was non-empty.
			return ESIValue.buildNULLValue("string");
		}
	}

}
