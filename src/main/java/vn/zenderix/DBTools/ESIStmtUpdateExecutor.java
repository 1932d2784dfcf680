package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs an update statement, once or row after row with other params.
 */
public class ESIStmtUpdateExecutor extends ESIStmtExecutor {
    private boolean withKeys;

    ESIStmtUpdateExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        super(stmt, conn);
    }

    /** prepares the statement once, again only when asking for the generated keys changes */
    private void prepare(ESIVSet params, ESIVSet dbgInfo, boolean keys) throws SQLException, ESIException {
        if (ps == null || keys != withKeys) {
            closeStatement();
            ps = keys ? conn.prepareStatement(stmt.getSQL(), Statement.RETURN_GENERATED_KEYS)
                    : conn.prepareStatement(stmt.getSQL());
            withKeys = keys;
        }
        bind(params, dbgInfo, stmt.getSQL());
    }

    /** @return the count of rows */
    public int doUpdate(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
        try {
            prepare(params, dbgInfo, false);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    /** @return the first generated key, null when none */
    public ESIValue doUpdateReturnID(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
        try {
            prepare(params, dbgInfo, true);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? ESIValue.buildValue(rs, rs.getMetaData().getColumnType(1), 1) : null;
            }
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    /**
     * @return the first row the statement gives (e.g. with RETURNING or "FROM FINAL TABLE"), else
     *         its generated keys; null when none
     */
    public ESIVSet doUpdateReturnRow(ESIVSet params, ESIVSet dbgInfo) throws SQLException, ESIException {
        prepare(params, dbgInfo, true);
        try (ResultSet rs = ps.execute() ? ps.getResultSet() : ps.getGeneratedKeys()) {
            return rs != null && rs.next() ? ESIVSet.buildFromResultSet(null, rs, new String[0]) : null;
        }
    }
}
