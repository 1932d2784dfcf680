/*
 * Runs a call statement through a CallableStatement that is prepared once and reused. The base
 * bind sets the IN params and registers the OUT params before execute. After the call, each OUT
 * position is read with the getter that fits its declared type, and the values are collected by
 * name into an ESIVSet. readOut turns an SQL NULL into a NULL value of the param's type.
 */
package vn.zenderix.DBTools;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Runs a call statement and gives its OUT params.
 */
public class ESIStmtCallableExecutor extends ESIStmtExecutor {

    ESIStmtCallableExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        super(stmt, conn);
    }

    /** @return the OUT (and INOUT) params by name, in the order of the SQL text */
    public ESIVSet callProc(ESIVSet params, ESIVSet dbgInfo) throws ESIException {
        try {
            if (ps == null)
                ps = conn.prepareCall(stmt.getSQL());
            bind(params, dbgInfo, stmt.getSQL());
            ps.execute();
            CallableStatement cs = (CallableStatement) ps;
            ESIStmt.Param[] pos = stmt.getPositions();
            ESIVSet out = new ESIVSet();
            for (int i = 0; i < pos.length; i++) {
                // A name that appears at several OUT positions is read only at its first position.
                if (pos[i].isOut() && !out.containsKey(pos[i].getName()))
                    out.putValue(pos[i].getName(), readOut(cs, i + 1, pos[i].getParser().getType()));
            }
            return out;
        } catch (SQLException e) {
            // SQL errors are wrapped with the statement id; IO errors from loading a blob are
            // wrapped the same way.
            throw wrap(e);
        } catch (IOException e) {
            throw new ESIException(stmt.getStmtID(), e.getMessage(), e);
        }
    }

    private static ESIValue readOut(CallableStatement cs, int i, String type) throws SQLException, ESIException, IOException {
        ESIValue v;
        switch (type) {
            case "byte":
            case "short":
            case "int":
            case "long":
                v = ESIValue.buildValue(type, cs.getLong(i));
                break;
            case "boolean":
                // A boolean is stored as the long 1 or 0.
                v = ESIValue.buildValue(type, cs.getBoolean(i) ? 1L : 0L);
                break;
            case "float":
            case "double":
                v = ESIValue.buildValue(type, cs.getDouble(i));
                break;
            case "date":
            case "time":
            case "datetime":
            case "timestamp":
                Timestamp ts = cs.getTimestamp(i);
                // All four date and time types are read through getTimestamp and built from its
                // milliseconds.
                v = ts == null ? null : ESIValue.buildValue(type, ts.getTime());
                break;
            case "blob":
                byte[] b = cs.getBytes(i);
                v = b == null ? null : ESIValueLOB.loadLOB(b, false);
                break;
            default: // string, nstring, decimal, clob
                v = ESIValue.buildValue(type, cs.getString(i));
        }
        // wasNull is checked after the getter, so a NULL that getLong or getDouble reports as 0
        // becomes a NULL value, not zero.
        return v == null || cs.wasNull() ? ESIValue.buildNULLValue(type) : v;
    }
}
