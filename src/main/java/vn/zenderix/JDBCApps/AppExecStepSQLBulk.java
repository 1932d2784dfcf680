/*
 * Bulk-loads records from a state variable holding a JSON array or an XML document into the
 * database, running one SQL statement for each record. The constructor binds each configured
 * jsonPath or xpath to a statement parameter name and takes that parameter's parser, building
 * ordered path-to-parser maps for the record sources. exec resolves a content type and parses
 * records one by one. It copies each record's values into one shared parameter set seeded with the
 * whole state, then either queues them on a batch executor or runs an update for each. Collected
 * ids or named values and the loaded row count are written back to state at the end.
 */
package vn.zenderix.JDBCApps;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtBatchExecutor;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtUpdateExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.Readers.ESIVSetXmlStreamSource;
import vn.zenderix.JDBCApps.readers.ESIVSetJsonObjectSource;

public class AppExecStepSQLBulk extends AppExecStepBaseImpl implements AppExecWoWritingStep {
	/**
	 * Statement run once per record; every parameter name the step uses is checked against it at
	 * construction.
	 */
	private final ESIStmt sql;
	protected final String loadFrom; // from variable name
	/**
	 * Resolved in exec in a fixed order: the literal sameContentType, then a state variable of
	 * that name, then a content-type prefix or short name.
	 */
	protected final String format; // blank, sameContentType, variable name
	
	// JSON input
	//[{"name":"a1","foo":"b1","bar":"c1"},{},...,{}]
	protected final String xmlDataTag; // xmlTag if any
	/**
	 * When set and the JSON root is an object, the record array is read from this key instead of
	 * the root.
	 */
	protected final String jsonDataKey; // jsonKey if any
	protected final String[] jsonPaths;
	/**
	 * Keyed by path in declared order, because exec maps the c-th value of a parsed record back to
	 * the c-th parameter name or path.
	 */
	protected final Map<String, ESIValueParse> jsonParseMap;
	// XML input
	//<element><name>a1</name><foo>b1</foo><bar>c1</bar></element>
	protected final String[] xpaths;
	protected final Map<String, ESIValueParse> xmlParseMap;
	// CSV table input
	protected final int[] columns;
	
	// sql compiler
	protected final String[] parameters; // free parameter mapping: parse jsonPath/xpath to this
	
	/**
	 * Only valueNames[0] is looked up in the parameter set after each record; every name receives
	 * the same collected array.
	 */
	protected final String[] valueNames; // name result
	protected final String toSetName; // destination set name
	/**
	 * Renames outputs by index; a valueName without a matching toName is stored under its own
	 * name.
	 */
	protected final String[] toNames; // destination names: valueName = myName
	
	AppExecStepSQLBulk(ExecutionType execType, String conditionVar, ESIRule condition,
			ExecutionResultType returnAs, final String ifFlag, final String notFlag,
			final ESIStmt sql,
			String loadFrom, String format, String jsonDataKey, String[] jsonPaths,
			String xmlDataTag, String[] xpaths,
			int[] columns, String[] parameters,
			String[] valueNames, String toSetName, String[] toNames) {
		super(execType, conditionVar, condition, returnAs, ifFlag, notFlag);
		this.sql = sql;
		this.loadFrom = loadFrom;
		this.format = format;
		this.xmlDataTag = xmlDataTag;
		this.jsonDataKey = jsonDataKey;
		this.columns = columns;
		this.jsonPaths = jsonPaths;
		this.xpaths = xpaths;
		this.parameters = parameters;
		
		// Path i binds to parameters[i] when that exists, otherwise the path itself is the
		// parameter name, e.g. jsonPaths {"a","b"} with parameters {"p1"} resolve to p1 and b; an
		// unknown name fails construction with IllegalArgumentException.
		if(jsonPaths != null) {
			// Insertion order is kept so map positions line up with the index-based copy loop in
			// exec.
			Map<String, ESIValueParse> parseMap = new LinkedHashMap<String, ESIValueParse>(jsonPaths.length);
			for(int i = 0; i < jsonPaths.length; i++) {
				String p = (parameters.length > i)? parameters[i] : jsonPaths[i];
				if(!sql.hasParamName(p)) {
					throw new IllegalArgumentException("Parameter "+p+" not found in SQLStmt id=\""+sql.getStmtID()+"\"");
				}
				ESIValueParse parser = sql.getParam(p).getParser();
				parseMap.put(jsonPaths[i], parser);
			}
			this.jsonParseMap = parseMap;
		} else {
			this.jsonParseMap = Collections.emptyMap();
		}
		
		if(xpaths != null) {
			Map<String, ESIValueParse> parseMap = new LinkedHashMap<String, ESIValueParse>(xpaths.length);
			for(int i = 0; i < xpaths.length; i++) {
				String p = (parameters.length > i)? parameters[i] : xpaths[i];
				if(!sql.hasParamName(p)) {
					throw new IllegalArgumentException("Parameter "+p+" not found in SQLStmt id=\""+sql.getStmtID()+"\"");
				}
				ESIValueParse parser = sql.getParam(p).getParser();
				parseMap.put(xpaths[i], parser);
			}
			this.xmlParseMap = parseMap;
		} else {
			this.xmlParseMap = Collections.emptyMap();
		}
		
		// Also covers parameters beyond the number of paths, so every listed name must exist in
		// the statement.
		if(parameters != null) { // all parameter must be known in SQLStmt
			for(int i = 0; i < parameters.length; i++) {
				String p = parameters[i];
				if(!sql.hasParamName(p)) {
					throw new IllegalArgumentException("Parameter "+p+" not found in SQLStmt id=\""+sql.getStmtID()+"\"");
				}
			}
		}
		
		this.valueNames = valueNames;
		this.toSetName = toSetName;
		this.toNames = toNames;
	}
	
