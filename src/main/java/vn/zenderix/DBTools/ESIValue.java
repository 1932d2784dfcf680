package vn.zenderix.DBTools;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A typed value: a scalar, a typed NULL (ESIValueNULL), an array (ESIValueArray) or a LOB (ESIValueLOB).
 */
public abstract class ESIValue extends ESIBaseType {
    private static final long serialVersionUID = 1L;

    protected ESIValue(String type, boolean array) {
        super(type, array);
    }

    /** @return the value of the type parsed from its text form, Java null when the text is null */
    public static ESIValue buildValue(String type, String value) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    /** "boolean" takes 1/0, date and time types take epoch milliseconds */
    public static ESIValue buildValue(String type, long value) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public static ESIValue buildValue(String type, double value) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    /** @return the value of a column of the current row, by its java.sql.Types type; column is 1-based */
    public static ESIValue buildValue(ResultSet rs, int sqlType, int column) throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public static ESIValue buildNULLValue(String type) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isNull() {
        return false;
    }

    public abstract boolean isEmpty();

    public int arraySize() {
        return 0;
    }

    /** 0-based */
    public ESIValue getArrayItem(int index) {
        return null;
    }

    /** @return an Object[] of the items' Java values */
    public Object getArrayValue() {
        return null;
    }

    /** releases what the value holds (LOBs) */
    public void free() {
    }

    public abstract boolean isTrue();

    public abstract Integer getInt();

    /** epoch milliseconds for dates and times */
    public abstract long getLong();

    public abstract BigDecimal getDecimal();

    /** the Java value */
    public abstract Object getValue();

    public String toString(String format) {
        throw new UnsupportedOperationException("TODO");
    }
}
