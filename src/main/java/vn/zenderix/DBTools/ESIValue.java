/*
 * Builds typed values from text, longs, doubles and JDBC result-set columns, and holds the
 * behaviour the value kinds share: null and array queries that subclasses override, numeric and
 * text views, formatting and equality. Text is handed to ESIValueParse.parseText, which calls back
 * into buildValue(long) for dates and into fromDecimal for numbers, so the two classes form one
 * conversion path. Numbers built from longs, doubles and text all end in fromDecimal, which
 * narrows a BigDecimal exactly to the target Java type. equals compares numbers by value with
 * scale ignored and dates by epoch milliseconds, and hashCode hashes them the same way.
 */
package vn.zenderix.DBTools;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Objects;

/**
 * A typed value: a scalar, a typed NULL (ESIValueNULL), an array (ESIValueArray) or a LOB (ESIValueLOB).
 * Values are equal when their values are: numbers numerically, dates and times by epoch, others by text.
 */
public abstract class ESIValue extends ESIBaseType {
    private static final long serialVersionUID = 1L;

    protected ESIValue(String type, boolean array) {
        super(type, array);
    }

    /** @return the value of the type parsed from its text form, Java null when the text is null */
    public static ESIValue buildValue(String type, String value) throws ESIException {
        String t = checkType(type);
        // The type is checked even for a null text, which then gives Java null rather than a typed
        // ESIValueNULL (compare buildNULLValue).
        return value == null ? null : ESIValueParse.parseText(t, value, null);
    }

    /** "boolean" takes 1/0, date and time types take epoch milliseconds */
    public static ESIValue buildValue(String type, long value) throws ESIException {
        String t = checkType(type);
        // Date and time types wrap the milliseconds directly; every other type goes through
        // fromDecimal, so for "int" the value 3000000000 fails the exact narrowing, and for
        // "boolean" any non-zero value becomes true.
        switch (t) {
            case "date":
                return new ESIValueScalar(t, new Date(value));
            case "time":
                return new ESIValueScalar(t, new Time(value));
            case "datetime":
            case "timestamp":
                return new ESIValueScalar(t, new Timestamp(value));
            default:
                return fromDecimal(t, BigDecimal.valueOf(value));
        }
    }

    public static ESIValue buildValue(String type, double value) throws ESIException {
        String t = checkType(type);
        // Date and time types take the double as epoch milliseconds, and the cast drops any
        // fraction before the finite check, so 1500.9 becomes 1500 ms.
        if (DATES.contains(t)) {
            return buildValue(t, (long) value);
        }
        // NaN and the infinities cannot become a BigDecimal, so they are rejected here with the
        // type named, instead of failing with a NumberFormatException from BigDecimal.valueOf.
        if (!Double.isFinite(value)) {
            throw new ESIException(value + " is not a valid " + t);
        }
        // BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 stays 0.1; an "int"
        // target accepts 5.0 but rejects 5.5 in intValueExact.
        return fromDecimal(t, BigDecimal.valueOf(value));
    }

    /** @return the value of a number of the type; booleans are true when not zero */
    static ESIValue fromDecimal(String t, BigDecimal d) throws ESIException {
        try {
            // The exact conversions throw ArithmeticException when the number has a fraction or is
            // out of range, such as 300 for "byte"; float and double round instead and do not
            // throw.
            switch (t) {
                case "boolean":
                    return new ESIValueScalar(t, d.signum() != 0);
                case "byte":
                    return new ESIValueScalar(t, d.byteValueExact());
                case "short":
                    return new ESIValueScalar(t, d.shortValueExact());
                case "int":
                    return new ESIValueScalar(t, d.intValueExact());
                case "long":
                    return new ESIValueScalar(t, d.longValueExact());
                case "float":
                    return new ESIValueScalar(t, d.floatValue());
                case "double":
                    return new ESIValueScalar(t, d.doubleValue());
                case "decimal":
                    return new ESIValueScalar(t, d);
                default:
                    // Types not listed here, such as "string", are parsed again from the plain
                    // decimal text, so 1E+3 becomes "1000".
                    return ESIValueParse.parseText(t, d.toPlainString(), null);
            }
        } catch (ArithmeticException e) {
            // Wraps the failed narrowing so callers see only ESIException, for example "300 is not
            // a valid byte".
            throw new ESIException(d.toPlainString() + " is not a valid " + t, e);
        }
    }

