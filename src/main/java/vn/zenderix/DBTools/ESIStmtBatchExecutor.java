package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Runs an update statement over many rows as one JDBC batch.
 */
public class ESIStmtBatchExecutor implements AutoCloseable {

    ESIStmtBatchExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public void prepare(ESIVSet dbgInfo) throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public void addValues(ESIVSet params) throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    /** @return the count of rows */
    public int finishBatch() throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void close() throws SQLException {
        throw new UnsupportedOperationException("TODO");
    }
}
