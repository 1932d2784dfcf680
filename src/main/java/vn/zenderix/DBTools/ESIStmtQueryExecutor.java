package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs a query statement.
 */
public class ESIStmtQueryExecutor implements AutoCloseable {

    ESIStmtQueryExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public void prepare(ESIVSet params, ESIVSet dbgInfo) throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public void prepare(ESIVSet params, ESIVSet dbgInfo, int limit, int offset) throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public void execute() throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public ResultSet getResultSet() throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public ResultSet doQuery(ESIVSet params, ESIVSet dbgInfo) throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    /** @return the first row, null when there is none */
    public ESIVSet doQueryFetchOne(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void close() throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