    /** @return the value of a column of the current row, by its java.sql.Types type; column is 1-based */
    public static ESIValue buildValue(ResultSet rs, int sqlType, int column) throws SQLException, ESIException {
        String t;
        Object v;
        // Each SQL type is read with its matching getter, so primitive getters return 0 or false
        // for SQL NULL; the wasNull check below tells the two apart.
        switch (sqlType) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                t = "nstring";
                v = rs.getString(column);
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                t = "boolean";
                v = rs.getBoolean(column);
                break;
            case Types.TINYINT:
                t = "byte";
                v = rs.getByte(column);
                break;
            case Types.SMALLINT:
                t = "short";
                v = rs.getShort(column);
                break;
            case Types.INTEGER:
                t = "int";
                v = rs.getInt(column);
                break;
            case Types.BIGINT:
                t = "long";
                v = rs.getLong(column);
                break;
            case Types.REAL:
                t = "float";
                v = rs.getFloat(column);
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                t = "double";
                v = rs.getDouble(column);
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                t = "decimal";
                v = rs.getBigDecimal(column);
                break;
            case Types.DATE:
                t = "date";
                v = rs.getDate(column);
                break;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                t = "time";
                v = rs.getTime(column);
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                t = "timestamp";
                v = rs.getTimestamp(column);
                break;
            case Types.CLOB:
            case Types.NCLOB:
                t = "clob";
                v = rs.getString(column);
                break;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                t = "blob";
                v = rs.getBytes(column);
                break;
            default:
                t = "string";
                v = rs.getString(column);
        }
        // wasNull refers to the one getter call just made for this column. The NULL keeps the
        // mapped type, so a NULL INTEGER column gives ESIValueNULL("int").
        if (rs.wasNull() || v == null) {
            return new ESIValueNULL(t);
        }
        // Clob and blob columns are read fully into memory as a String or byte[], with no JDBC
        // Clob/Blob kept; other types become scalars.
        return LOBS.contains(t) ? new ESIValueLOB("clob".equals(t), null, v) : new ESIValueScalar(t, v);
    }

    public static ESIValue buildNULLValue(String type) {
        // When getType gives null, the NULL is typed "string".
        String t = getType(type);
        return new ESIValueNULL(t != null ? t : "string");
    }

    /**
     * These are the defaults for scalars; ESIValueNULL, ESIValueArray and ESIValueLOB override the
     * ones that differ for them.
     */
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

    public boolean isTrue() {
        return false;
    }

    public Integer getInt() {
        // intValue drops any fraction, so 2.9 gives 2; the result is null only when the value has
        // no number.
        BigDecimal d = getDecimal();
        return d == null ? null : d.intValue();
    }

    /** epoch milliseconds for dates and times */
    public long getLong() {
        BigDecimal d = getDecimal();
        // Unlike getInt, a value with no number gives 0 here, not null; equals and hashCode
        // compare dates and times through this value.
        return d == null ? 0 : d.longValue();
    }

    public BigDecimal getDecimal() {
        return null;
    }

    /** the Java value */
    public abstract Object getValue();

    /** the bytes of the value: a blob's content, else the UTF-8 bytes of the text form */
    byte[] getBytes() {
        // By default these are the UTF-8 bytes of the text form, so a NULL gives an empty array;
        // ESIValueLOB overrides this for blobs.
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @param format "base64" or "hex" (of the bytes), a SimpleDateFormat pattern for dates and times,
     *               a DecimalFormat pattern for numbers; else the text form
     */
    public String toString(String format) {
        // base64 and hex are tested first, and they apply to every kind of value, NULLs and arrays
        // included.
        if ("base64".equals(format)) {
            return Base64.getEncoder().encodeToString(getBytes());
        } else if ("hex".equals(format)) {
            return ESIValueLOB.bytesToHex(getBytes());
        } else if (format != null && !format.isEmpty() && !isNull() && !isArray()) {
            try {
                if (isDateOrTime()) {
                    return new SimpleDateFormat(format).format(getValue());
                } else if (isNumber()) {
                    return new DecimalFormat(format).format(getValue());
                }
            } catch (IllegalArgumentException e) {
                // A pattern the formatter rejects, or a value it cannot format, falls back to the
                // plain text instead of failing.
                return toString();
            }
        }
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ESIValue)) {
            return false;
        }
        ESIValue v = (ESIValue) o;
        // A NULL equals only another NULL, whatever the types of the two are.
        if (isNull() || v.isNull()) {
            return isNull() && v.isNull();
        }
        if (isArray() || v.isArray()) {
            // An array equals only an array of the same size whose items are equal pair by pair,
            // so an array never equals a scalar.
            if (!isArray() || !v.isArray() || arraySize() != v.arraySize()) {
                return false;
            }
            for (int i = 0; i < arraySize(); i++) {
                if (!Objects.equals(getArrayItem(i), v.getArrayItem(i))) {
                    return false;
                }
            }
            return true;
        }
        // compareTo ignores scale, so 1.0 equals 1.00 and an int 1 equals a decimal 1.0. When
        // either side has no number, the checks below decide.
        if (isNumber() && v.isNumber()) {
            BigDecimal a = getDecimal();
            BigDecimal b = v.getDecimal();
            if (a != null && b != null) {
                return a.compareTo(b) == 0;
            }
        }
        // Dates and times compare by epoch milliseconds, so a date and a timestamp at the same
        // instant are equal.
        if (isDateOrTime() && v.isDateOrTime()) {
            return getLong() == v.getLong();
        }
        return toString().equals(v.toString());
    }

    @Override
    public int hashCode() {
        // stripTrailingZeros makes 1.0 and 1.00 both hash as "1", in line with the compareTo test
        // in equals.
        BigDecimal d = isNumber() && !isArray() ? getDecimal() : null;
        if (d != null) {
            return d.stripTrailingZeros().toPlainString().hashCode();
        }
        // Dates and times hash their milliseconds, as equals compares them; everything else,
        // arrays included, hashes its text form.
        return isDateOrTime() && !isArray() ? Long.hashCode(getLong()) : toString().hashCode();
    }

    /** @return the number a Java value stands for (epoch ms for dates), null when it is none */
    static BigDecimal decimalOf(Object o) {
        // Floats and doubles go through their decimal text, so 0.1f gives 0.1 and not the float's
        // binary expansion, while other Number types are read through longValue. A String that is
        // not a number once trimmed, or a NaN double, ends in the caught NumberFormatException and
        // gives null.
        try {
            if (o instanceof BigDecimal) {
                return (BigDecimal) o;
            } else if (o instanceof Float || o instanceof Double) {
                return new BigDecimal(o.toString());
            } else if (o instanceof Number) {
                return BigDecimal.valueOf(((Number) o).longValue());
            } else if (o instanceof Boolean) {
                return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
            } else if (o instanceof java.util.Date) {
                return BigDecimal.valueOf(((java.util.Date) o).getTime());
            } else if (o instanceof String) {
                return new BigDecimal(((String) o).trim());
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        return null;
    }

    /** @return true for "true", "1", "yes" and "on" (any case) */
    static boolean isTrueText(String s) {
        // Delegates to ESIValueParse.booleanOf, which trims the text, so null or unknown text
        // gives false.
        return ESIValueParse.booleanOf(s) == Boolean.TRUE;
    }
}
