/*
 * Holds a character or binary large object, either as a live JDBC Clob/Blob created through a
 * connection or as an in-memory String or byte[]. The loadLOB overloads fill it from a stream or
 * from bytes. writeOutLOB, getBytes and toString read it back from whichever form is present, and
 * the JDBC object takes precedence over mem. free releases the JDBC object, and serialization
 * first copies the content into mem because the JDBC field is transient.
 */
package vn.zenderix.DBTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A CLOB or BLOB value: held in a JDBC Clob/Blob when loaded through a connection, else in memory
 * (a String or a byte[]). Text goes in and out as UTF-8; a blob's text form is base64.
 */
public class ESIValueLOB extends ESIValue {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(ESIValueLOB.class.getName());

    private transient Object jdbc; // Clob or Blob, null when in memory or freed
    private Object mem;            // String or byte[]

    protected ESIValueLOB(boolean isClob) {
        // The empty in-memory form depends on the kind: "" for a clob, a zero-length array for a
        // blob.
        this(isClob, null, isClob ? "" : new byte[0]);
    }

    ESIValueLOB(boolean isClob, Object jdbc, Object mem) {
        super(isClob ? "clob" : "blob", false);
        this.jdbc = jdbc;
        this.mem = mem;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two lowercase hex digits, high nibble first. Masking after the shift
            // drops the sign bits, so byte -1 gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** @throws IllegalArgumentException when the text is not pairs of hex digits */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length of hex text");
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit at " + 2 * i + " of hex text");
            }
            // Rebuilds each byte from its two digits, so "7f" gives 127; upper- and lower-case
            // digits are both accepted.
            b[i] = (byte) (hi << 4 | lo);
        }
        return b;
    }

    /** loads the stream into a Clob (UTF-8 text) or a Blob of the connection; in memory when conn is null */
    public static ESIValueLOB loadLOB(Connection conn, InputStream in, boolean isClob) throws SQLException, ESIException, IOException {
        // Without a connection, the whole stream is read into memory instead.
        if (conn == null) {
            return loadLOB(in, isClob);
        }
        if (isClob) {
            Clob c = conn.createClob();
            try (Writer w = c.setCharacterStream(1)) {
                // The stream is decoded as UTF-8 into the Clob's writer from position 1; the try
                // block closes the writer, which finishes the write before the Clob is wrapped.
                new InputStreamReader(in, StandardCharsets.UTF_8).transferTo(w);
            }
            return new ESIValueLOB(true, c, null);
        }
        Blob b = conn.createBlob();
        try (OutputStream o = b.setBinaryStream(1)) {
            in.transferTo(o);
        }
        return new ESIValueLOB(false, b, null);
    }

    public static ESIValueLOB loadLOB(InputStream in, boolean isClob) throws IOException {
        return loadLOB(in.readAllBytes(), isClob);
    }

    public static ESIValueLOB loadLOB(byte[] data, boolean isClob) throws IOException {
        return new ESIValueLOB(isClob, null, isClob ? new String(data, StandardCharsets.UTF_8) : data);
    }

    /** writes the content (a clob as UTF-8) to out, which stays open; @return the bytes (blob) or chars (clob) written */
    public long writeOutLOB(OutputStream out) throws IOException, SQLException {
        if (jdbc instanceof Blob) {
            try (InputStream in = ((Blob) jdbc).getBinaryStream()) {
                return in.transferTo(out);
            }
        } else if (jdbc instanceof Clob) {
            // The writer is flushed but not closed, because closing it would close out; without
            // the flush, encoded chars could stay buffered. n counts chars, not bytes.
            Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            long n;
            try (Reader r = ((Clob) jdbc).getCharacterStream()) {
                n = r.transferTo(w);
            }
            w.flush();
            return n;
        }
        // For an in-memory value this writes the bytes from getBytes (UTF-8 for a clob) and
        // returns a byte count.
        byte[] b = getBytes();
        out.write(b);
        return b.length;
    }

    private long length() {
        try {
            if (jdbc != null) {
                return jdbc instanceof Clob ? ((Clob) jdbc).length() : ((Blob) jdbc).length();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // A clob's length is in chars and a blob's in bytes; a value with neither form, such as
        // one freed after loading through a connection, has length 0.
        return mem == null ? 0 : mem instanceof String ? ((String) mem).length() : ((byte[]) mem).length;
    }

    @Override
    byte[] getBytes() {
        // A clob's bytes are the UTF-8 bytes of its text, from ESIValue.getBytes calling this
        // class's toString.
        if (isType("clob")) {
            return super.getBytes();
        }
        try {
            if (jdbc != null) {
                // JDBC LOB positions start at 1, so this reads the whole Blob into memory.
                return ((Blob) jdbc).getBytes(1, (int) ((Blob) jdbc).length());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return mem == null ? new byte[0] : (byte[]) mem;
    }

    @Override
    public String toString() {
        if (isType("blob")) {
            // This base64 text is what ESIValueParse.parseText decodes for "blob", so a blob's
            // text form parses back to the same bytes.
            return Base64.getEncoder().encodeToString(getBytes());
        }
        try {
            if (jdbc != null) {
                return ((Clob) jdbc).getSubString(1, (int) ((Clob) jdbc).length());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return mem == null ? "" : (String) mem;
    }

    @Override
    public boolean isEmpty() {
        return length() == 0;
    }

    @Override
    public boolean isTrue() {
        // Only a clob can be true, by its text; a blob never is.
        return isType("clob") && isTrueText(toString());
    }

    @Override
    public BigDecimal getDecimal() {
        // Only a clob's text can give a number, and decimalOf trims it, so " 42 " gives 42; blobs
        // give null.
        return isType("clob") ? decimalOf(toString()) : null;
    }

    @Override
    public Object getValue() {
        return jdbc != null ? jdbc : mem;
    }

    @Override
    public void free() {
        try {
            if (jdbc instanceof Clob) {
                ((Clob) jdbc).free();
            } else if (jdbc instanceof Blob) {
                ((Blob) jdbc).free();
            }
        } catch (SQLException e) {
            // A failed free is only logged, and the reference is dropped either way, so a second
            // call does nothing.
            logger.log(Level.FINE, "free LOB", e);
        }
        jdbc = null;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        if (jdbc != null) {
            // The transient JDBC object is not written, so its content is copied into mem first;
            // the copy stays after writing.
            mem = isType("clob") ? toString() : getBytes();
        }
        out.defaultWriteObject();
    }
}
