/*
 * Wraps one non-null scalar and answers the ESIValue queries from its Java type: only the empty
 * String is empty, truth depends on whether it is a Boolean, Number or String, numbers go through
 * decimalOf, and toString gives plain digits with no exponent.
 */
package vn.zenderix.DBTools;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A not NULL scalar value: String, Boolean, a Number of the type, or a java.sql Date, Time or Timestamp.
 */
class ESIValueScalar extends ESIValue {
    private static final long serialVersionUID = 1L;
    private static final DateTimeFormatter ISO_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final Object value;

    ESIValueScalar(String type, Object value) {
        super(type, false);
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return "".equals(value);
    }

    @Override
    public boolean isTrue() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            BigDecimal d = getDecimal();
            // A number is false only when its decimal is zero, so 0 and 0.0 give false and -2
            // gives true; a null decimal counts as true.
            return d == null || d.signum() != 0;
        }
        // Strings are judged by isTrueText; any other type, such as a date or time, is false.
        return value instanceof String && isTrueText((String) value);
    }

    @Override
    public Integer getInt() {
        return isDateOrTime() ? null : super.getInt();
    }

    @Override
    public BigDecimal getDecimal() {
        return decimalOf(value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        if (value instanceof Timestamp) {
            LocalDateTime l = ((Timestamp) value).toLocalDateTime();
            int ms = l.getNano() / 1_000_000;
            // Milliseconds come from the nanos, so 123456789 ns adds ".123" while 400 µs gives 0
            // and no fraction at all.
            return ISO_SECONDS.format(l) + (ms != 0 ? String.format(".%03d", ms) : "");
        } else if (value instanceof Float || value instanceof Double) {
            // Going through the value's own text drops the exponent, so Double 1.0E10 prints
            // "10000000000" and Float 0.1 stays "0.1"; NaN and the infinities keep their own text
            // because BigDecimal can't parse them.
            return Double.isFinite(((Number) value).doubleValue()) ? new BigDecimal(value.toString()).toPlainString() : value.toString();
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
