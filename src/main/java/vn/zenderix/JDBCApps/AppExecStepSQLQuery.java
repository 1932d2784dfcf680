/*
 * Runs a query statement and streams its result set to a writer under a set name, optionally
 * followed by a paging-info set. Limit and offset arrive as arguments and may be overridden by a
 * configured literal limit or by state variables. Paged queries fetch one extra row so the writer
 * can tell that a next page exists. When a debug list is given, execution and fetch times and the
 * row count are recorded.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.Writers.ESIWriter;

public class AppExecStepSQLQuery extends AppExecStepBaseImpl implements AppExecWritingStep {
	private final ESIStmt sql;
	private final boolean pagingInfo;
	/**
	 * pagingOffset and pagingPage name state variables; pagingLimit is either a digit string or a
	 * state variable name.
	 */
	private final String pagingOffset;
	private final String pagingPage;
	private final String pagingLimit;
	protected final String toSetName;
	/**
	 * Whether columns and outputs are set picks which writeResultSet overload is used.
	 */
	private final ESIResultSetColumn[] columns;
	private final ESIValueOutput[] outputs;
	
	@Override
	public String toString() {
		return super.toString()+" SQLQuery["+this.sql.getStmtID()+"] "+this.toSetName+":{"+Arrays.toString(this.columns)+"}";
	}

	AppExecStepSQLQuery(String conditionVar, ESIRule condition, ExecutionResultType returnAs, final String ifFlag, final String notFlag,
			final ESIStmt sql, String toSetName,
			ESIResultSetColumn[] columns, ESIValueOutput[] outputs,
			boolean pagingInfo, final String pagingOffset, final String pagingPage, final String pagingLimit) {
		super(ExecutionType.EXEC_SQL, conditionVar, condition, returnAs, ifFlag, notFlag);
		this.sql = sql;
		this.toSetName = toSetName;
		this.columns = columns;
		this.outputs = outputs;
		this.pagingInfo = pagingInfo;
		this.pagingOffset = pagingOffset;
		this.pagingPage = pagingPage;
		this.pagingLimit = pagingLimit;
	}
	
	@Override
	public String getSetName() {
		return this.toSetName;
	}

	@Override
	public AppExecReturn execWrite(int stepIndex, Connection jdbc, ESIVSet stateData, Set<String> flags,
			boolean rootWrite, ESIWriter rsWriter,
			int limit, int offset, final List<ESIVSet> dbgList)
			throws ESIException {
		ESIVSet dbgInfo = null;
		long startTs = 0;
		if(dbgList != null) {
			dbgInfo = new ESIVSet();
			if(sql != null) {
				dbgInfo.putValue("queryStmtID", sql.getStmtID());
			}
			dbgList.add(dbgInfo);
			startTs = System.currentTimeMillis();
		}
		
		if(sql.isQuery()) {
			if(pagingLimit != null) {
				// A literal digit limit always overrides the caller's limit; a limit variable is
				// used only when the caller passed 0.
				if(pagingLimit.matches("^\\d+$")) {
					limit = Integer.parseInt(pagingLimit);
				} else if(limit == 0 && stateData.get(pagingLimit) != null) {
					Integer v = stateData.get(pagingLimit).getInt();
					if(v != null) limit = v.intValue();
				}
			}
			// The offset variable wins over the page variable, and pages are 1-based: page 3 with
			// limit 20 gives offset 40.
			if(limit > 0) {
				if(pagingOffset != null && stateData.get(pagingOffset) != null) {
					Integer v = stateData.get(pagingOffset).getInt();
					if(v != null) offset = v.intValue();
				} else if(pagingPage != null && stateData.get(pagingPage) != null) {
					Integer v = stateData.get(pagingPage).getInt();
					if(v != null) offset = ((v.intValue()) * limit) - limit;
				}
			}
			try (ESIStmtQueryExecutor execQuery = ESIStmtExecutorFactory.createQueryExecutor(sql, jdbc)) {
				ResultSet rs = null;
				int rows = 0;
				long execTs = 0;
				if(sql.isPaging() && limit > 0) {
					// Asking for limit+1 rows lets rows > limit signal another page, e.g. limit 20
					// returning 21 rows yields a nextOffset.
					execQuery.prepare(stateData, dbgInfo, limit+1, offset);
					execQuery.execute();
					rs = execQuery.getResultSet();
				} else {
					rs = execQuery.doQuery(stateData, dbgInfo); // not pagination
				}
				// startTs is non-zero only when debugging, so timings are skipped otherwise.
				if(dbgInfo != null && startTs > 0) {
					execTs = System.currentTimeMillis();
					dbgInfo.putValue("sql-query-ms", execTs - startTs);
				}
				if(limit > 0) {
					if(columns != null && outputs != null) {
						rows = rsWriter.writeResultSet(toSetName, rs, columns, limit, outputs);
					} else if(columns != null) {
						rows = rsWriter.writeResultSet(toSetName, rs, columns, limit, new ESIValueOutput[0]);
					} else {
						rows =  rsWriter.writeResultSet(toSetName, rs, limit);
					}
					if(!rootWrite) {
						// write paging info to state set
						if(pagingInfo && rows > 0) {
							rsWriter.beginValueSet(toSetName+"PagingInfo");
							rsWriter.writeValueSet("rows", ESIValue.buildValue("int", rows));
							rsWriter.writeValueSet("limit", ESIValue.buildValue("int", limit));
							rsWriter.writeValueSet("offset", ESIValue.buildValue("int", offset));
							// E.g. offset 40, limit 20, rows 21: min is 20, so (40+20+19)/20 = 3.
							rsWriter.writeValueSet("page", ESIValue.buildValue("int", ((offset+Math.min(rows, limit)+limit-1)/limit)));
							// E.g. limit 20: offset 10 gives prevOffset 0, offset 40 gives 20.
							if(offset > 0) rsWriter.writeValueSet("prevOffset", ESIValue.buildValue("int", (offset>limit)? offset-limit : 0L));
							if(rows > limit && toSetName != null) {
								rsWriter.writeValueSet("nextOffset", ESIValue.buildValue("int", limit+offset));
							}
							rsWriter.endValueSet();
						}
					}
				} else {
					if(columns != null && outputs != null) {
						rows = rsWriter.writeResultSet(toSetName, rs, columns, outputs);
					} else if(columns != null) {
						rows = rsWriter.writeResultSet(toSetName, rs, columns, new ESIValueOutput[0]);
					} else {
						rows = rsWriter.writeResultSet(toSetName, rs);
					}
				}
				if(dbgInfo != null && execTs > 0) {
					long fetchTs = System.currentTimeMillis();
					dbgInfo.putValue("sql-fetch-ms", fetchTs - execTs);
					dbgInfo.putValue("found-rows", rows);
				}
				if(rs != null) rs.close();
			} catch (SQLException e) {
				// The SQL failure is rethrown as an ESIException carrying the statement id and the
				// driver message.
				throw new ESIException(sql.getStmtID(), "SQL error: "+e.getMessage());
			}
			return AppExecEarlyReturn.build(ExecutionResultCode.STEP_EXEC, 0);
		} else {
			throw new ESIException(sql.getStmtID(), "Not a query statement");
		}
	}

	@Override
	public void onWriteBlockFinish(AppExecReturn result, ESIVSet stateData, Set<String> flags)
			throws ESIException {
		// do nothing
	}
}
