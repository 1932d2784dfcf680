/*
 * Static constructors for the four executors, each passing the statement and connection straight
 * to the executor's constructor, which rejects nulls with an ESIException. Nothing here checks
 * that the executor fits the statement's kind.
 */
package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates the executors of a statement on a connection.
 */
public final class ESIStmtExecutorFactory {
    /**
     * Private, so the factory is never instantiated.
     */
    private ESIStmtExecutorFactory() {
    }

    public static ESIStmtQueryExecutor createQueryExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        return new ESIStmtQueryExecutor(stmt, conn);
    }

    public static ESIStmtUpdateExecutor createUpdateExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        return new ESIStmtUpdateExecutor(stmt, conn);
    }

    public static ESIStmtCallableExecutor createCallableExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        return new ESIStmtCallableExecutor(stmt, conn);
    }

    public static ESIStmtBatchExecutor createBatchExecutor(ESIStmt stmt, Connection conn) throws ESIException, SQLException {
        return new ESIStmtBatchExecutor(stmt, conn);
    }
}
