/*
 * Runs one configured SQL statement (stored procedure call, update or query) as a single step, and
 * either copies its results into the shared state set or streams them to an ESIWriter. exec is the
 * path without a writer; execWrite hands over to exec when writing is off, and otherwise emits the
 * results through the writer. Both paths use sqlUpdate for updates, which also records the
 * affected-row count in stateData under "lastUpdatedRow". Output names are chosen by
 * getReturnName: toName first, then valueName, then a fallback. When dbgList is given, each run
 * appends one debug set holding the statement description and elapsed-time entries.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIStmtUpdateExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.Writers.ESIWriter;

/**
 * One SQL step. returnAs picks whether results are ignored, returned as an id, copied as values,
 * mapped key-to-value, or streamed as a column.
 */
public class AppExecStepSQL extends AppExecStepBaseImpl implements AppExecWoWritingStep, AppExecWritingStep {

	
	private final ESIStmt sql;
	/**
	 * Position of the key column in each row's value set, used only by the key-value result mode.
	 */
	private final int keyColumn;
	/**
	 * Column positions to pick from a result row. Where they are range-checked they must lie
	 * between 1 and the row size, and out-of-range entries are skipped.
	 */
	private final int[] columns;
	/**
	 * Names of result values to pick. When non-null, this takes precedence over columns in every
	 * selection branch.
	 */
	protected final String[] valueName;
	/**
	 * Output names, by position, that override valueName and column names when results are stored
	 * or written.
	 */
	protected final String[] toName;
	/**
	 * Name of the value set or array that wraps written output when the write is not at root
	 * level. When null, no wrapper is emitted.
	 */
	protected final String toSetName;
	private final boolean writing;

	public String toString() { 
		return super.toString() + " SQL["+ sql.getStmtID() + "] "
				+ "writing=" + writing + ", " 
			+ (toSetName != null ? toSetName + ":{" : "") 
			+ Arrays.toString(valueName)
			+ (toSetName != null ? "}" : "") ; 
	}
	AppExecStepSQL(String conditionVar, ESIRule condition, ExecutionResultType returnAs, boolean writing, String ifFlag, String notFlag,
			ESIStmt sql, int[] columns, String[] valueName, String toSetName, String[] toName, int keyColumn) {
		super(ExecutionType.EXEC_SQL, conditionVar, condition, returnAs, ifFlag, notFlag);
		this.sql = sql;
		this.keyColumn = keyColumn;
		this.columns = columns;
		this.valueName = valueName;
		this.toName = toName;
		this.toSetName = toSetName;
		// Writing is forced off for RETURN_NONE, so execWrite hands such steps to exec.
		this.writing = writing && !returnAsAre(returnAs, ExecutionResultType.RETURN_NONE);
	}

	/**
	 * Returns null for RETURN_NONE, and for RETURN_ID when no id comes back. For RETURN_ID it
	 * returns a one-entry set holding the id. For any other returnAs it returns the updated row,
	 * or null. Every path stores a row count in stateData first.
	 */
	private ESIVSet sqlUpdate(Connection jdbc, ESIVSet stateData, ESIVSet dbgInfo) throws SQLException, ESIException {
		try (ESIStmtUpdateExecutor execUpdate = ESIStmtExecutorFactory.createUpdateExecutor(sql, jdbc)) {
			if(returnAsAre(returnAs, ExecutionResultType.RETURN_NONE) ) {
				int rowCount = execUpdate.doUpdate(stateData, dbgInfo);
				stateData.putValue("lastUpdatedRow", rowCount);
				return null;
			}
			if(returnAsAre(returnAs, ExecutionResultType.RETURN_ID) ) {
				ESIValue id = execUpdate.doUpdateReturnID(stateData, dbgInfo); 
				if(id != null ) {
					stateData.putValue("lastUpdatedRow", 1);
					ESIVSet result = new ESIVSet(1, false ); 
					// The id's name resolves through getReturnName. For example, toName null and
					// valueName {"newId"} gives "newId"; if both are null, it gives
					// "lastUpdateID".
					result.putValue(getReturnName(0, "lastUpdateID"), id);
					return result;
				} else {
					stateData.putValue("lastUpdatedRow", 0);
					return null;
				}
			} 
			// any other returnAs: fetch the updated row
			ESIVSet newdata = execUpdate.doUpdateReturnRow(stateData, dbgInfo);
			if(newdata != null) {
				stateData.putValue("lastUpdatedRow", 1);
			} else {
				stateData.putValue("lastUpdatedRow", 0);
			}
			return newdata;
		}
	}

