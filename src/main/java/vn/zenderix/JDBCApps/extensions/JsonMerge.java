/*
 * Merges JSON texts held in named state values into one JSON string. exec reads each named value
 * in order and parses it, and the first non-empty one fixes the shape of the result: an array
 * collects later elements, and an object collects later members. The merged tree is serialized and
 * appended to returnData as a single string value. If every value was missing or empty, a NULL
 * string is appended instead. init and onBlockFinish do nothing, so each exec call starts from
 * fresh builders.
 */
package vn.zenderix.JDBCApps.extensions;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.JDBCApps.AppCustomMethod;
import vn.zenderix.JDBCApps.AppCustomMethodResult;
import vn.zenderix.JDBCApps.AppExecException;

public class JsonMerge implements AppCustomMethod {

	@Override
	public void init(Properties prop, String format) throws ESIException {
	}

	@Override
	public AppCustomMethodResult exec(int commitID, ESIVSet returnData, ESIVSet stateData, Set<String> flags,
			Set<String> headers, Set<String> sessions, List<ESIVSet> debug, String... valueNames)
			throws AppExecException, ESIException {
		// At most one of these builders becomes non-null, chosen by the first parsed value; both
		// null means nothing has been merged yet.
		JsonArrayBuilder mainArray = null;
		JsonObjectBuilder mainObj = null;
		for (int i = 0; i < valueNames.length; i++) {
			ESIValue v = stateData.get(valueNames[i]);
			// Missing or empty values are skipped and never decide the shape of the result.
			if (v == null || v.isEmpty()) {
				continue;
			}
			// Parse failures surface as JsonException and are rethrown below with the name of the
			// failing value.
			try (JsonReader reader = Json.createReader(new StringReader(v.toString()))) {
				JsonValue tree = reader.readValue();
				if (mainArray == null && mainObj == null) {
					if (JsonValue.ValueType.ARRAY.equals(tree.getValueType())) {
						mainArray = Json.createArrayBuilder(tree.asJsonArray());
					} else if (JsonValue.ValueType.OBJECT.equals(tree.getValueType())) {
						mainObj = Json.createObjectBuilder(tree.asJsonObject());
					} else {
						// A scalar first value such as 5 or "x" has no container to merge into, so
						// it is rejected.
						throw new ESIException(valueNames[i], "First value must be object or array");
					}
				} else if (mainArray != null) {
					if (JsonValue.ValueType.ARRAY.equals(tree.getValueType())) {
						// Array inputs are flattened: merging [1,2] then [3] gives [1,2,3], while
						// a later object or scalar is appended as one element.
						for (JsonValue a : tree.asJsonArray()) {
							mainArray.add(a);
						}
					} else {
						mainArray.add(tree);
					}
				} else if (mainObj != null) {
					if (JsonValue.ValueType.ARRAY.equals(tree.getValueType())) {
						// Array elements are keyed by their index as text, so merging ["a","b"]
						// into an object adds keys "0" and "1", replacing any existing members of
						// those names.
						int j = 0;
						for (JsonValue a : tree.asJsonArray()) {
							mainObj.add(String.valueOf(j++), a);
						}
					} else if (JsonValue.ValueType.OBJECT.equals(tree.getValueType())) {
						for (Map.Entry<String, JsonValue> e : tree.asJsonObject().entrySet()) {
							// Later objects add their members, and a duplicate key takes the later
							// value.
							mainObj.add(e.getKey(), e.getValue());
						}
					} else {
						// A scalar merged into an object is stored under the name of the state
						// value it came from.
						mainObj.add(valueNames[i], tree);
					}
				}
			} catch (JsonException e) {
				throw new ESIException(valueNames[i], "Json error", e);

			}
		}
		if (mainArray != null) {
			returnData.addValue(ESIValue.buildValue("string", mainArray.build().toString()));
		} else if (mainObj != null) {
			returnData.addValue(ESIValue.buildValue("string", mainObj.build().toString()));
		} else {
			returnData.addValue(ESIValue.buildNULLValue("string"));
		}
		return DEFAULT_RESULT;
	}

	@Override
	public void onBlockFinish(AppCustomMethodResult result, boolean hasError, ESIVSet stateData, Set<String> params,
			List<ESIVSet> debug) throws ESIException {
	}

}
