/*
 * Holds the statement, the connection and the current JDBC statement, which subclasses create and
 * replace. bind walks the statement's positions in order and takes each value by name from an
 * ESIVSet. convert reparses a value whose type does not match the param's, and setValue picks the
 * JDBC setter. prepared guards against use before preparation, closeStatement and close release
 * the JDBC statement, and wrap attaches the statement id to SQL errors.
 */
package vn.zenderix.DBTools;

import java.io.StringReader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base of the statement executors: the statement, the connection, the JDBC statement and the
 * binding of the params by name.
 */
abstract class ESIStmtExecutor implements AutoCloseable {
    protected final ESIStmt stmt;
    protected final Connection conn;
    /**
     * Null until a subclass prepares it, and reset to null by closeStatement.
     */
    protected PreparedStatement ps;

    ESIStmtExecutor(ESIStmt stmt, Connection conn) throws ESIException {
        if (stmt == null || conn == null)
            throw new ESIException("an executor needs a statement and a connection");
        this.stmt = stmt;
        this.conn = conn;
    }

    /**
     * Binds each param of the statement from params by name (missing or NULL: setNull with the
     * param's SQL type) and registers the OUT params. A non-null dbgInfo gets "sql" and "param:name".
     */
    void bind(ESIVSet params, ESIVSet dbgInfo, String sql) throws SQLException, ESIException {
        // Clears the values of the previous row or call; ps must already be prepared.
        ps.clearParameters();
        if (dbgInfo != null)
            dbgInfo.putValue("sql", sql);
        ESIStmt.Param[] pos = stmt.getPositions();
        for (int i = 0; i < pos.length; i++) {
            ESIStmt.Param p = pos[i];
            if (p.isOut())
                ((CallableStatement) ps).registerOutParameter(i + 1, p.getSQLType());
            // A pure OUT position gets no input value.
            if (!p.isIn())
                continue;
            // A name missing from params, or a null params, gives null, which setValue binds as
            // setNull.
            ESIValue v = convert(p, params == null ? null : params.get(p.getName()));
            if (dbgInfo != null)
                dbgInfo.putValue("param:" + p.getName(), v != null ? v : ESIValue.buildNULLValue(p.getParser().getType()));
            setValue(i + 1, p, v);
        }
    }

    /** a value of another type than the param's is parsed from its text as the param's type */
    private static ESIValue convert(ESIStmt.Param p, ESIValue v) throws ESIException {
        String type = p.getParser().getType();
        // Nulls, arrays, LOBs and values already of the param's type pass through. Otherwise, a
        // string "42" bound to an int param becomes buildValue("int", "42").
        if (v == null || v.isNull() || v.isArray() || v.isType(type) || v.isLOB())
            return v;
        try {
            return ESIValue.buildValue(type, v.toString());
        } catch (ESIException e) {
            throw new ESIException(p.getName(), "can not bind as " + type + ": " + e.getMessage(), e);
        }
    }

    private void setValue(int i, ESIStmt.Param p, ESIValue v) throws SQLException {
        if (v == null || v.isNull()) {
            ps.setNull(i, p.getSQLType());
            return;
        }
        if (v.isArray()) {
            // The element type name comes from the value's type, e.g. "int" to INTEGER to
            // "INTEGER", for createArrayOf.
            String typeName = JDBCType.valueOf(ESIStmt.sqlType(v.getType())).getName();
            ps.setArray(i, conn.createArrayOf(typeName, (Object[]) v.getArrayValue()));
            return;
        }
        Object o = v.getValue();
        // LOB objects and byte arrays go first whatever the param type, then clob and nstring
        // params by their text, and anything else through setObject.
        if (o instanceof Clob)
            ps.setClob(i, (Clob) o);
        else if (o instanceof Blob)
            ps.setBlob(i, (Blob) o);
        else if (o instanceof byte[])
            ps.setBytes(i, (byte[]) o);
        else if (p.getParser().isType("clob"))
            ps.setCharacterStream(i, new StringReader(v.toString()));
        else if (p.getParser().isType("nstring"))
            ps.setNString(i, v.toString());
        else
            ps.setObject(i, o);
    }

    void closeStatement() throws SQLException {
        // The field is cleared before close, so a failing close does not leave a closed statement
        // in ps.
        PreparedStatement p = ps;
        ps = null;
        if (p != null)
            p.close();
    }

    /**
     * Raises an ESIException naming the statement instead of using a null ps.
     */
    PreparedStatement prepared() throws ESIException {
        if (ps == null)
            throw new ESIException(stmt.getStmtID(), "statement is not prepared");
        return ps;
    }

    ESIException wrap(SQLException e) {
        return new ESIException(stmt.getStmtID(), "SQL error: " + e.getMessage(), e);
    }

    @Override
    public void close() throws ESIException {
        try {
            closeStatement();
        } catch (SQLException e) {
            throw wrap(e);
        }
    }
}