	public String getStmtID() { return sql.getStmtID(); }
	public ESIStmt getStmt() { return sql; }
	public String[] getParamNameSet() {
		return sql.getParamNames();
	}
	
	/**
	 * Precomputed fallback names "value_1" to "value_100", indexed from 0.
	 */
	private static final String[] DEFAULT_NAMES= new String[100];
	static {
		for(int i = 0; i < DEFAULT_NAMES.length; i++) {
			DEFAULT_NAMES[i] = "value_" + (i+1); 
		}
	};
	private String getReturnName(int i) {
		// Indexes past the table build the same pattern on the fly; for example, i = 150 gives
		// "value_151".
		return getReturnName(i, DEFAULT_NAMES.length > i ? DEFAULT_NAMES[i] : "value_" + (i+1)); 
	}
	/**
	 * Precedence is toName[i], then valueName[i], then the supplied name. For example, toName
	 * {"a"}, valueName {"x","y"} and i = 1 give "y".
	 */
	private String getReturnName(int i, String name) { 
		return toName != null && i < toName.length ? toName[i] : 
			(valueName != null && i < valueName.length ? valueName[i] : name);
	}

	/**
	 * Runs the statement without a writer and merges any selected results into stateData. It
	 * rejects writing steps and resultSet returns, and always reports STEP_EXEC when it does not
	 * throw.
	 */
	public  AppExecEarlyReturn exec(int stepIndex, Connection jdbc, ESIVSet stateData,
			Set<String> flags, Map<String, ESIValue> headers, Map<String, ESIValue> sessions, List<ESIVSet> dbgList)
			throws ESIException {
		ESIVSet dbgInfo = null;
		long startTs = 0;

		// The debug set is added to the list before execution, so the entry stays even if the
		// statement fails.
		if (dbgList != null ) { 
			dbgInfo = new ESIVSet();
			dbgList.add(dbgInfo);
			if (sql != null) dbgInfo.putValue("sqlDescription", sql.getDescription());
			startTs = System.currentTimeMillis();
		}

		if(returnAs.equals(ExecutionResultType.RETURN_RESULTSET) || writing) {
			throw new ESIException("step execution without Writer does not support writing or returnAs='resultSet'");
		}
		if (sql.isCall()) {
			try (ESIStmtCallableExecutor call = ESIStmtExecutorFactory.createCallableExecutor(sql, jdbc) ) {
				ESIVSet retdata = call.callProc(stateData, dbgInfo);
				if(dbgInfo != null && startTs > 0) {
					long execTs = System.currentTimeMillis();
					dbgInfo.putValue("sql-call-ms", execTs - startTs);
				}
				// For calls, results are copied only with RETURN_VALUE; other modes run the
				// procedure and discard its output.
				if(retdata != null && returnAs.equals(ExecutionResultType.RETURN_VALUE)) {
					ESIValue data = null; 
					// Each value is found by its valueName and stored under getReturnName(i), so
					// toName[i] renames it when present.
					if(valueName != null) { 
						for(int i = 0; i < valueName.length; i++) {
							data = retdata.get(valueName[i]);
							if (data != null) stateData.putValue(getReturnName(i), data);
						}
					} else if (columns != null) {
						for(int i = 0; i < columns.length; i++) {
							data = retdata.get(columns[i]);
							if (data != null) stateData.putValue(getReturnName(i, retdata.getName(columns[i])), data);
						}
					} else {
						stateData.putAll(retdata);
					}
				}
			}
			
		} else if (sql.isUpdate()){
			try {
				ESIVSet updateResult = sqlUpdate(jdbc, stateData, dbgInfo);
				if(dbgInfo != null && startTs > 0) {
					long execTs = System.currentTimeMillis();
					dbgInfo.putValue("sql-update-ms", execTs - startTs);
				}
				// For RETURN_ID the result set is already keyed by its return name, so it is
				// merged as is.
				if(updateResult != null && returnAsAre(returnAs, ExecutionResultType.RETURN_ID, ExecutionResultType.RETURN_VALUE)) {
					if(returnAs.equals(ExecutionResultType.RETURN_ID)) {
						stateData.putAll(updateResult);
					} else {
						if(valueName != null) { 
							for(int i = 0; i < valueName.length; i++) {
								ESIValue v = updateResult.get(valueName[i]);
								if (v != null) stateData.putValue(getReturnName(i), v);
							}
						} else if (columns != null) {
							for(int i = 0; i < columns.length; i++) {
								// Out-of-range positions are skipped. For example, columns {0,2}
								// on a 3-value row skips 0 and copies position 2.
								if(columns[i] < 1 || columns[i] > updateResult.size()) continue;
								ESIValue v = updateResult.get(columns[i]);
								if (v != null) stateData.putValue(getReturnName(i, updateResult.getName(columns[i])), v);
							}
						} else {
							stateData.putAll(updateResult);
						}
					}
				}
			} catch (SQLException e) {
				throw new ESIException(sql.getStmtID(), "SQL error: " + e.getMessage());
			}
		} else if (sql.isQuery()){
			try (ESIStmtQueryExecutor execQuery = ESIStmtExecutorFactory.createQueryExecutor(sql, jdbc)) {
				// RETURN_ID and RETURN_NONE run the query for its side effects only; no rows are
				// fetched.
				if( returnAsAre(returnAs, ExecutionResultType.RETURN_ID, ExecutionResultType.RETURN_NONE)) {
					execQuery.prepare(stateData, dbgInfo);
					execQuery.execute();
					if(dbgInfo != null && startTs > 0) {
						long execTs = System.currentTimeMillis();
						dbgInfo.putValue("sql-query-no-fetch-ms", execTs - startTs);
					}
				} else if (returnAs.equals(ExecutionResultType.RETURN_KEYVALUE)) {
					try(ResultSet rs = execQuery.doQuery(stateData, dbgInfo)) {
						long execTs = 0;
						if(dbgInfo != null && startTs > 0) {
							execTs = System.currentTimeMillis();
							dbgInfo.putValue("sql-query-ms", execTs - startTs);
						}
						// Tracks keys already stored. The first row with a given key wins, and
						// later duplicates are ignored.
						Set<String> keySet = new HashSet<>();
						while(rs.next()) {
							ESIVSet dataset = ESIVSet.buildFromResultSet(null, rs, new String[] {});							
							ESIValue k = dataset.get(keyColumn);
							// Null keys and keys whose text is empty are skipped.
							if(k != null && !k.isEmpty()) {
								String kstr = k.toString() ; 
								if(!kstr.isEmpty() && !keySet.contains(kstr)) {
									keySet.add(kstr);
									if(columns != null && columns.length > 0) { 
										ESIValue v = dataset.get(columns[0]) ; 
										if(v != null) stateData.putValue(kstr, v);
									} else if (valueName != null) {
										ESIValue v = dataset.get(valueName[0]) ; 
										if(v != null) stateData.putValue(kstr, v);
									}
								}
							}
						}
						if(dbgInfo != null && execTs > 0) {
							long fetchTs = System.currentTimeMillis();
							dbgInfo.putValue("sql-fetch-column-ms", fetchTs - execTs);
						}
					}
				} else {
					// Any other returnAs reads only the first row, and copies it with the same
					// selection rules as updates.
					ESIVSet vs = execQuery.doQueryFetchOne(stateData, dbgInfo);
					long execTs = 0;
					if(dbgInfo != null && startTs > 0) {
						execTs = System.currentTimeMillis();
						dbgInfo.putValue("sql-query-fetch-one-ms", execTs - startTs);
					}
					if(vs !=  null) {
						if(valueName != null) { 
							for(int i = 0; i < valueName.length; i++) {
								ESIValue v = vs.get(valueName[i]);
								if (v != null) stateData.putValue(getReturnName(i), v);
							}
						} else if (columns != null) {
							for(int i = 0; i < columns.length; i++) {
								if(columns[i] < 1 || columns[i] > vs.size()) continue;
								ESIValue v = vs.get(columns[i]);
								if (v != null) stateData.putValue(getReturnName(i, vs.getName(columns[i])), v);
							}
						} else {
							stateData.putAll(vs);
						}
					}
				}
			} catch (SQLException e) {
				throw new ESIException(sql.getStmtID(), "SQL error: " + e.getMessage());
			}
		}
		// Execution code with a value of 0, meaning the step ran normally.
		return AppExecEarlyReturn.build(ExecutionResultCode.STEP_EXEC, 0);
	}
	/**
	 * Nothing to clean up after the enclosing block ends.
	 */
	public void onBlockFinish(AppExecEarlyReturn result, boolean hasException, ESIVSet stateData, Set<String> flags,
			List<ESIVSet> dbgList) throws ESIException {
	}

