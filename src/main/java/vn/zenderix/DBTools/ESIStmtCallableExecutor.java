package vn.zenderix.DBTools;

import java.sql.Connection;

/**
 * Runs a call statement.
 */
public class ESIStmtCallableExecutor implements AutoCloseable {

    ESIStmtCallableExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    /** @return the OUT parameters, by name */
    public ESIVSet callProc(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void close() throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
