package vn.zenderix.DBTools;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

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
     * @param names the output names of the columns in order; the column labels when empty (or for the
     *              columns past its end)
     */
    public static ESIVSet buildFromResultSet(ESIVSet target, ResultSet rs, String[] names) throws SQLException, ESIException {
        ESIVSet set = target != null ? target : new ESIVSet();
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String name = names != null && i <= names.length && names[i - 1] != null ? names[i - 1] : meta.getColumnLabel(i);
            set.put(name, ESIValue.buildValue(rs, meta.getColumnType(i), i));
        }
        return set;
    }

    /** a null value is put as the NULL of "string" */
    public void putValue(String name, String value) {
        put(name, value == null ? new ESIValueNULL("string") : new ESIValueScalar("string", value));
    }

    public void putValue(String name, int value) {
        put(name, new ESIValueScalar("int", value));
    }

    public void putValue(String name, long value) {
        put(name, new ESIValueScalar("long", value));
    }

    public void putValue(String name, boolean value) {
        put(name, new ESIValueScalar("boolean", value));
    }

    public void putValue(String name, ESIValue value) {
        put(name, value);
    }

    public boolean contains(String name) {
        return containsKey(name);
    }

    /** 1-based, null when out of range */
    public ESIValue get(int index) {
        Map.Entry<String, ESIValue> e = entry(index);
        return e == null ? null : e.getValue();
    }

    /** 1-based, null when out of range */
    public String getName(int index) {
        Map.Entry<String, ESIValue> e = entry(index);
        return e == null ? null : e.getKey();
    }

    private Map.Entry<String, ESIValue> entry(int index) {
        if (index < 1 || index > size()) {
            return null;
        }
        Iterator<Map.Entry<String, ESIValue>> it = entrySet().iterator();
        for (int i = 1; i < index; i++) {
            it.next();
        }
        return it.next();
    }

    public ESIValue removeValue(String name) {
        return remove(name);
    }
}
