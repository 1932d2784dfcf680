package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs a query statement. A paged prepare appends "OFFSET n ROWS FETCH NEXT m ROWS ONLY" (SQL:2008)
 * to the statement's SQL text.
 */
public class ESIStmtQueryExecutor extends ESIStmtExecutor {

    ESIStmtQueryExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        super(stmt, conn);
    }

    public void prepare(ESIVSet params, ESIVSet dbgInfo) throws SQLException, ESIException {
        prepare(params, dbgInfo, stmt.getSQL());
    }

    /** fetches at most limit rows (all when limit is not positive) from the row offset */
    public void prepare(ESIVSet params, ESIVSet dbgInfo, int limit, int offset) throws SQLException, ESIException {
        prepare(params, dbgInfo, stmt.getSQL() + " OFFSET " + Math.max(offset, 0) + " ROWS"
                + (limit > 0 ? " FETCH NEXT " + limit + " ROWS ONLY" : ""));
    }

    private void prepare(ESIVSet params, ESIVSet dbgInfo, String sql) throws SQLException, ESIException {
        closeStatement();
        ps = conn.prepareStatement(sql);
        bind(params, dbgInfo, sql);
    }

    public void execute() throws SQLException, ESIException {
        prepared().execute();
    }

    public ResultSet getResultSet() throws SQLException, ESIException {
        return prepared().getResultSet();
    }

    public ResultSet doQuery(ESIVSet params, ESIVSet dbgInfo) throws SQLException, ESIException {
        prepare(params, dbgInfo);
        return ps.executeQuery();
    }

    /** @return the first row, null when there is none */
    public ESIVSet doQueryFetchOne(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
        try (ResultSet rs = doQuery(params, dbgInfo)) {
            return rs.next() ? ESIVSet.buildFromResultSet(null, rs, new String[0]) : null;
        } catch (SQLException e) {
            throw wrap(e);
        }
    }
}