	@Override
	public AppExecEarlyReturn exec(int stepIndex, Connection jdbc, ESIVSet stateData, Set<String> flags,
			Map<String, ESIValue> headers, Map<String, ESIValue> sessions, List<ESIVSet> dbgList)
			throws ESIException {
		ESIVSet dbgInfo = null;
		if(dbgList != null) {
			dbgInfo = new ESIVSet(4, false);
			dbgInfo.putValue("bulkLoadFrom", loadFrom);
			dbgList.add(dbgInfo);
		}
		
		// check and parse input
		ESIValue loadFromValue = stateData.get(this.loadFrom);
		if(loadFromValue == null || loadFromValue.isEmpty()) {
			return AppExecEarlyReturn.build(ExecutionResultCode.STEP_NOEXEC, 0);
		}
		
		// get load format
		String contentType = null;
		// E.g. format "json" with no state variable named "json" resolves to application/json; a
		// state variable of that name would win over the short name.
		if("sameContentType".equals(this.format)) {
			contentType = stateData.get("request-content-type").toString();
		} else if(stateData.get(this.format) != null) {
			contentType = stateData.get(this.format).toString();
		} else if(this.format.startsWith("text/json") || this.format.startsWith("application/json") || "json".equals(this.format)) {
			contentType = "application/json";
		} else if(this.format.startsWith("text/xml") || this.format.startsWith("application/xml") || "xml".equals(this.format)) {
			contentType = "application/xml";
		} else if(this.format.startsWith("text/csv") || "csv".equals(this.format)) {
			contentType = "text/csv";
		} else {
			if(dbgInfo != null) {
				dbgInfo.putValue("unknownContentType", this.format);
			}
			// cannot parse load format
			return AppExecEarlyReturn.build(ExecutionResultCode.STEP_NOEXEC, 0);
		}
		
		// Shared across all records; the first record that adds any entry aborts the whole load
		// with an ESIException.
		Map<String, ESIException> parseExceptions = new HashMap<String, ESIException>(); // output
		int loaded = 0;
		
		// Seeded with every state value so the statement can reference state variables too; the
		// same set is overwritten record by record, so a value a record does not set keeps the
		// previous record's value.
		ESIVSet params = new ESIVSet(Math.max(jsonPaths != null ? jsonPaths.length : 0, xpaths != null ? xpaths.length : 0) + stateData.size());
		params.putAll(stateData);
		ESIValueArray generatedIds = null;
		
		// LOB loads
		if(loadFromValue.isLOB()) {
			return AppExecEarlyReturn.build(new AppExecException(stepIndex + 1, "Not support LOB input yet"), 400);
		}
		
		if(contentType.startsWith("text/json") || contentType.startsWith("application/json")) {
			if(jsonPaths == null) {
				return AppExecEarlyReturn.build(new AppExecException(stepIndex + 1, "JSON Object parsing need jsonPaths/jsonPath (single value)"), 400);
			}
			
			JsonStructure jsonInput = null;
			try (JsonReader jsonReader = Json.createReader(new StringReader(loadFromValue.toString()))) {
				jsonInput = jsonReader.read();
			} catch (JsonException e) {
				return AppExecEarlyReturn.build(new AppExecException(stepIndex + 1, "Invalid JSON input", e), 400);
			}
			
			JsonArray jsonArray = null;
			// E.g. with jsonDataKey "rows", input {"rows":[...]} uses that array; otherwise the
			// root itself must be an array, or the step returns 400.
			if(jsonDataKey != null && !jsonDataKey.isEmpty() && jsonInput.getValueType().equals(JsonValue.ValueType.OBJECT)) {
				// data array under jsonDataKey
				JsonValue jsonValue = jsonInput.asJsonObject().get(jsonDataKey);
				if(jsonValue == null || !jsonValue.getValueType().equals(JsonValue.ValueType.ARRAY)) {
					return AppExecEarlyReturn.build(new AppExecException(stepIndex + 1, "Invalid JSON Array of variable "+loadFrom+": $."+jsonDataKey), 400);
				}
				jsonArray = (JsonArray) jsonValue;
			} else if(jsonInput.getValueType().equals(JsonValue.ValueType.ARRAY)) {
				// data as array
				jsonArray = (JsonArray) jsonInput;
			} else {
				// cannot parse
				return AppExecEarlyReturn.build(new AppExecException(stepIndex + 1, "Invalid JSON Array of "+loadFrom), 400);
			}
			
			// OK: iterate through the JSON Array
			ESIVSetJsonObjectSource dataParse = ESIVSetJsonObjectSource.newInstance(jsonParseMap);
			if(sql.isBatch()) {
				try (ESIStmtBatchExecutor execBatch = ESIStmtExecutorFactory.createBatchExecutor(sql, jdbc)) {
					// The batch must be prepared before values are added.
					execBatch.prepare(null);
					for(int i = 0; i < jsonArray.size(); i++) {
						JsonValue obj = jsonArray.get(i);
						// Array elements that are not objects are skipped and not counted.
						if(obj.getValueType().equals(JsonValue.ValueType.OBJECT)) {
							ESIVSet objSet = dataParse.getValueSet(obj, parseExceptions);
							// The ESIException is not caught by the SQLException handler, so it
							// leaves exec; try-with-resources still closes the executor.
							if(objSet == null || !parseExceptions.isEmpty()) {
								throw new ESIException("Bulk SQL", "Error parsing JSON object at index "+i+": "+parseExceptions);
							}
							// Record values are 1-based: value c goes to parameters[c-1] when
							// parameters has at least c entries, else to jsonPaths[c-1].
							for(int c = 1; c <= objSet.size(); c++) {
								params.putValue(parameters.length >= c? parameters[c-1] : jsonPaths[c-1], objSet.get(c));
							}
							execBatch.addValues(params);
							// Batch mode gets no generated keys here; instead the current value
							// named valueNames[0] in the parameter set is collected per record,
							// whether it came from the record or from state.
							if(this.valueNames != null && this.valueNames.length > 0 && params.containsKey(this.valueNames[0])) {
								if(generatedIds == null) generatedIds = new ESIValueArray(params.get(this.valueNames[0]).getType());
								generatedIds.addArrayValue(params.get(this.valueNames[0]));
							}
						}
					}
					// The batch's own count becomes the loaded total; loadedRows is written again
					// with the same value after the branches.
					loaded = execBatch.finishBatch();
					stateData.putValue("loadedRows", loaded);
				} catch (SQLException e) {
					return AppExecEarlyReturn.build(new AppExecException(stepIndex + 1, "SQL Exception["+e.getSQLState()+"]: "+e.getMessage(), e), 500);
				}
			} else {
				try (ESIStmtUpdateExecutor execUpdate = ESIStmtExecutorFactory.createUpdateExecutor(sql, jdbc)) {
					for(int i = 0; i < jsonArray.size(); i++) {
						JsonValue obj = jsonArray.get(i);
						if(obj.getValueType().equals(JsonValue.ValueType.OBJECT)) {
							ESIVSet objSet = dataParse.getValueSet(obj, parseExceptions);
							if(objSet == null || !parseExceptions.isEmpty()) {
								throw new ESIException("Bulk SQL", "Error parsing JSON object at index "+i+": "+parseExceptions);
							}
							for(int c = 1; c <= objSet.size(); c++) {
								params.putValue(parameters.length >= c? parameters[c-1] : jsonPaths[c-1], objSet.get(c));
							}
							// With GENERATED_ID each record counts as one row whatever the update
							// count, and null ids are not collected; otherwise the update count
							// returned is added.
							if(sql.getResultType().equals(ESIStmt.RESULT_TYPE.GENERATED_ID)) {
								ESIValue id = execUpdate.doUpdateReturnID(params, dbgInfo);
								if(id != null) {
									if(generatedIds == null) generatedIds = new ESIValueArray(id.getType());
									generatedIds.addArrayValue(id);
								}
								loaded++;
							} else {
								loaded += execUpdate.doUpdate(params, dbgInfo);
								if(this.valueNames != null && this.valueNames.length > 0 && params.containsKey(this.valueNames[0])) {
									if(generatedIds == null) generatedIds = new ESIValueArray(params.get(this.valueNames[0]).getType());
									generatedIds.addArrayValue(params.get(this.valueNames[0]));
								}
							}
						}
					}
				}
			}
		} else if(contentType.startsWith("text/xml") || contentType.startsWith("application/xml")) {
			// Records are read from the element named by xmlDataTag, passed to the source as its
			// wrapped-key property.
			if(xmlDataTag == null) {
				return AppExecEarlyReturn.build(new AppExecException(stepIndex + 1, "XML parsing need the xmlDataTag as the root element/array tag"), 400);
			}
			
			ESIVSetXmlStreamSource dataParse = ESIVSetXmlStreamSource.newInstance(xmlParseMap);
			dataParse.setProperty("wrapped-key", xmlDataTag);
			if(sql.isBatch()) {
				try (ESIStmtBatchExecutor execBatch = ESIStmtExecutorFactory.createBatchExecutor(sql, jdbc)) {
					execBatch.prepare(null);
					// Called repeatedly with the same document; the loop ends only when the source
					// returns null.
					ESIVSet objSet = dataParse.getValueSet(loadFromValue.toString(), parseExceptions);
					while(objSet != null) {
						if(objSet == null || !parseExceptions.isEmpty()) {
							throw new ESIException("Bulk SQL", "Error parsing XML data: "+parseExceptions);
						}
						for(int c = 1; c <= objSet.size(); c++) {
							params.putValue(parameters.length >= c? parameters[c-1] : xpaths[c-1], objSet.get(c));
						}
						execBatch.addValues(params);
						if(this.valueNames != null && this.valueNames.length > 0 && params.containsKey(this.valueNames[0])) {
							if(generatedIds == null) generatedIds = new ESIValueArray(params.get(this.valueNames[0]).getType());
							generatedIds.addArrayValue(params.get(this.valueNames[0]));
						}
						// next value set
						objSet = dataParse.getValueSet(loadFromValue.toString(), parseExceptions);
					}
					loaded = execBatch.finishBatch();
				} catch (SQLException e) {
					return AppExecEarlyReturn.build(new AppExecException(stepIndex + 1, "SQL Exception["+e.getSQLState()+"]: "+e.getMessage(), e), 500);
				}
			} else {
				try (ESIStmtUpdateExecutor execUpdate = ESIStmtExecutorFactory.createUpdateExecutor(sql, jdbc)) {
					ESIVSet objSet = dataParse.getValueSet(loadFromValue.toString(), parseExceptions);
					while(objSet != null) {
						if(objSet == null || !parseExceptions.isEmpty()) {
							throw new ESIException("Bulk SQL", "Error parsing XML data: "+parseExceptions);
						}
						for(int c = 1; c <= objSet.size(); c++) {
							params.putValue(parameters.length >= c? parameters[c-1] : xpaths[c-1], objSet.get(c));
						}
						if(sql.getResultType().equals(ESIStmt.RESULT_TYPE.GENERATED_ID)) {
							ESIValue id = execUpdate.doUpdateReturnID(params, dbgInfo);
							if(id != null) {
								if(generatedIds == null) generatedIds = new ESIValueArray(id.getType());
								generatedIds.addArrayValue(id);
							}
							loaded++;
						} else {
							loaded += execUpdate.doUpdate(params, dbgInfo);
							if(this.valueNames != null && this.valueNames.length > 0 && params.containsKey(this.valueNames[0])) {
								if(generatedIds == null) generatedIds = new ESIValueArray(params.get(this.valueNames[0]).getType());
								generatedIds.addArrayValue(params.get(this.valueNames[0]));
							}
						}
						// next value set
						objSet = dataParse.getValueSet(loadFromValue.toString(), parseExceptions);
					}
				}
			}
		}
		
		// complete, put results
		if(generatedIds == null) { // empty result
			// Gives state an empty array when nothing was collected, so the output variables are
			// always set.
			generatedIds = new ESIValueArray("string");
		}
		// Every name gets the same array, e.g. valueNames {"id","x"} with toNames {"newIds"} store
		// it under newIds and x; with no valueNames the raw array goes under generatedIds.
		if(this.valueNames != null && this.valueNames.length > 0) {
			for(int i = 0; i < this.valueNames.length; i++) {
				if(this.toNames != null && i < this.toNames.length) {
					stateData.putValue(this.toNames[i], generatedIds.toValue());
				} else {
					stateData.putValue(this.valueNames[i], generatedIds.toValue());
				}
			}
		} else {
			stateData.putValue("generatedIds", generatedIds);
		}
		stateData.putValue("loadedRows", loaded);
		
		return AppExecEarlyReturn.build(ExecutionResultCode.STEP_EXEC, 0);
	}

	/**
	 * No cleanup is needed after the enclosing block ends.
	 */
	@Override
	public void onBlockFinish(AppExecEarlyReturn result, boolean hasException, ESIVSet stateData,
			Set<String> flags, List<ESIVSet> dbgList) throws ESIException {
	}
}
