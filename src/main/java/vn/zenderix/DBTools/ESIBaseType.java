package vn.zenderix.DBTools;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The type of a value or of a value parser: a base type name such as "int" or "date", and
 * whether it is an array of that type (written "int[]").
 */
public abstract class ESIBaseType implements Serializable {
    private static final long serialVersionUID = 1L;

    static final List<String> INTEGERS = Arrays.asList("byte", "short", "int", "long");
    static final List<String> NUMBERS = Arrays.asList("byte", "short", "int", "long", "float", "double", "decimal");
    static final List<String> DATES = Arrays.asList("date", "time", "datetime", "timestamp");
    static final List<String> LOBS = Arrays.asList("clob", "blob");
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList("string", "nstring", "boolean"));

    static {
        TYPES.addAll(NUMBERS);
        TYPES.addAll(DATES);
        TYPES.addAll(LOBS);
    }

    protected final String type;
    protected final boolean array;

    protected ESIBaseType(String type, boolean array) {
        this.type = type;
        this.array = array;
    }

    /** @return the canonical base type of a type attribute ("int[]" gives "int"), null if not a valid type */
    public static String getType(String typeAttr) {
        if (typeAttr == null) {
            return null;
        }
        String t = typeAttr.trim().toLowerCase(Locale.ROOT);
        if (t.endsWith("[]")) {
            t = t.substring(0, t.length() - 2).trim();
        }
        return TYPES.contains(t) ? t : null;
    }

    public static boolean isArray(String typeAttr) {
        return typeAttr != null && typeAttr.trim().endsWith("[]");
    }

    public static boolean isLOB(String typeAttr) {
        return LOBS.contains(getType(typeAttr));
    }

    /** @return the base type of a type attribute, an ESIException naming it when it is not valid */
    static String checkType(String typeAttr) throws ESIException {
        String t = getType(typeAttr);
        if (t == null) {
            throw new ESIException("unknown type '" + typeAttr + "'");
        }
        return t;
    }

    public String getType() {
        return type;
    }

    public boolean isArray() {
        return array;
    }

    public boolean isType(String t) {
        return t != null && t.equals(type);
    }

    public boolean isNumber() {
        return NUMBERS.contains(type);
    }

    public boolean isInteger() {
        return INTEGERS.contains(type);
    }

    public boolean isDateOrTime() {
        return DATES.contains(type);
    }

    public boolean isLOB() {
        return LOBS.contains(type);
    }
}
