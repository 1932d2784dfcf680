package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Runs an update statement.
 */
public class ESIStmtUpdateExecutor implements AutoCloseable {

    ESIStmtUpdateExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    /** @return the count of rows */
    public int doUpdate(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    /** @return the generated key, null when none */
    public ESIValue doUpdateReturnID(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    /** @return the generated row, null when none */
    public ESIVSet doUpdateReturnRow(ESIVSet params, ESIVSet dbgInfo) throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void close() throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
