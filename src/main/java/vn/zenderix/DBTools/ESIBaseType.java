package vn.zenderix.DBTools;

import java.io.Serializable;

/**
 * The type of a value or of a value parser: a base type name such as "int" or "date", and
 * whether it is an array of that type (written "int[]").
 */
public abstract class ESIBaseType implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final String type;
    protected final boolean array;

    protected ESIBaseType(String type, boolean array) {
        this.type = type;
        this.array = array;
    }

    /** @return the canonical base type of a type attribute ("int[]" gives "int"), null if not a valid type */
    public static String getType(String typeAttr) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isArray(String typeAttr) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isLOB(String typeAttr) {
        throw new UnsupportedOperationException("TODO");
    }

    public String getType() {
        return type;
    }

    public boolean isArray() {
        return array;
    }

    public boolean isType(String t) {
        return type.equals(t);
    }

    public boolean isNumber() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isInteger() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isDateOrTime() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isLOB() {
        throw new UnsupportedOperationException("TODO");
    }
}