	/**
	 * Streams results to rsWriter. rootWrite writes straight into the enclosing output; otherwise
	 * output is wrapped in toSetName when that is set. limit and offset are not used here.
	 */
	public  AppExecReturn execWrite(int stepIndex, Connection jdbc, ESIVSet stateData,
			Set<String> flags, boolean rootWrite, ESIWriter rsWriter, int limit, int offset, List<ESIVSet> dbgList)
			throws AppExecException, ESIException {
		// Non-writing steps run through exec, with null headers and sessions.
		if(!writing) {
			return exec(stepIndex, jdbc, stateData, flags, null, null, dbgList);
		}
		ESIVSet dbgInfo = null;
		long startTs = 0;
		if (dbgList != null) { 
			dbgInfo = new ESIVSet();
			if (sql != null) dbgInfo.putValue("sqlDescription", sql.getDescription());
			dbgList.add(dbgInfo);
			startTs = System.currentTimeMillis();
		}

		if (sql.isCall()) {
			try (ESIStmtCallableExecutor call = ESIStmtExecutorFactory.createCallableExecutor(sql, jdbc) ){
				ESIVSet retdata = call.callProc(stateData, dbgInfo);
				if(dbgInfo != null && startTs > 0) {
					long execTs = System.currentTimeMillis();
					dbgInfo.putValue("sql-call-ms", execTs - startTs);
				}
				// Calls write output for RETURN_VALUE or RETURN_VALUESET; other modes run the
				// procedure and discard its output.
				if(retdata != null && returnAsAre(returnAs, ExecutionResultType.RETURN_VALUE, ExecutionResultType.RETURN_VALUESET)) {
					// Each begin call is matched by an end call after the values, so the wrapper
					// stays balanced for the writer.
					if(!rootWrite && toSetName != null) rsWriter.beginValueSet(toSetName);
					ESIValue data = null;
					if(valueName != null) { 
						for(int i = 0; i < valueName.length; i++) {
							data = retdata.get(valueName[i]);
							if (data != null) rsWriter.writeValueSet(getReturnName(i), data);
						}
					} else if (columns != null) {
						for(int i = 0; i < columns.length; i++) {
							data = retdata.get(columns[i]);
							if (data != null) rsWriter.writeValueSet(getReturnName(i, retdata.getName(columns[i])), data);
						}
					} else {
						rsWriter.writeValueSet(retdata);
					}
					if(!rootWrite && toSetName != null) rsWriter.endValueSet();
				}
			}
		} else  if (sql.isUpdate()){
			try {
				ESIVSet retdata = sqlUpdate(jdbc, stateData, dbgInfo);
				if(dbgInfo != null && startTs > 0) {
					long execTs = System.currentTimeMillis();
					dbgInfo.putValue("sql-update-ms", execTs - startTs);
				}
				if(retdata != null && returnAsAre(returnAs, ExecutionResultType.RETURN_VALUE, ExecutionResultType.RETURN_VALUESET)) {
					if(!rootWrite && toSetName != null) rsWriter.beginValueSet(toSetName);
					ESIValue data = null;
					if(valueName != null) { 
						for(int i = 0; i < valueName.length; i++) {
							data = retdata.get(valueName[i]);
							if (data != null) rsWriter.writeValueSet(getReturnName(i), data);
						}
					} else if (columns != null) {
						for(int i = 0; i < columns.length; i++) {
							data = retdata.get(columns[i]);
							if (data != null) rsWriter.writeValueSet(getReturnName(i, retdata.getName(columns[i])), data);
						}
					} else {
						rsWriter.writeValueSet(retdata);
					}
					if(!rootWrite && toSetName != null) rsWriter.endValueSet();
				}
			} catch ( SQLException e) {
				throw new ESIException(sql.getStmtID(), "SQL error: " + e.getMessage());
			}
		} else if (sql.isQuery() && returnAsAre(returnAs, ExecutionResultType.RETURN_VALUESET, ExecutionResultType.RETURN_VALUE)){ 
			// only the first row is fetched
			try (ESIStmtQueryExecutor execQuery = ESIStmtExecutorFactory.createQueryExecutor(sql, jdbc)) {
				// The first row only, for RETURN_VALUE or RETURN_VALUESET queries.
				ESIVSet vs = execQuery.doQueryFetchOne(stateData, dbgInfo);
				long execTs = 0;
				if(dbgInfo != null && startTs > 0) {
					execTs = System.currentTimeMillis();
					dbgInfo.putValue("sql-query-fetch-one-ms", execTs - startTs);
				}
				// The wrapper is opened even when no row comes back, so an empty named set is
				// written.
				if(!rootWrite && toSetName != null) rsWriter.beginValueSet(toSetName);
				if(vs !=  null && !returnAs.equals(ExecutionResultType.RETURN_NONE)) {
					if(valueName != null) { 
						for(int i = 0; i < valueName.length; i++) {
							// Unlike the call and update paths, a missing value is passed to the
							// writer as null rather than skipped.
							rsWriter.writeValueSet(getReturnName(i, valueName[i]), vs.get(valueName[i]) );							
						}
					} else if (columns != null) {
						for(int i = 0; i < columns.length; i++) {
							if(columns[i] < 1 || columns[i] > vs.size()) continue;
							rsWriter.writeValueSet(getReturnName(i,vs.getName(columns[i])), vs.get(columns[i]));
						}
					} else {
						rsWriter.writeValueSet(vs);
					}
				}
				if(!rootWrite && toSetName != null) rsWriter.endValueSet();
			} 
		} else if (sql.isQuery()){
			// Other query modes read the full result set. Both the executor and the ResultSet
			// close when the block ends.
			try( 
					ESIStmtQueryExecutor execQuery = ESIStmtExecutorFactory.createQueryExecutor(sql, jdbc); 
					ResultSet rs = execQuery.doQuery(stateData, dbgInfo) ) {
				long execTs = 0;
				if(dbgInfo != null && startTs > 0) {
					execTs = System.currentTimeMillis();
					dbgInfo.putValue("sql-query-ms", execTs - startTs);
				}

				ResultSetMetaData meta = rs.getMetaData();
				// Column mode writes one single-element array per row. The column is position 1 by
				// default, or columns[0], or the position found for the label valueName[0].
				if(returnAs.equals(ExecutionResultType.RETURN_COLUMN)) {
					if(!rootWrite && toSetName != null) rsWriter.beginValueArray(toSetName);
					int col = 1;
					if(columns != null && columns.length > 0) {
						col = columns[0];
					} else if (valueName != null ) { 
						col = rs.findColumn(valueName[0]);
					}
					// The SQL type is read once and reused to convert every row.
					int type = meta.getColumnType(col);
					while(rs.next()) {
						ESIValue c = ESIValue.buildValue(rs, type, col);
						rsWriter.writeValueArray(new ESIValue[] {c}); 
					}
					if(dbgInfo != null && execTs > 0) {
						long fetchTs = System.currentTimeMillis();
						dbgInfo.putValue("sql-fetch-column-ms", fetchTs - execTs);
					}
					if(!rootWrite && toSetName != null) rsWriter.endValueArray(); 
				} else if (returnAs.equals(ExecutionResultType.RETURN_KEYVALUE)) {
					Set<String> keySet = new HashSet<>();
					if(!rootWrite && toSetName != null) rsWriter.beginValueSet(toSetName);
					while(rs.next()) {
						ESIVSet dataset = ESIVSet.buildFromResultSet(null, rs, new String[] {});							
						ESIValue k = dataset.get(keyColumn);
						if(k != null && !k.isEmpty()) {
							String kstr = k.toString() ; 
							if(!kstr.isEmpty() && !keySet.contains(kstr)) {
								keySet.add(kstr);
								if(columns != null && columns.length > 0) { 
										rsWriter.writeValueSet(kstr, dataset.get(columns[0]));
								} else if (valueName != null) {
										rsWriter.writeValueSet(kstr, dataset.get(valueName[0]));
								}
							}
						}
					}
					if(dbgInfo != null && execTs > 0) {
						long fetchTs = System.currentTimeMillis();
						dbgInfo.putValue("sql-fetch-key-value-ms", fetchTs - execTs);
					}
					if(!rootWrite && toSetName != null) rsWriter.endValueSet();
				}
			} catch ( SQLException e) {
				throw new ESIException(sql.getStmtID(), "SQL error: " + e.getMessage());
			}
		} else  {
			// Reached only when the statement is neither a call, an update nor a query.
			throw new IllegalStateException();
		}
		return AppExecReturn.build(ExecutionResultCode.STEP_EXEC);
	} 
	/**
	 * Nothing to finish after a write block.
	 */
	@Override
	public void onWriteBlockFinish(AppExecReturn result, ESIVSet stateData, Set<String> flags) throws ESIException {

	}
	/**
	 * Wrapper name used when results are written below root level. It may be null.
	 */
	public String getSetName() {
		return toSetName;
	}

}
