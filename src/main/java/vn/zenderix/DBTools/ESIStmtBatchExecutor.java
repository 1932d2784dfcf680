package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs an update statement over many rows as one JDBC batch.
 */
public class ESIStmtBatchExecutor extends ESIStmtExecutor {
    private ESIVSet dbgInfo;

    ESIStmtBatchExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        super(stmt, conn);
    }

    /** starts a new batch; a non-null dbgInfo gets the SQL text and, at the end, "batch-rows" */
    public void prepare(ESIVSet dbgInfo) throws SQLException, ESIException {
        closeStatement();
        ps = conn.prepareStatement(stmt.getSQL());
        this.dbgInfo = dbgInfo;
        if (dbgInfo != null)
            dbgInfo.putValue("sql", stmt.getSQL());
    }

    /** adds one row to the batch, its params taken from params by name */
    public void addValues(ESIVSet params) throws SQLException, ESIException {
        if (ps == null)
            prepare(null);
        bind(params, null, null);
        ps.addBatch();
    }

    /** @return the count of rows (a row whose count the driver does not know counts as one) */
    public int finishBatch() throws SQLException, ESIException {
        int total = 0;
        for (int n : prepared().executeBatch())
            total += n == Statement.SUCCESS_NO_INFO ? 1 : Math.max(n, 0);
        if (dbgInfo != null)
            dbgInfo.putValue("batch-rows", total);
        return total;
    }
}
