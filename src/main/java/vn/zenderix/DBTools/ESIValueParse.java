package vn.zenderix.DBTools;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Parses text to a typed value with its options: trim, to lower or upper case, empty is null,
 * ignore empty, and a parse format for dates (SimpleDateFormat) and numbers (DecimalFormat).
 * Without a format, dates and times are ISO: yyyy-MM-dd, HH:mm:ss, yyyy-MM-dd'T'HH:mm:ss[.fraction]
 * (a space may stand for the T); numbers are plain; booleans are true/false, 1/0, yes/no, on/off.
 */
public class ESIValueParse extends ESIBaseType {
    private static final long serialVersionUID = 1L;

    private static final Map<String, Boolean> BOOLEANS = new HashMap<>();

    static {
        for (String s : new String[] {"true", "1", "yes", "on"}) {
            BOOLEANS.put(s, Boolean.TRUE);
        }
        for (String s : new String[] {"false", "0", "no", "off"}) {
            BOOLEANS.put(s, Boolean.FALSE);
        }
    }

    /** @return the boolean of a text: true/1/yes/on, false/0/no/off (any case, trimmed); null when it is none */
    static Boolean booleanOf(String s) {
        return s == null ? null : BOOLEANS.get(s.trim().toLowerCase(Locale.ROOT));
    }

    private boolean emptyIsNull;
    private boolean ignoreEmpty;
    private boolean toLower;
    private boolean toUpper;
    private boolean trimSpace;
    private String parseFormat;

    public ESIValueParse(String type, boolean isArray) {
        super(type, isArray);
    }

    /**
     * @param typeAttr a type attribute, "int" or "int[]"; the parser parses single values of the base
     *                 type (the caller builds the array)
     */
    public ESIValueParse(String typeAttr) throws ESIException {
        super(checkType(typeAttr), false);
    }

    /**
     * Reads the type and the options from the attributes of a param element: type (default "string",
     * "x[]" for an array), trim, toLower, toUpper, emptyIsNull, ignoreEmpty (true/yes/1/on) and format.
     */
    public ESIValueParse(Element elm) throws ESIException {
        super(checkType(elm.hasAttribute("type") ? elm.getAttribute("type") : "string"), isArray(elm.getAttribute("type")));
        trimSpace = ESIValue.isTrueText(elm.getAttribute("trim"));
        toLower = ESIValue.isTrueText(elm.getAttribute("toLower"));
        toUpper = ESIValue.isTrueText(elm.getAttribute("toUpper"));
        emptyIsNull = ESIValue.isTrueText(elm.getAttribute("emptyIsNull"));
        ignoreEmpty = ESIValue.isTrueText(elm.getAttribute("ignoreEmpty"));
        parseFormat = elm.hasAttribute("format") ? elm.getAttribute("format") : null;
    }

    /** @return the value (an array of one for an array type), a typed NULL for a null text, null when ignored */
    public ESIValue parseValue(String text) throws ESIException {
        return isArray() && text != null ? parseValue(new String[] {text}) : parseItem(text);
    }

    /** @return the array value (or the first value for a scalar type), null when ignored */
    public ESIValue parseValue(String... texts) throws ESIException {
        if (!isArray()) {
            return parseItem(texts == null || texts.length == 0 ? null : texts[0]);
        }
        ESIValueArray a = new ESIValueArray(type);
        for (String s : texts == null ? new String[0] : texts) {
            ESIValue v = parseItem(s);
            if (v != null) {
                a.addArrayValue(v);
            }
        }
        return a.isEmpty() && ignoreEmpty ? null : a;
    }

    private ESIValue parseItem(String text) throws ESIException {
        if (text == null) {
            return ESIValue.buildNULLValue(type);
        }
        String s = trimSpace ? text.trim() : text;
        s = toLower ? s.toLowerCase(Locale.ROOT) : toUpper ? s.toUpperCase(Locale.ROOT) : s;
        if (s.isEmpty() && (ignoreEmpty || emptyIsNull)) {
            return ignoreEmpty ? null : ESIValue.buildNULLValue(type);
        }
        return parseText(type, s, parseFormat);
    }

    /** @return the value of the type parsed from the text, with the format when not null */
    static ESIValue parseText(String type, String text, String format) throws ESIException {
        try {
            switch (type) {
                case "string":
                case "nstring":
                    return new ESIValueScalar(type, text);
                case "boolean":
                    Boolean b = booleanOf(text);
                    if (b == null) {
                        throw new IllegalArgumentException();
                    }
                    return new ESIValueScalar(type, b);
                case "clob":
                    return new ESIValueLOB(true, null, text);
                case "blob":
                    return new ESIValueLOB(false, null, Base64.getDecoder().decode(text));
                case "date":
                case "time":
                case "datetime":
                case "timestamp":
                    return ESIValue.buildValue(type, format != null ? parseDate(text, format) : parseISODate(type, text));
                default:
                    return ESIValue.fromDecimal(type, format != null ? parseNumber(text, format) : new BigDecimal(text));
            }
        } catch (RuntimeException | ParseException | ESIException e) {
            throw new ESIException("'" + text + "' is not a valid " + type + (format != null ? " of format '" + format + "'" : ""), e);
        }
    }

    private static long parseISODate(String type, String text) {
        switch (type) {
            case "date":
                return Date.valueOf(LocalDate.parse(text)).getTime();
            case "time":
                return Time.valueOf(LocalTime.parse(text)).getTime();
            default:
                String t = text.length() > 10 && text.charAt(10) == ' ' ? text.substring(0, 10) + 'T' + text.substring(11) : text;
                return Timestamp.valueOf(LocalDateTime.parse(t)).getTime();
        }
    }

    private static long parseDate(String text, String format) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setLenient(false);
        ParsePosition p = new ParsePosition(0);
        java.util.Date d = f.parse(text, p);
        if (d == null || p.getIndex() != text.length()) {
            throw new ParseException(text, p.getErrorIndex());
        }
        return d.getTime();
    }

    private static BigDecimal parseNumber(String text, String format) throws ParseException {
        DecimalFormat f = new DecimalFormat(format);
        f.setParseBigDecimal(true);
        ParsePosition p = new ParsePosition(0);
        Number n = f.parse(text, p);
        if (!(n instanceof BigDecimal) || p.getIndex() != text.length()) {
            throw new ParseException(text, p.getErrorIndex());
        }
        return (BigDecimal) n;
    }

    public boolean isEmptyIsNull() {
        return emptyIsNull;
    }

    public void setEmptyIsNull(boolean emptyIsNull) {
        this.emptyIsNull = emptyIsNull;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public boolean isToLower() {
        return toLower;
    }

    public void setToLower(boolean toLower) {
        this.toLower = toLower;
    }

    public boolean isToUpper() {
        return toUpper;
    }

    public void setToUpper(boolean toUpper) {
        this.toUpper = toUpper;
    }

    public boolean isTrimSpace() {
        return trimSpace;
    }

    public void setTrimSpace(boolean trimSpace) {
        this.trimSpace = trimSpace;
    }

    public String getParseFormat() {
        return parseFormat;
    }

    public void setParseFormat(String parseFormat) {
        this.parseFormat = parseFormat;
    }

    @Override
    public String toString() {
        return type + (array ? "[]" : "") + (parseFormat != null ? " format '" + parseFormat + "'" : "");
    }
}
