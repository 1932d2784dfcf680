package vn.zenderix.JDBCApps.extensions.json;

import java.io.StringReader;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.JDBCApps.AppCustomException;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppFunction;
import vn.zenderix.JDBCApps.readers.ESIVSetJsonObjectSource;

/**
 * Extract values from a Json object/array.
 * 
 * 1st String value is the format of the json input - default is path then handed by 'digInto'
 * - columnar - just use the JsonPath directly (Columnar style) and return array values
 * Otherwise - find the first object and use path to extract the values
 * So ? on a array returns the first !
 *
 * Only the first text value in valueNames is read.
 * The first key will be the first Return, the others are emitted.
 * The mapping to values is...
 * - if toNames has an entry at the key's position then that name is used
 * - otherwise the outputKeys is like valuePath (if valueNames within array then a innerPath is needed for that)
 *   - so ?name will be assigned to name
 */
public class JsonExtract implements AppCustomMethod {
	protected final boolean columnarArray;
	protected final String[] valueNames;
	protected final String[] toNames;
	List<String> outputKeys;
	List<String[]> outputPaths;

	public JsonExtract(String[] valueNames, String[] toNames, String format, Function<String, String> configuredKeys) throws ESIException {
		this.columnarArray = "columnar".equals(format);
		this.valueNames = valueNames;
		this.toNames = toNames;
		// Both valueNames and keys are required. Paths are parsed once here and reused on every
		// call.
		if(valueNames.length == 0) {
			throw new IllegalArgumentException("valueNames is required");
		}

		String keysStr = configuredKeys.apply("keys");
		if(keysStr != null) {
			String[] keyStr = AppFunction.LIST_SPLITTER.split(keysStr);
			if(keyStr.length == 0) {
				throw new IllegalArgumentException("keys must have at least 1.");
			}
			this.outputKeys = Arrays.stream(keyStr).map(v -> v.trim()).collect(Collectors.toList());
			this.outputPaths = outputKeys.stream().map(v -> ESIVSetJsonObjectSource.parseJsonPath(v)).collect(Collectors.toList());
		} else {
			throw new IllegalArgumentException("keys is required");
		}
	}

	@Override
	public ESIValue exec(Connection databaseConnection, ESIVSet stateData, Set<String> flags,
			BiConsumer<String, ESIValue> emitFrom2ndReturn, List<ESIVSet> dbgList)
			throws AppCustomException, ESIException 
	{
		ESIValue firstRet = ESIValue.buildValue("string", "");
		for(String n : valueNames) {
			ESIValue v = stateData.get(n);
			// Only the first text value is parsed, because the loop ends with break after it.
			// Empty, numeric, date, array and boolean values are passed over.
			if (v == null || v.isEmpty() || v.isNumber() || v.isDateOrTime() || v.isArray() || v.isType("boolean")) {
				continue; // skip non-text values !
			}
			try(JsonReader reader = Json.createReader(new StringReader(v.toString()))) {
				JsonValue tree = reader.readValue();
				// Path mode uses an object directly, or the first object inside an array. A
				// scalar, or an array with no object, leaves firstRet as "" and emits nothing.
				if(!columnarArray) {
					JsonObject itemObj = null;
					if(JsonValue.ValueType.OBJECT.equals(tree.getValueType())) {
						itemObj = tree.asJsonObject();
					} else if (JsonValue.ValueType.ARRAY.equals(tree.getValueType())) {
						// Find first Object in the list
						for(int i = 0; i < tree.asJsonArray().size(); i++) {
							JsonValue item = tree.asJsonArray().get(i);
							if(item.getValueType().equals(JsonValue.ValueType.OBJECT)) {
								itemObj = item.asJsonObject();				
								break;
							}
						}
					}
					if(itemObj != null) {
						// The first path is returned and the others are emitted. Each is named
						// from toNames at the same position, else from the key text as configured.
						// toNames[0] is never read.
						firstRet = ESIVSetJsonObjectSource.digInto(null, itemObj, this.outputPaths.get(0));
						for(int i = 1; i < this.outputPaths.size(); i++) {
							emitFrom2ndReturn.accept((toNames.length > i) ? toNames[i] : this.outputKeys.get(i),
										ESIVSetJsonObjectSource.digInto(null, itemObj, this.outputPaths.get(i)));
						}
					}
				} else {
					// Columnar mode needs an array at the top level, because asJsonArray fails on
					// anything else. Non-object elements are skipped. Each column's type comes
					// from the first object's value, for example [{"a":1},{"a":2}] gives [1,2].
					ESIValueArray[] outputArray = new ESIValueArray[this.outputPaths.size()];
					for(int i = 0; i < tree.asJsonArray().size(); i++) {
						JsonValue item = tree.asJsonArray().get(i);
						if(item.getValueType().equals(JsonValue.ValueType.OBJECT)) {
							for(int j = 0; j < this.outputPaths.size(); j++) {
								ESIValue vi = ESIVSetJsonObjectSource.digInto(null, item, this.outputPaths.get(j));
								if(outputArray[j] == null) {
									outputArray[j] = new ESIValueArray(vi.getType());
								}
								outputArray[j].addArrayValue(vi);
							}
						}
					}
					for(int j = 0; j < outputArray.length; j++) {
						if(outputArray[j] == null) outputArray[j] = new ESIValueArray("string"); // no object: an empty array
					}
					firstRet = outputArray[0].toValue();
					for(int i = 1; i < outputArray.length; i++) {
						emitFrom2ndReturn.accept((toNames.length > i) ? toNames[i] : this.outputKeys.get(i), outputArray[i].toValue());
					}
				}			
			} catch(JsonException e) {
				// The error is reported against the value name that failed to parse.
				throw new ESIException(n, "Reading error", e);
			}
			break;
		}
		return firstRet;
	}

}
