package vn.zenderix.DBTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A CLOB or BLOB value: held in a JDBC Clob/Blob when loaded through a connection, else in memory.
 */
public class ESIValueLOB extends ESIValue {
    private static final long serialVersionUID = 1L;

    protected ESIValueLOB(boolean isClob) {
        super(isClob ? "clob" : "blob", false);
    }

    public static String bytesToHex(byte[] bytes) {
        throw new UnsupportedOperationException("TODO");
    }

    public static byte[] hexToBytes(String hex) {
        throw new UnsupportedOperationException("TODO");
    }

    public static ESIValueLOB loadLOB(Connection conn, InputStream in, boolean isClob) throws SQLException, ESIException, IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public static ESIValueLOB loadLOB(InputStream in, boolean isClob) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public static ESIValueLOB loadLOB(byte[] data, boolean isClob) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public long writeOutLOB(OutputStream out) throws IOException, SQLException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean isTrue() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Integer getInt() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public long getLong() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public BigDecimal getDecimal() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Object getValue() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void free() {
        throw new UnsupportedOperationException("TODO");
    }
}
