package vn.zenderix.DBTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * An ordered set of named values. Positions (get(int), getName(int)) are 1-based.
 */
public class ESIVSet extends LinkedHashMap<String, ESIValue> {
    private static final long serialVersionUID = 1L;

    public ESIVSet() {
        super();
    }

    public ESIVSet(int capacity) {
        super(capacity);
    }

    public ESIVSet(int capacity, boolean accessOrder) {
        super(capacity, 0.75f, accessOrder);
    }

    /**
     * Reads the current row of rs into target (a new set when null).
     *
     * @param names the output names of the columns in order; the column labels when empty
     */
    public static ESIVSet buildFromResultSet(ESIVSet target, ResultSet rs, String[] names) throws SQLException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public void putValue(String name, String value) {
        throw new UnsupportedOperationException("TODO");
    }

    public void putValue(String name, long value) {
        throw new UnsupportedOperationException("TODO");
    }

    public void putValue(String name, boolean value) {
        throw new UnsupportedOperationException("TODO");
    }

    public void putValue(String name, ESIValue value) {
        put(name, value);
    }

    public boolean contains(String name) {
        return containsKey(name);
    }

    /** 1-based, null when out of range */
    public ESIValue get(int index) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 1-based, null when out of range */
    public String getName(int index) {
        throw new UnsupportedOperationException("TODO");
    }

    public ESIValue removeValue(String name) {
        return remove(name);
    }
}
