/*
 * Builds JSON text from named state values and returns it as a string value. The constructor fixes
 * the shape. The "array" format gives a JSON array, wrapped in an object under the output name
 * when one is set. Any other format gives an object whose keys come from the configured "keys"
 * list by position, falling back to source names. createArray and createObject convert each value
 * by the same type rules and skip names absent from the state; exec only chooses which builder to
 * call.
 */
package vn.zenderix.JDBCApps.extensions.json;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppFunction;

/**
 * Aggregate two or more values into a Json string.
 * 
 * 1st String value is the output type - default object otherwise array
 * 2nd String values is the optional name for the output variable
 * 
 * From that the values can be :
 * - If not 'array' then the configured 'keys' is the list of keys to map each input value to, this is optional
 *   otherwise uses the source name
 * 
 * Other configuration can be passed to use to manage mappings
 * 
 * - jsonValueNames - json values that are already json and need to be converted to a json object
 */
public class JsonCreate implements AppCustomMethod {

	protected final boolean isArrayOutput;
	protected final String[] valueNames;
	protected final String toSetName;
	/**
	 * Positional key overrides for object output; empty in array mode or when "keys" is not
	 * configured.
	 */
	protected final List<String> keys;
	/**
	 * Source names whose text is parsed and inserted as JSON rather than written as a quoted
	 * string.
	 */
	protected final Set<String> injectJsonFields;

	public JsonCreate(String[] valueNames, String toSetName, String format, Function<String, String> configuredKeys) throws ESIException {
		this.isArrayOutput = "array".equals(format);
		this.valueNames = valueNames;
		// An empty output name counts as none, so no wrapping object is added.
		this.toSetName = (toSetName != null && !toSetName.isEmpty()) ? toSetName : null;
		
		String keysStr = configuredKeys.apply("keys");
		// Array elements carry no names, so configured keys are ignored in array mode.
		if(isArrayOutput || keysStr == null) {
			this.keys = Collections.emptyList();
		} else {
			String[] keyStr = AppFunction.LIST_SPLITTER.split(keysStr);
			this.keys = Arrays.stream(keyStr).map(v -> v.trim()).collect(Collectors.toList());
		}

		String injectJsonKeys = configuredKeys.apply("jsonValueNames");
		if(injectJsonKeys != null) {
			this.injectJsonFields = new HashSet<>(Arrays.asList(AppFunction.LIST_SPLITTER.split(injectJsonKeys, valueNames.length)));
		} else {
			this.injectJsonFields = Collections.emptySet();
		}
	}

	/**
	 * Example: keys [id, label] with value names a, b, c gives id, label and c, since c has no key
	 * at position 2.
	 */
	protected String keyMap(int pos, String n) {
		if(keys.size() > pos) {
			return keys.get(pos);
		} else {
			return n;
		}
	}

	protected JsonObject createArrayInObject(ESIVSet stateData) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		// Only reached when toSetName is non-null; exec checks this before calling.
		builder.add(toSetName, createArray(stateData));
		return builder.build();
	}

	protected JsonArray createArray(ESIVSet stateData) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
		for(int i = 0; i < valueNames.length; i++) {
			ESIValue v = stateData.get(valueNames[i]);
			// Absent names are left out entirely, so later elements shift down and array positions
			// no longer line up with valueNames.
			if(v != null) {
				if(v.isNull()) {
					builder.addNull();
				} else if(v.isArray()) {
					JsonArrayBuilder ab = Json.createArrayBuilder();
					// The conversion for each element follows the array value's declared type, not
					// the element, and null elements stay JSON null.
					Arrays.stream((Object[])v.getArrayValue()).forEach((a) -> {
						if(a == null) {
							ab.addNull();
						} else if (v.isType("boolean")) {
							ab.add((boolean)a);
						} else if(v.isInteger()) {
							ab.add(((Number)a).longValue());
						} else if (v.isType("decimal")) {
							ab.add((BigDecimal)a);
						} else if (v.isNumber()) {
							ab.add(((Number)a).doubleValue());
						} else {
							ab.add(a.toString());
						}
					});
					builder.add(ab);
				} else if (v.isType("boolean")) {
					// The checks run in order: boolean before integer before other numbers.
					// Integers are written as exact longs, and remaining numbers go through
					// getDecimal.
					builder.add(v.isTrue());
				} else if(v.isInteger()) {
					builder.add(v.getLong());
				} else if (v.isNumber()) {
					builder.add(v.getDecimal());
				} else if (v.isType("blob")) {
					// Binary data is written as base64 text.
					builder.add(v.toString("base64"));
				} else if(injectJsonFields.contains(valueNames[i])) {
					try(JsonReader reader = Json.createReader(new StringReader(v.toString()))) {
						builder.add(reader.readValue());
					}
				} else {
					builder.add(v.toString());
				}
			}
		}
		return builder.build();
	}

	protected JsonObject createObject(ESIVSet stateData) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
		for(int i = 0; i < valueNames.length; i++) {
			ESIValue v = stateData.get(valueNames[i]);
			if(v != null) {
				if(v.isNull()) {
					// keyMap uses the source index i even when earlier names were skipped, so keys
					// stay tied to valueNames positions.
					builder.addNull(keyMap(i, valueNames[i]));
				} else if(v.isArray()) {
					JsonArrayBuilder ab = Json.createArrayBuilder();
					Arrays.stream((Object[])v.getArrayValue()).forEach((a) -> {
						if(a == null) {
							ab.addNull();
						} else if (v.isType("boolean")) {
							ab.add((boolean)a);
						} else if(v.isInteger()) {
							ab.add(((Number)a).longValue());
						} else if (v.isType("decimal")) {
							ab.add((BigDecimal)a);
						} else if (v.isNumber()) {
							ab.add(((Number)a).doubleValue());
						} else {
							ab.add(a.toString());
						}
					});
					builder.add(keyMap(i, valueNames[i]), ab);
				} else if (v.isType("boolean")) {
					builder.add(keyMap(i, valueNames[i]), v.isTrue());
				} else if(v.isInteger()) {
					builder.add(keyMap(i, valueNames[i]), v.getLong());
				} else if (v.isNumber()) {
					builder.add(keyMap(i, valueNames[i]), v.getDecimal());
				} else if (v.isType("blob")) {
					builder.add(keyMap(i, valueNames[i]), v.toString("base64"));
				} else if(injectJsonFields.contains(valueNames[i])) {
					try(JsonReader reader = Json.createReader(new StringReader(v.toString()))) {
						builder.add(keyMap(i, valueNames[i]), reader.readValue());
					}
				} else {
					builder.add(keyMap(i, valueNames[i]), v.toString());
				}
			}
		}
		// With an output name, the fields are nested as the single member of an outer object.
		if(toSetName != null) {
			JsonObjectBuilder builderRoot = Json.createObjectBuilder();
			builderRoot.add(toSetName, builder);
			return builderRoot.build();
		} else {
			return builder.build();
		}
	}
	
	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags, 
							BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
						throws AppCustomException, ESIException 
	{
		// Array output is wrapped only when an output name is set; object output handles its own
		// wrapping inside createObject.
		if(isArrayOutput) {
			if(toSetName != null) {
				return ESIValue.buildValue("string", createArrayInObject(stateData).toString());	
			} else {
				return ESIValue.buildValue("string", createArray(stateData).toString());	
			}
		} else {
			return ESIValue.buildValue("string", createObject(stateData).toString());	
		}
	}

}
